package ru.zenrenix.www.ui.fragments;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.str;

/** A combined order: each part at place, inside and done, then the taximeter. */
public class CombinedOrdersFragmentTest extends OrderDriverTest {

	/** The next step of the first part left, as its row's button gives it. */
	private void nextStep(String state) {
		ListView parts = (ListView) view(R.id.list);
		row(parts, 0).findViewById(R.id.btn_fast).performClick();
		idle(1);
		if (state == null) {
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			return;
		}
		waitFor(() -> state.equals(Orders.getCurrentOrder().combinedOrders.getByIndex(0).gprsState.name()));
	}

	@Test
	public void eachPartGoesStepByStepAndThenTheTaximeterRuns() {
		loginDriver();
		confirmOffer(603);
		click(R.id.btn_order_info);
		click(R.id.tabList);
		for (int part = 0; part < 2; part++) {
			int left = 2 - part;
			nextStep("AtPlace");
			nextStep("Inside");
			nextStep(null);
			waitFor(() -> Orders.getCurrentOrder().combinedOrders.size() == left - 1);
		}
		assertTrue(serverOrder(603).getAsJsonObject("combinedOrders").getAsJsonArray("list").isEmpty());
		idle(1);
		assertEquals("Город", text(main, R.id.tx_status));
		assertEquals("101", str(serverOrder(603), "crew"));
	}
}
