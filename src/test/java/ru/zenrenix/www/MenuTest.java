/*
 * Builds on DriverTest with the steps menu tests share: reaching the More screen's tabs, tapping
 * by visible text, ending a shift, dropping the connection, picking items in a check-list screen
 * and handing back its result, deleting list rows, and reading the server's driver data. Each step
 * ends with idle(1), so the screen has applied what the tap started before the test looks at it.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ui.ListWithCheckBoxAct;
import ru.zenrenix.www.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The menu's tests: the More tab and its Profile tab, taps on rows and lists, the stand-in's driver data. */
public abstract class MenuTest extends DriverTest {

	/** The driver taps Home, then More, then its first tab, State. */
	protected void openMore(MainActivity main) {
		openMoreTab(main, 0);
	}

	/** The More tab's second tab, Profile. */
	protected void openProfileTab(MainActivity main) {
		openMoreTab(main, 1);
	}

	private void openMoreTab(MainActivity main, int tab) {
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		// Home is selected first, so More is selected anew rather than reselected when it is
		// already current.
		navigation.setSelectedItemId(R.id.navigation_home);
		idle(1);
		navigation.setSelectedItemId(R.id.navigation_more);
		idle(1);
		((FragmentTabHost) find(main, view -> view instanceof FragmentTabHost)).setCurrentTab(tab);
		idle(1);
	}

	/** Driver 101 opens My shift and ends the day's shift. */
	protected MainActivity endShiftOf101() {
		MainActivity main = login("101", "1234");
		openProfileTab(main);
		tap(main, "Смена");
		main.findViewById(R.id.btn_stop_shift).performClick();
		// The start-shift button appears once the stop has been answered, which is when the shift
		// is over.
		waitFor(() -> shown(main, R.id.btn_start_shift));
		idle(1);
		return main;
	}

	/** The connection drops and comes back, as at a restart of the app. */
	protected void reconnect() {
		Network.getInstance().stop();
		Network.getInstance().start();
		// until the new login, what the app sends is dropped
		waitFor(() -> Network.getInstance().isConnectionServer());
	}

	/** Taps the view of that text, or the row around it that takes taps. */
	protected void tap(Activity activity, String text) {
		View view = find(activity, withText(text));
		// Climbs from the label to the nearest ancestor with a click listener, so a text inside a
		// list row taps the row.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		idle(1);
	}

	/** The screen that was left for another comes back to the front and draws its rows. */
	protected void backTo(Activity activity) {
		leaveAndReturn(activity);
		idle(1);
	}

	/** The owner's check list opens; the driver taps those items, leaves it, and the owner gets the result. */
	protected void pickInList(Activity owner, String... items) {
		// The request holds the intent the owner started for a result; it is needed to hand the
		// result back.
		ShadowActivity.IntentForResult request = shadowOf(owner).getNextStartedActivityForResult();
		ListWithCheckBoxAct list = follow(ListWithCheckBoxAct.class);
		ListView listView = (ListView) find(list, view -> view instanceof ListView);
		// Names are matched against the static listActivity; a name not in it is skipped, and each
		// matching row is clicked once.
		for (String item : items)
			for (int i = 0; i < ListWithCheckBoxAct.listActivity.size(); i++)
				if (ListWithCheckBoxAct.listActivity.get(i).name.equals(item))
					listView.performItemClick(null, i + listView.getHeaderViewsCount(), i);
		list.finish();
		// The result code is whatever the list set before finishing; no data intent is passed.
		shadowOf(owner).receiveResult(request.intent, shadowOf(list).getResultCode(), null);
		idle(1);
	}

	/** The driver long-presses an icon of the status strip; true when it then shows that colour. */
	protected static boolean longPressTints(MainActivity main, int icon, int color) {
		ImageView view = main.findViewById(icon);
		view.performLongClick();
		// Colour filters compare equal when both the colour and the mode match.
		return view.getColorFilter().equals(new PorterDuffColorFilter(main.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP));
	}

	/** The driver deletes that row of a list of his own filters or sets, and confirms. */
	protected void deleteRow(Activity activity, String name) {
		((View) find(activity, withText(name)).getParent().getParent()).findViewById(R.id.btn_del).performClick();
		// Confirms with the positive button of the latest alert dialog, the one the delete opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	/** The stand-in's data of the driver under that key. */
	protected JsonObject driverState(String key, String login) {
		// server.state() holds the data by key first, then by driver login.
		return server.state().getAsJsonObject(key).getAsJsonObject(login);
	}
}
