/*
 * Tests the park menu on Home for crew 101. parkMenu finds the park button by its parking item's
 * name, follows the DialogMenuAct it opens and clicks the item with the given text. Registering
 * and leaving are checked by the park labels on Home and by Core's current parking id. The crews
 * item is checked by the list screen and the orders item by the count of the orders list.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.CrewsListAct;
import ru.zenrenix.www.ui.DialogMenuAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.view.ParkButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The menu of a park on Home: register, leave, its orders and its crews. */
public class ParkFragmentTest extends DriverTest {

	/** Taps the park on Home and then the menu item. */
	private void parkMenu(MainActivity main, String park, String item) {
		// One idle round lets Home draw its park buttons before they are searched.
		idle(1);
		find(main, view -> view instanceof ParkButton && ((ParkButton) view).getParkingItem().name.equals(park)).callOnClick();
		DialogMenuAct menu = follow(DialogMenuAct.class);
		find(menu, withText(item)).callOnClick();
	}

	@Test
	public void registersOnAParkAndLeavesIt() {
		MainActivity main = login("101", "1234");
		parkMenu(main, "Аэропорт", "Встать на стоянку");
		// The labels are matched as whole strings, so their format is part of what is tested.
		waitFor(() -> screenText(main).contains("Аэропорт 2#0/2"));
		assertTrue(screenText(main).contains("Вокзал 2/2"));

		parkMenu(main, "Аэропорт", "Покинуть стоянку");
		waitFor(() -> screenText(main).contains("Аэропорт 0/1"));
		// After leaving, the current parking id must be -1.
		assertEquals(-1, Core.getCurrentParkingId());
	}

	@Test
	public void listsTheCrewsOfAPark() {
		MainActivity main = login("101", "1234");
		parkMenu(main, "Вокзал", "Машины");
		// The crews request must record park id 1 in Core before the list screen is followed.
		waitFor(() -> Core.getCrewsListParkId() == 1);
		Activity crews = follow(CrewsListAct.class);
		String texts = screenText(crews);
		// The crews are matched in listed order with their numbering, so a different order fails
		// the match.
		assertTrue(texts, texts.contains("1. 205\nKia Rio Е205КХ\n2. 101\nЛада Гранта А101АА\n3. 317"));
	}

	@Test
	public void showsTheOrdersOfAPark() {
		MainActivity main = login("101", "1234");
		parkMenu(main, "Вокзал", "Заказы");
		// The list view is checked for null first, because it only exists once the orders screen
		// is shown.
		waitFor(() -> main.findViewById(R.id.lv_orders) != null && ((ListView) main.findViewById(R.id.lv_orders)).getCount() == 2);
	}
}
