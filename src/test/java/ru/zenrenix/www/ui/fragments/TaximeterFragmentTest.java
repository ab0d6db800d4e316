/*
 * Runs crew 101 through order 601 from the offer to the bill. The taximeter's waiting, time,
 * distance and price are checked against a sum worked out from the same inputs. Further tests
 * cover a street ride by the city tariff and a ride closed by the server's auto-close setting. The
 * bill is read from the server's history for crew 101 at index 3, the entry a finished ride adds.
 * GPS points are fed one per idle second, so time and distance follow from the loop count.
 */
package ru.zenrenix.www.ui.fragments;

import android.location.Location;
import android.support.design.widget.BottomNavigationView;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;
import standin.OrdersArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Accept, at place, waiting, the client inside, the taximeter, the bill; and a street ride. */
public class TaximeterFragmentTest extends OrderDriverTest {
	private static final double LAT = 55.75;
	private static final double LON = 37.60;

	private JsonObject lastHistoryEntry() {
		// Only the fourth entry is read; the tests wait for its id or for the array size before
		// trusting it.
		return server.state().getAsJsonObject("history").getAsJsonArray("101").get(3).getAsJsonObject();
	}

	@Test
	public void aRideIsCountedByTheOrdersTariffAndItsBillClosesTheOrderOnTheServer() {
		loginDriver();
		OrdersArea.offer(server, "101", 601, 30);
		waitFor(() -> view(R.id.btn_minutes) != null && view(R.id.btn_minutes).isShown());
		click(R.id.btn_minutes);
		// min0 is the first button of the minutes panel and accepts the offer.
		view(R.id.minute_panel).findViewWithTag("min0").performClick();
		waitFor(() -> orderState() == Enums.OrderState.Accepted && "Я на месте".equals(text(main, R.id.btn_fast)));
		click(R.id.btn_fast);
		assertEquals(Enums.OrderState.AtPlace, orderState());
		// After 175 seconds at the place the taximeter is inited or Off; waitFor then finds the
		// waiting state that follows.
		idle(175);
		assertTrue(Core.getTaximeterData().getState().isInited() || Core.getTaximeterData().getState().name().equals("Off"));
		waitFor(() -> Core.getTaximeterData().getState().isWaiting());
		idle(60);
		click(R.id.btn_fast);
		assertEquals(Enums.OrderState.Inside, orderState());

		gps(LAT, LON);
		idle(1);
		// A first fix at the start point comes before Start, so the ride is measured from there.
		view(R.id.btnStartPause).performClick();
		// Sixty steps of 0.0001 degrees north, one per idle second, give one minute of riding and
		// 0.006 degrees of latitude, which distanceBetween turns into meters.
		for (int i = 1; i <= 60; i++) {
			gps(LAT + i * 0.0001, LON);
			idle(1);
		}
		float[] meters = new float[1];
		Location.distanceBetween(LAT, LON, LAT + 0.006, LON, meters);
		String waiting = text(main, R.id.tx_more_string_0);
		assertTrue(waiting, waiting.startsWith("Ожидание 0:01:0"));
		// The waiting line reads 0:01:0 and one digit, and its last two characters are the seconds
		// past the minute, so 0:01:05 gives 5 + 60 = 65.
		int waitSec = Integer.parseInt(waiting.substring(waiting.length() - 2)) + 60;
		// The price is 100 + waitSec × 10 / 60 + km × 20 + 5, rounded to two places: with 65 s and
		// about 0.667 km it is 100 + 10.83 + 13.34 + 5 ≈ 129.17.
		String sum = Utils.amnt2Str(Utils.RoundSumm(100 + waitSec * 10 / 60.0 + meters[0] / 1000 * 20 + 5, 2));
		assertEquals("0:01:00", text(main, R.id.tx_way_time_value));
		assertEquals(Core.getStringDist(meters[0] / 1000.0), text(main, R.id.tx_way_value));
		assertEquals(sum, text(main, R.id.tx_price));

		// The long click on the calc button shows a total that must equal the taximeter's price.
		longClick(R.id.btnCalc);
		assertEquals(sum, text(main, R.id.totalAmntText));
		click(R.id.goodTermBtn);
		waitFor(() -> lastHistoryEntry().get("id").getAsInt() == 601);
		assertEquals(sum, Utils.amnt2Str(lastHistoryEntry().get("amount").getAsDouble()));
		// Closing with goodTermBtn stores the entry as paid and clears the current order.
		assertTrue(lastHistoryEntry().get("paid").getAsBoolean());
		assertNull(Orders.getCurrentOrder());
		assertEquals(Enums.OrderState.None, orderState());
	}

	@Test
	public void aStreetRideByTheCityTariffIsClosedNotPaid() {
		loginDriver();
		((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(R.id.navigation_order);
		idle(1);
		// With no order, the order tab offers the street-ride button.
		assertEquals("Бордюр", text(main, R.id.button).trim());
		click(R.id.button);
		// The second item of the dialog starts the ride by the tariff shown afterwards in the
		// status.
		pick(dialog(), 1);
		idle(1);
		assertEquals("Город", text(main, R.id.tx_status));
		view(R.id.btnStartPause).performClick();
		idle(60);
		// One minute of this street ride, with no GPS movement, comes to 105.00.
		assertEquals("105.00", text(main, R.id.tx_price));
		longClick(R.id.btnCalc);
		// Closing with a long click on badTermBtn stores the entry as not paid, with a borderGUID.
		longClick(R.id.badTermBtn);
		waitFor(() -> server.state().getAsJsonObject("history").getAsJsonArray("101").size() == 4);
		assertEquals(105.0, lastHistoryEntry().get("amount").getAsDouble(), 0.001);
		assertEquals(false, lastHistoryEntry().get("paid").getAsBoolean());
		assertTrue(lastHistoryEntry().has("borderGUID"));
		assertEquals(Enums.OrderState.None, orderState());
	}

	@Test
	public void withTheServersAutoCloseTheBillClosesTheRideOnce() {
		// Auto-close is set on the server; the finally block resets ServerSettings.autoCloseBill.
		server.state().getAsJsonObject("serverSettings").addProperty("autoCloseBill", true);
		try {
			loginDriver();
			clientInside(601);
			view(R.id.btnStartPause).performClick();
			idle(5);
			longClick(R.id.btnCalc);
			waitFor(() -> lastHistoryEntry().get("id").getAsInt() == 601);
			// Two more idle rounds after the entry appears make sure no second entry follows, so
			// the history stays at four.
			idle(2);
			assertEquals(4, server.state().getAsJsonObject("history").getAsJsonArray("101").size());
			assertEquals(Enums.OrderState.None, orderState());
		} finally {
			ServerSettings.autoCloseBill = false;
		}
	}
}
