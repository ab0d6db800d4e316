/*
 * Drives a combined order with two parts through the driver app against the server. Each part is
 * stepped through its three labels on the first row of the parts list, and the finishing dialog is
 * confirmed; the loop then checks that the current order's part list shrank by one. The tap helper
 * waits for the row's button to show the wanted label before clicking, so steps must be asked for
 * in the order the row offers them. The second test stops at the taximeter's hand-sum warning and
 * cancels it.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.str;

/** A combined order: each part at place, inside and done, then the taximeter. */
public class CombinedOrdersFragmentTest extends OrderDriverTest {

	/** Taps the next step of the first part left once its row offers it. */
	private void tap(String step) {
		ListView parts = (ListView) view(R.id.list);
		// The row is looked up again inside the condition and again for the click, so each use
		// sees the row the list holds at that moment.
		waitFor(() -> step.equals(((TextView) row(parts, 0).findViewById(R.id.btn_fast)).getText().toString()));
		row(parts, 0).findViewById(R.id.btn_fast).performClick();
		idle(1);
	}

	@Test
	public void eachPartGoesStepByStepAndThenTheTaximeterRuns() {
		loginDriver();
		confirmOffer(603);
		click(R.id.btn_order_info);
		click(R.id.tabList);
		for (int part = 0; part < 2; part++) {
			// left counts the parts still open before this pass: 2 on the first, 1 on the second,
			// so the wait below expects 1 and then 0.
			int left = 2 - part;
			tap("Я на месте");
			tap("Клиент сел");
			tap("Завершить заказ");
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> Orders.getCurrentOrder().combinedOrders.size() == left - 1);
		}
		// Once both parts are done, the server's list of parts for order 603 is empty, while crew
		// 101 stays on the order.
		assertTrue(serverOrder(603).getAsJsonObject("combinedOrders").getAsJsonArray("list").isEmpty());
		idle(1);
		assertEquals("Город", text(main, R.id.tx_status));
		assertEquals("101", str(serverOrder(603), "crew"));
	}

	@Test
	public void cancelOnTheWarningOfAHandSumRideWithPartsLeftKeepsItOpen() {
		// Tariff 4 is set on the server's order before login, so the app gets the order with that
		// tariff.
		server.find("dispatchOrders", "id", "603").addProperty("tariffId", 4);
		loginDriver();
		confirmOffer(603);
		click(R.id.btn_order_info);
		click(R.id.tabList);
		tap("Я на месте");
		tap("Клиент сел");
		click(R.id.btn_taximeter);
		((EditText) view(R.id.textSumEdit)).setText("250");
		longClick(R.id.calcBtn);
		// The negative button of the warning must leave the hand-sum field on screen and the
		// taximeter data not terminated.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shown(main, R.id.textSumEdit));
		assertFalse(Core.getTaximeterData().isTerminated());
	}
}
