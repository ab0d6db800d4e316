/*
 * Ends driver 101's shift, then opens the buy-a-shift screen on today's plan. The test steps to
 * tomorrow with the next button and jumps through the date picker to ten days ahead. Buying the
 * night shift there closes the screen, makes it home's current shift and brings the balance to
 * 1250.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShiftPlanActTest extends MenuTest {

	@Test
	public void dayPlanTurnsToOtherDaysAndBuyingAShiftMakesItCurrent() {
		MainActivity main = endShiftOf101();
		tap(main, "Купить смену");
		ShiftPlanAct plan = followAnswer(ShiftPlanAct.class);
		Calendar day = Calendar.getInstance();
		// Dates are formatted with the device's date format for the screen's context, so they
		// compare as text with the screen's label.
		assertEquals(DateFormat.getDateFormat(plan).format(day.getTime()), text(plan, R.id.select_date));

		plan.findViewById(R.id.nextBtn).performClick();
		day.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow = DateFormat.getDateFormat(plan).format(day.getTime());
		waitFor(() -> text(plan, R.id.select_date).equals(tomorrow));

		plan.findViewById(R.id.selectDateRow).performClick();
		// day already points at tomorrow, so adding 9 lands ten days after today.
		day.add(Calendar.DAY_OF_MONTH, 9);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String picked = DateFormat.getDateFormat(plan).format(day.getTime());
		waitFor(() -> text(plan, R.id.select_date).equals(picked));
		// idle(1) lets the shifts of the picked day load before their rows are searched.
		idle(1);

		// The buy button sits in the same row as the shift name, so it is reached through the
		// name's parent.
		View row = (View) find(plan, withText("Ночная")).getParent();
		row.findViewById(R.id.button).performClick();
		assertTrue(plan.isFinishing());
		waitFor(() -> text(main, R.id.tv_text).equals("Ночная"));
		assertEquals(1250.0, server.find("accounts", "login", "101").get("balance").getAsDouble(), 0);
	}
}
