/*
 * Checks how the login screen follows a candidate already sent, seeded by sentBefore into both the
 * test server and the app's saved state. CandidateArea then changes the server record.
 * Confirmation fills the login fields at a later periodic check. Rejection reopens the worksheet
 * with the reason, and deletion clears the saved state and brings back the new-driver button.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import standin.CandidateArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen follows the state of the candidate that was sent. */
public class CandidateStateTest extends CandidateTest {

	@Test
	public void waitingCandidateIsConfirmedAtALaterCheckAndGetsHisLogin() {
		sentBefore();
		AuthorizationAct auth = openLoginScreen();
		assertTrue(shown(auth, R.id.textWaiting));
		assertFalse(shown(auth, R.id.btnNewDriver));
		// The app first fetches the candidate; the confirmation is made only after that, so it
		// must be seen at a later check.
		waitFor(() -> Candidate.INSTANCE.getCandidateFromTM() != null);

		CandidateArea.confirm(server, 1, "205", "7531");
		// Sixty idle seconds reach the next check of the candidate's state.
		idle(60);
		waitFor(() -> "205".equals(text(auth, R.id.editId)));
		assertEquals("7531", text(auth, R.id.editPassword));
		assertEquals("205", Preferences.getLogin());
		assertFalse(shown(auth, R.id.textWaiting));
		// The approval toast has a custom view, so its text is read from the tv_text view inside
		// it.
		assertEquals("Ваша анкета одобрена", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_text)).getText().toString());
	}

	@Test
	public void taxiOfficeIsCalledFromTheLoginScreen() {
		sentBefore();
		AuthorizationAct auth = openLoginScreen();
		// The call button shows the taxi phone saved by sentBefore, and tapping it starts a tel:
		// intent with that number.
		assertEquals("Позвонить в таксопарк: +79990001122", text(auth, R.id.btnTaxiPhone));
		auth.findViewById(R.id.btnTaxiPhone).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("tel:+79990001122", call.getDataString());
	}

	@Test
	public void rejectedCandidateSeesTheReasonOnHisWorksheet() {
		sentBefore();
		CandidateArea.reject(server, 1, "Стаж меньше трёх лет");
		openLoginScreen();
		// The worksheet opens by itself once the rejected state arrives.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		CandidateInfoAct info = follow(CandidateInfoAct.class);
		assertEquals("Стаж меньше трёх лет", text(info, R.id.textRejected));
		info.findViewById(R.id.btnWorksheetDriver).performClick();
		idle(1);
		// The driver step is filled from the server's record of the rejected candidate.
		assertEquals("Орлов Олег", text(info, R.id.editFullname));
		assertEquals("Тверь", ((Spinner) info.findViewById(R.id.spinnerCity)).getSelectedItem());
	}

	@Test
	public void deletedCandidateStartsOver() {
		sentBefore();
		CandidateArea.delete(server, 1);
		AuthorizationAct auth = openLoginScreen();
		waitFor(() -> shown(auth, R.id.btnNewDriver));
		assertEquals("Анкета кандидата удалена", toastText());
		assertFalse(shown(auth, R.id.textWaiting));
		// An empty saved state means a new candidate can be started.
		assertEquals("", Candidate.INSTANCE.loadCandidateState());
	}
}
