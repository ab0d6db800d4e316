/*
 * Tests Home for drivers who cannot take orders, and how Home's tabs and side panel keep what was
 * picked. Each test logs in as crew 101 or 102 and reads the screen text. A missing park name
 * shows that the park list is hidden. A pushed block message disables the orders tab and shows a
 * countdown until an unblock message or the end of its time. Tests that change ServerSettings or
 * the server's settings restore the flag in a finally block so later tests start from the default.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.msg;

/** What Home shows when the driver can't take orders. */
public class HomeFragmentTest extends DriverTest {

	private static boolean ordersTabEnabled(MainActivity main) {
		// Reads the enabled flag of the orders item in the bottom navigation, which a block turns
		// off.
		return ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_order).isEnabled();
	}

	@Test
	public void offShiftOffersTheStartShiftButton() {
		MainActivity main = login("102", "5678");
		assertTrue(shown(main, R.id.button));
		assertTrue(text(main, R.id.button).contains("Начать смену"));
		// Off shift the park list is not drawn, so the park name is absent from the screen text.
		assertFalse(screenText(main).contains("Вокзал"));
	}

	@Test
	public void serverBlockShowsItsCountdownAndShutsTheOrdersTabUntilItEnds() {
		MainActivity main = login("101", "1234");
		assertTrue(ordersTabEnabled(main));
		server.push("101", msg("block", "blocked", true, "seconds", 90));
		// 90 seconds shows as 0:01: followed by the seconds, which is why the check stops after
		// the minutes.
		waitFor(() -> screenText(main).contains("До конца блокировки: 0:01:"));
		assertFalse(ordersTabEnabled(main));
		assertFalse(screenText(main).contains("Вокзал"));
		// The text is captured and compared again, so the countdown must be seen to change, not
		// only to appear.
		String countdown = screenText(main);
		waitFor(() -> !screenText(main).equals(countdown));

		server.push("101", msg("block", "blocked", false, "seconds", 0));
		waitFor(() -> screenText(main).contains("Вокзал"));
		assertTrue(ordersTabEnabled(main));
	}

	@Test
	public void homeComesBackWhenTheBlockTimeIsUp() {
		MainActivity main = login("101", "1234");
		server.push("101", msg("block", "blocked", true, "seconds", 3));
		// With 3 seconds the countdown reads 0:00:0 and one digit; once it runs out Home returns
		// without any unblock message.
		waitFor(() -> screenText(main).contains("До конца блокировки: 0:00:0"));
		waitFor(() -> screenText(main).contains("Вокзал"));
		assertTrue(ordersTabEnabled(main));
	}

	private static BottomNavigationView homeTabs(MainActivity main) {
		return main.findViewById(R.id.home_navigator);
	}

	/** A button of Home's side panel: 0 parks, 1 free, 2 prior, 3 alarm. */
	private static View panelButton(MainActivity main, int index) {
		// The panel is found through Home's fragment tag and its buttons by position, so the
		// indexes depend on the order of nav_panel's children.
		View home = main.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG_HOME).getView();
		return ((ViewGroup) home.findViewById(R.id.nav_panel)).getChildAt(index);
	}

	@Test
	public void theTabBeforeTheAlarmComesBackOnceAndAnotherTabPickedLaterStays() {
		// With the alarm timer off, picking the alarm tab acts at once; the finally block turns
		// the timer back on.
		ServerSettings.useWaitAlarmTimer = false;
		try {
			MainActivity main = login("101", "1234");
			homeTabs(main).setSelectedItemId(R.id.navigation_alarm);
			leaveAndReturn(main);
			// The alarm tab is not kept over leaving and returning: spec_item is selected instead,
			// while free orders, picked later, is kept.
			assertEquals(R.id.spec_item, homeTabs(main).getSelectedItemId());
			homeTabs(main).setSelectedItemId(R.id.navigation_free_order);
			leaveAndReturn(main);
			idle(1);
			assertEquals(R.id.navigation_free_order, homeTabs(main).getSelectedItemId());
		} finally {
			ServerSettings.useWaitAlarmTimer = true;
		}
	}

	@Test
	public void withParksHiddenTheParkButtonStartsTheNavigatorOnce() {
		server.state().getAsJsonObject("serverSettings").addProperty("dontShowParks", true);
		try {
			MainActivity main = login("101", "1234");
			panelButton(main, 0).performClick();
			int navigators = 0;
			// Every started activity is drained and only geo intents are counted, so a second
			// navigator start would make the count 2.
			for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
				if (intent.getData() != null && "geo".equals(intent.getData().getScheme()))
					navigators++;
			assertEquals(1, navigators);
		} finally {
			// The server's dontShowParks setting is left as set; only ServerSettings.dontShowParks
			// is reset here.
			ServerSettings.dontShowParks = false;
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeThePriorListPickedOnThePanelStaysWhenHomeIsShownAgain() {
		MainActivity main = login("101", "1234");
		panelButton(main, 2).performClick();
		waitFor(() -> screenText(main).contains("ул. Школьная, 8"));
		leaveAndReturn(main);
		idle(1);
		assertFalse(screenText(main).contains("Вокзал"));
		assertEquals(R.id.navigation_prior, homeTabs(main).getSelectedItemId());
	}
}
