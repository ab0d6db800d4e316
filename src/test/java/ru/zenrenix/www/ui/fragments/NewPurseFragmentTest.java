/*
 * Walks the purse row of crew 101's profile through the pay gate. Registering with a blank e-mail
 * is refused with a toast and never reaches the server. Registering with both fields creates the
 * purse and shows its balance on the row, and the row's button asks before deleting it. The
 * PurseManager instance is polled for the purse to appear and vanish, and the server's record for
 * crew M-101 is checked for a purse entry at both ends.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.PaymentsDriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewPurseFragmentTest extends PaymentsDriverTest {

	@Test
	public void purseCreatedWithBothFieldsShowsItsBalanceAndIsDeletedAfterAQuestion() {
		MainActivity main = loginWithPayGate("101", "1234");
		tapProfileRowButton(main, "Кошелёк");
		assertEquals("Кошелёк регистрируется на телефон водителя.", text(main, R.id.tv_hint));
		type(main, R.id.et_phone, "+79001234567");
		// Two spaces count as an empty field, so the toast asks for both fields and no purse is
		// created on the server.
		type(main, R.id.et_email, "  ");
		main.findViewById(R.id.btn_registration).performClick();
		assertEquals("Заполните оба поля", toastText());
		assertFalse(server.state().getAsJsonObject("payGate").getAsJsonObject("crews").getAsJsonObject("M-101").has("purse"));

		type(main, R.id.et_email, "driver@example.ru");
		main.findViewById(R.id.btn_registration).performClick();
		waitFor(() -> PurseManager.getInstance().isExistPurse());
		View row = profileRow(main, "Кошелёк");
		// A new purse shows a balance of 0.00 as the row's description.
		assertEquals("0.00", description(row));

		row.findViewById(R.id.button).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить кошелёк?", shadowOf(question).getMessage().toString());
		// Showing the question deletes nothing; the purse stays until the positive button is
		// pressed.
		assertTrue(PurseManager.getInstance().isExistPurse());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !PurseManager.getInstance().isExistPurse());
		assertFalse(server.state().getAsJsonObject("payGate").getAsJsonObject("crews").getAsJsonObject("M-101").has("purse"));
		// The same row view is read again, so its description is cleared in place once the purse
		// is gone.
		assertEquals("", description(row));
	}
}
