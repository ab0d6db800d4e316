package ru.zenrenix.www;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.ui.MainActivity;

/** Helpers of the payment tests: the pay gateway of the stand-in and the rows of the More tab's profile. */
public abstract class PaymentsDriverTest extends DriverTest {

	/** Logs in with the pay gateway's address pointing at the stand-in; the crew's market id brings its settings. */
	protected MainActivity loginWithPayGate(String login, String password) {
		Preferences.setValue(Preferences.PAY_GATE_URL, "http://127.0.0.1:" + server.httpPort() + "/paygate/");
		// The static market crew id is cleared before login, so one left by another test cannot
		// stand in for this crew's.
		PayGateAPI.setMarketCrewId(null);
		MainActivity main = login(login, password);
		// Returns only once the gateway is usable, so callers can rely on the card rows being set
		// up.
		waitFor(PayGateAPI::isCanUse);
		return main;
	}

	/** The row of the More tab's profile list with that title. */
	protected View profileRow(MainActivity main, String title) {
		((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
		idle(1);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle(1);
		// The title's TextView sits two levels inside its row, so its grandparent is the row that
		// holds the row's button and description.
		return (View) find(main, withText(title)).getParent().getParent();
	}

	/** Taps the button of that profile row. */
	protected void tapProfileRowButton(MainActivity main, String title) {
		profileRow(main, title).findViewById(R.id.button).performClick();
		idle(1);
	}

	protected static String description(View row) {
		return ((TextView) row.findViewById(R.id.text_description)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
