package ru.zenrenix.www.ui.fragments;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static standin.StandInServer.str;

public class MenuStateFragmentTest extends DriverTest {

	@Test
	public void crewStateSetInTheMoreTabReachesTheServerAndComesBackOnTheStrip() {
		MainActivity main = login("101", "1234");
		((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
		idle(1);
		find(main, view -> view.getTag() instanceof CrewState && ((CrewState) view.getTag()).name.equals("Перерыв")).callOnClick();
		waitFor(() -> text(main, R.id.currentCrewStateLabel).equals("Перерыв"));
		assertEquals("2", str(server.state().getAsJsonArray("accounts").get(0).getAsJsonObject(), "crewState"));
	}
}
