/*
 * Tests how the driver takes orders: from park 1's list with the fast button or a minute template,
 * an order refused because another crew holds it, an offer confirmed or left to expire, an offer
 * shown as a window while the app is in the background, and a queued order. They also check long
 * countdown spans and the park list's loading dialog. Server-side effects are read back through
 * serverOrder, and client-side ones through Orders and orderState().
 */
package ru.zenrenix.www;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStreamWriter;
import java.io.Writer;

import ru.zenrenix.www.misc.Enums;
import standin.OrdersArea;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandInServer.str;

/** Taking orders: from a park's list, by minutes, refused, offered, queued. */
public class OrdersTest extends OrderDriverTest {

	/**
	 * Opens the park's list and waits until it shows exactly count orders; in park 1, row 0 is
	 * order 501 and row 1 is order 502.
	 */
	private ListView parkList(int parkId, int count) {
		main.orderList(parkId);
		waitFor(() -> view(R.id.lv_orders) != null && ((ListView) view(R.id.lv_orders)).getCount() == count);
		return (ListView) view(R.id.lv_orders);
	}

	@Test
	public void theFastButtonTakesAParkOrderAtPlace() {
		loginDriver();
		Button fast = (Button) row(parkList(1, 2), 0).findViewById(R.id.btn_fast);
		assertEquals("Я на месте", fast.getText().toString());
		fast.performClick();
		waitFor(() -> orderState() == Enums.OrderState.AtPlace);
		assertEquals(501, Orders.getCurrentOrder().id);
		// The server's record changes after the app's state does, so it is waited for rather than
		// read at once.
		waitFor(() -> "AtPlace".equals(str(serverOrder(501), "gprsState")));
		assertEquals("101", str(serverOrder(501), "crew"));
	}

	@Test
	public void minutesFromThePopupTakeTheOrderWithACountdownToTheSource() {
		loginDriver();
		// A row click, unlike its fast button, opens the order's popup, where the minutes button
		// appears.
		row(parkList(1, 2), 1).performClick();
		waitFor(() -> view(R.id.btn_minutes) != null && view(R.id.btn_minutes).isShown());
		click(R.id.btn_minutes);
		Button tenMinutes = (Button) view(R.id.minute_panel).findViewWithTag("min1");
		assertEquals("10", tenMinutes.getText().toString());
		// six templates: the second row holds the last two
		Button fortyMinutes = (Button) view(R.id.minute_panel).findViewWithTag("min5");
		assertEquals("40", fortyMinutes.getText().toString());
		assertTrue(fortyMinutes.isShown());
		assertFalse(view(R.id.minute_panel).findViewWithTag("min6").isShown());
		tenMinutes.performClick();
		waitFor(() -> orderState() == Enums.OrderState.Accepted);
		assertEquals(502, Orders.getCurrentOrder().id);
		idle(1);
		// Ten minutes less about one idled second reads 0:09:5x; the prefix leaves room for the
		// exact second.
		assertTrue(text(main, R.id.tv_timer), text(main, R.id.tv_timer).startsWith("0:09:5"));
	}

	@Test
	public void anOrderAnotherCrewGotFirstIsRefused() {
		loginDriver();
		ListView list = parkList(1, 2);
		serverOrder(501).addProperty("crew", "205");
		row(list, 0).findViewById(R.id.btn_fast).performClick();
		waitFor(() -> "Вы не успели: заказ взял другой водитель".equals(toastText()));
		assertNull(Orders.getCurrentOrder());
		assertEquals(Enums.OrderState.None, orderState());
	}

	@Test
	public void anOfferedOrderIsConfirmedInTime() {
		loginDriver();
		confirmOffer(601);
		assertEquals(601, Orders.getCurrentOrder().id);
		assertEquals("101", str(serverOrder(601), "crew"));
	}

	@Test
	public void anOfferedOrderDropsWhenItsCountdownEnds() {
		loginDriver();
		OrdersArea.offer(server, "101", 601, 20);
		waitFor(() -> orderState() == Enums.OrderState.NewOrder);
		// 20 seconds offered: after 16 idled seconds the order is still current; after 2 more, 18
		// in all, it is gone.
		idle(16);
		assertEquals(601, Orders.getCurrentOrder().id);
		idle(2);
		assertNull(Orders.getCurrentOrder());
		assertEquals(Enums.OrderState.None, orderState());
	}

	@Test
	public void anOrderOfferedInTheBackgroundIsAWindowThatClosesWhenTheDriverIsBack() {
		loginDriver();
		// Offered while the app is in the background, the order appears as an overlay titled
		// "Новый заказ", which must close once the app is back in front.
		leaveTheApp();
		OrdersArea.offer(server, "101", 601, 30);
		waitFor(() -> overlay("Новый заказ") != null);
		returnToTheApp();
		assertNull(overlay("Новый заказ"));
	}

	@Test
	public void aQueuedOrderIsConfirmedAndThenTaken() {
		loginDriver();
		OrdersArea.queue(server, "101", 602);
		waitFor(() -> view(R.id.btn_fast) != null && view(R.id.btn_fast).isShown());
		// A queued order first asks for confirmation, then the same button takes it; taking it
		// empties the queue.
		assertEquals("Подтвердить", text(main, R.id.btn_fast));
		click(R.id.btn_fast);
		waitFor(() -> Orders.getQueueOrderList().getByID(602).isConfirmed() && "Взять".equals(text(main, R.id.btn_fast)));
		click(R.id.btn_fast);
		waitFor(() -> orderState() == Enums.OrderState.Accepted);
		assertEquals(602, Orders.getCurrentOrder().id);
		assertTrue(Orders.getQueueOrderList().isEmpty());
	}

	@Test
	public void countdownsAndTheRefusalPermissionHoldOverAMonth() throws Exception {
		// the last accept a month before the app's clock, which starts near 0 here
		long month = 30L * 24 * 60 * 60 * 1000;
		try (Writer times = new OutputStreamWriter(app.openFileOutput("orderTimes.xml", 0))) {
			times.write("<orderTimes><acceptTime id=\"0\" v=\"0\" v2=\"" + -month + "\" /></orderTimes>");
		}
		// A 60-second refusal window after confirming; it is reset in finally because the static
		// outlives the test.
		ServerSettings.allowOrderRefuseAfterConfirmSec = 60;
		try {
			loginDriver();
			OrderListItem prior = new OrderListItem();
			prior.isPrior = true;
			// A prior order due a month after server time should count down about 2,592,000 s,
			// within 2 s. With the last accept a month back, the 60-second refusal window is long
			// over.
			prior.preTimeMsec = Core.getServerCurrentTimeMillis() + month;
			assertEquals(month / 1000, Orders.calcAcceptTimer(prior), 2);
			assertFalse(Orders.getEnableRefuseAfterConfirm(prior));
		} finally {
			ServerSettings.allowOrderRefuseAfterConfirmSec = 0;
		}
	}

	@Test
	public void aParksListShowsItsLoadingDialogUntilTheOrdersArrive() {
		// A silent handler holds back the park's orders while keeping the real one; it is put back
		// at the end, and the list then fills and the loading dialog closes.
		StandInServer.Handler answer = server.on("parkingOrdersReq", (session, r) -> { });
		loginDriver();
		main.orderList(1);
		idle(1);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		server.on("parkingOrdersReq", answer);
		waitFor(() -> ((ListView) view(R.id.lv_orders)).getCount() == 2);
		assertFalse(loading.isShowing());
	}
}
