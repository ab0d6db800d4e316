package ru.zenrenix.www.ui.fragments;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.msg;

/** What Home shows when the driver can't take orders. */
public class HomeFragmentTest extends DriverTest {

	private static boolean ordersTabEnabled(MainActivity main) {
		return ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_order).isEnabled();
	}

	@Test
	public void offShiftOffersTheStartShiftButton() {
		MainActivity main = login("102", "5678");
		assertTrue(shown(main, R.id.button));
		assertTrue(text(main, R.id.button).contains("Начать смену"));
		assertFalse(screenText(main).contains("Вокзал"));
	}

	@Test
	public void serverBlockShowsItsCountdownAndShutsTheOrdersTabUntilItEnds() {
		MainActivity main = login("101", "1234");
		assertTrue(ordersTabEnabled(main));
		server.push("101", msg("block", "blocked", true, "seconds", 90));
		waitFor(() -> screenText(main).contains("До конца блокировки: 0:01:"));
		assertFalse(ordersTabEnabled(main));
		assertFalse(screenText(main).contains("Вокзал"));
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
		waitFor(() -> screenText(main).contains("До конца блокировки: 0:00:0"));
		waitFor(() -> screenText(main).contains("Вокзал"));
		assertTrue(ordersTabEnabled(main));
	}
}
