/*
 * Base class for the candidate tests, adding a @Before to DriverTest. It turns on candidate mode,
 * points the candidate API at the test server's HTTP port and resets the Candidate singleton field
 * by field. Subclasses build on openLoginScreen, openWorksheet and sentBefore. openWorksheet waits
 * for the conditions to load and for the attributes and photo views to get their records before
 * agreeing.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonParser;

import org.junit.Before;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.DriverCandidate;

import static org.junit.Assert.assertEquals;

/**
 * Base of the driver-candidate tests: the login screen offers registration, the candidate API is
 * the stand-in's, and the candidate of an earlier test is forgotten, as in a new process.
 */
public abstract class CandidateTest extends DriverTest {

	@Before
	public void candidateMode() {
		Preferences.setValue(Preferences.USE_DRIVER_CANDIDATE, true);
		Preferences.setValue(Preferences.SHOW_DRIVER_CANDIDATE_AUTH, true);
		// Built from the server's current port, so it is set anew for each test.
		Preferences.setValue(Preferences.CANDIDATE_API_URL, "http://127.0.0.1:" + server.httpPort() + "/candidate/");
		Candidate candidate = Candidate.INSTANCE;
		// The singleton lives on between tests in one JVM; after recreation, each field the tests
		// read is cleared by hand.
		candidate.reCreateCandidate();
		candidate.getCandidate().setTaxiPhone("");
		candidate.getCandidate().setCorrectReferralCode(false);
		candidate.getCandidateAttrs().setDriverAttrs(null);
		candidate.getCandidateAttrs().setCarAttrs(null);
		candidate.setCandidateFromTM(null);
		candidate.setSettings(null);
		candidate.setTaxiPhotoViews(null);
	}

	protected AuthorizationAct openLoginScreen() {
		launch();
		return follow(AuthorizationAct.class);
	}

	/** New driver, the conditions agreed to: the worksheet. */
	protected CandidateInfoAct openWorksheet() {
		openLoginScreen().findViewById(R.id.btnNewDriver).performClick();
		ConditionOfAdmissionAct conditions = follow(ConditionOfAdmissionAct.class);
		waitFor(() -> !shown(conditions, R.id.progressBar));
		// The conditions text must equal the manual string from the server settings.
		assertEquals(server.state().getAsJsonObject("candidateSettings").get("manual").getAsString(), text(conditions, R.id.textCondition));
		// the attributes and photo views that the settings name come next
		waitFor(() -> Candidate.INSTANCE.getTaxiPhotoViews().get(0).getAttrRecord() != null
				&& Candidate.INSTANCE.getDriverAttrs().get(0).getAttrRecord() != null);
		// The agreement must be ticked before Next leads to the worksheet.
		conditions.findViewById(R.id.checkAgreement).performClick();
		conditions.findViewById(R.id.btnNext).performClick();
		return follow(CandidateInfoAct.class);
	}

	/** A candidate sent before this start: the stand-in keeps it as new, the app remembers it. */
	protected void sentBefore() {
		// Lenient JSON with single quotes and unquoted keys, which JsonParser accepts; id 1 and
		// token t1 match the saved candidate below, so the app's state check finds this record.
		server.list("candidates").add(JsonParser.parseString(
				"{id: 1, auth_token: 't1', state: 'new', name: 'Орлов Олег', city: 'Тверь', photos: []}"));
		DriverCandidate candidate = Candidate.INSTANCE.getCandidate();
		candidate.setId(1);
		candidate.setToken("t1");
		candidate.setState("new");
		candidate.setTaxiPhone("+79990001122");
		// Saved to storage, so the app finds it at launch as a candidate already sent.
		Candidate.INSTANCE.saveCandidateInfo(candidate);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
