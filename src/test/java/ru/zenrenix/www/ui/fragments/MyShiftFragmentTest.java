/*
 * Tests the shift screen opened from the profile's shift row. Crew 102 starts and ends its shift,
 * and both steps reach the server's account and shift history. Crew 101, with its shift ended and
 * no shift bought, is sent to the day's plan instead of going on shift.
 */
package ru.zenrenix.www.ui.fragments;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.ShiftPlanAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyShiftFragmentTest extends MenuTest {

	@Test
	public void myShiftShowsTheCurrentShiftAndItsStartAndEndReachTheServer() {
		MainActivity main = login("102", "5678");
		openProfileTab(main);
		tap(main, "Смена");
		assertEquals("Ночная", text(main, R.id.tv_text));
		assertFalse(shown(main, R.id.btn_stop_shift));

		main.findViewById(R.id.btn_start_shift).performClick();
		// Start counts only once the stop button shows and the start button hides; then the
		// server's account is read.
		waitFor(() -> shown(main, R.id.btn_stop_shift) && !shown(main, R.id.btn_start_shift));
		JsonObject account = server.find("accounts", "login", "102");
		assertTrue(account.get("onShift").getAsBoolean());

		// The same account object is read again after the stop without a new lookup, so it must
		// show onShift false by then.
		idle(1);
		main.findViewById(R.id.btn_stop_shift).performClick();
		waitFor(() -> shown(main, R.id.btn_start_shift));
		assertEquals("Смен нет", text(main, R.id.tv_text));
		assertFalse(account.get("onShift").getAsBoolean());
		// The second entry of crew 102's shift history is the end of the shift, stored with state
		// 2.
		assertEquals(2, driverState("shifts", "102").getAsJsonArray("hist").get(1).getAsJsonObject().get("state").getAsInt());
	}

	@Test
	public void startingWithNoShiftBoughtOffersTheDaysPlan() {
		MainActivity main = endShiftOf101();
		main.findViewById(R.id.btn_start_shift).performClick();
		// The plan screen comes through followAnswer, and the server must still show crew 101 off
		// shift.
		ShiftPlanAct plan = followAnswer(ShiftPlanAct.class);
		idle(1);
		assertTrue(screenText(plan).contains("Дневная"));
		assertFalse(server.find("accounts", "login", "101").get("onShift").getAsBoolean());
	}
}
