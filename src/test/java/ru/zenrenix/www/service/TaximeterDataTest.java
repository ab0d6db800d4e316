/*
 * Tests the taximeter's sums through TaximeterData. A city ride costs per minute of driving and
 * waiting, a pause adds nothing and a tariff button adds its sum; an hourly ride costs at least
 * its minimum; a fixed cashless order costs its amount; and a saved ride goes on after being
 * loaded again. idle(n) moves the clock the app's timers read.
 */
package ru.zenrenix.www.service;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ListAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The taximeter's rules: stops, pause, tariff buttons, minimum, fixed sum, split, restart. */
public class TaximeterDataTest extends OrderDriverTest {

	/** A street ride by the city (5 a minute, 10 a minute of stops) or hourly tariff, started. */
	private TaximeterData startBorder(boolean hourly) {
		loginDriver();
		TaximeterData data = Core.getTaximeterData();
		// The ride is set up before start(), which begins the counting.
		data.startBorder(hourly, false);
		data.start();
		return data;
	}

	@Test
	public void stopsCostTheWaitingPriceAPauseNothingAndEachTariffButtonItsSum() {
		TaximeterData data = startBorder(false);
		idle(60);
		// One minute at 5 a minute gives 105.00, so 100 is on top before the first minute.
		assertEquals("105.00", data.getSumStr());
		data.startOrEndStoppingMode();
		idle(60);
		// A minute in stopping mode adds 10, from 105 to 115.
		assertEquals("115.00", data.getSumStr());
		data.startOrEndStoppingMode();
		data.stop();
		// After stop() a further minute adds nothing.
		idle(60);
		assertEquals("115.00", data.getSumStr());

		Core.showTaximeter();
		idle(1);
		click(R.id.btn_more);
		ListAct buttons = follow(ListAct.class);
		ListView list = (ListView) ((ViewGroup) buttons.findViewById(android.R.id.content)).getChildAt(0);
		// The first tariff button adds 50, from 115 to 165, and is listed as "Багаж ×1".
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("165.00", data.getSumStr());
		assertEquals("Багаж ×1", data.getMoreString(1));
	}

	@Test
	public void aRideCostsAtLeastItsTariffsMinimum() {
		TaximeterData data = startBorder(true);
		idle(60);
		// A minute on the hourly tariff comes to less than its minimum, so the sum is the minimum
		// 300.00.
		assertEquals("300.00", data.getSumStr());
	}

	@Test
	public void aFixedSumOrderCostsItsAmountAndACashlessOneIsPaidCashless() {
		loginDriver();
		OrderListItem order = new OrderListItem();
		order.tariffId = 5;
		order.amount = 700;
		order.cashless = true;
		TaximeterData data = Core.getTaximeterData();
		data.updateOrderData(order);
		data.init();
		data.start();
		idle(30);
		// Recalculating the parts puts all of the fixed 700 on the cashless side and none on cash.
		data.orderRecalcSumParts();
		assertEquals("700.00", data.getSumStr());
		assertEquals(700, data.getOrderData().cashlessSum, 0.001);
		assertEquals(0, data.getOrderData().cashSum, 0.001);
	}

	@Test
	public void aSavedRideGoesOnAfterARestart() {
		TaximeterData data = startBorder(false);
		idle(60);
		data.save();
		// Loaded from what save() wrote, the ride keeps its 105.00 and started state, and counts
		// on: another minute brings it to 110.00.
		TaximeterData restored = TaximeterData.load();
		assertEquals("105.00", restored.getSumStr());
		assertTrue(restored.isBorder());
		assertTrue(restored.getState().isStarted());
		idle(60);
		assertEquals("110.00", restored.getSumStr());
	}
}
