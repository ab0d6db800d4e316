/*
 * Tests the crew-state tab under More for crew 101. Picking a state sends it to the server and
 * shows it on the state strip, and the tab's fragment is no longer resumed once Home is chosen.
 * stateTabRuns searches the activity's fragments and, recursively, their child fragment managers,
 * so a tab nested inside another fragment is still found.
 */
package ru.zenrenix.www.ui.fragments;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.junit.Test;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.str;

public class MenuStateFragmentTest extends DriverTest {

	@Test
	public void crewStateSetInTheMoreTabReachesTheServerAndComesBackOnTheStrip() {
		MainActivity main = login("101", "1234");
		((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
		idle(1);
		// The state button is found by its CrewState tag and name, not by its text, and clicked
		// with callOnClick.
		find(main, view -> view.getTag() instanceof CrewState && ((CrewState) view.getTag()).name.equals("Перерыв")).callOnClick();
		waitFor(() -> text(main, R.id.currentCrewStateLabel).equals("Перерыв"));
		// After the pick, the first account in the server's state must carry crewState 2.
		assertEquals("2", str(server.state().getAsJsonArray("accounts").get(0).getAsJsonObject(), "crewState"));
	}

	/** The state tab runs in the fragments of that manager or of theirs. */
	private static boolean stateTabRuns(FragmentManager manager) {
		for (Fragment fragment : manager.getFragments())
			if (fragment instanceof MenuStateFragment && fragment.isResumed() || stateTabRuns(fragment.getChildFragmentManager()))
				return true;
		return false;
	}

	@Test
	public void theStateTabEndsWhenTheDriverLeavesTheMoreTab() {
		MainActivity main = login("101", "1234");
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(R.id.navigation_more);
		idle(1);
		assertTrue(stateTabRuns(main.getSupportFragmentManager()));
		navigation.setSelectedItemId(R.id.navigation_home);
		idle(1);
		// Resumed is checked, not presence, so a fragment kept in the manager but no longer
		// resumed still counts as ended.
		assertFalse(stateTabRuns(main.getSupportFragmentManager()));
	}
}
