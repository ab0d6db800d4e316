/*
 * Tests the card of order 601 after crew 101 confirms the offer: its texts, the call and route
 * intents, refusal with a reason and comment, and how the dispatcher's changes on the server reach
 * the card. startedFor drains Robolectric's queue of started activities and keeps the last one for
 * a scheme, so each call sees only what started since the previous drain. The last two tests raise
 * the alarm from the queue tab with the alarm timer off and check where back leads. The timer is
 * turned back on in a finally block.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MessageAct;
import standin.OrdersArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card of the current order: its text, call and route, refusal, the dispatcher's change. */
public class OrderFragmentTest extends OrderDriverTest {

	/** The last screen the app started for that URI scheme. */
	private Intent startedFor(String scheme) {
		Intent found = null;
		// Draining consumes the intents, so a later call will not see them again; null comes back
		// when none had that scheme.
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
			if (intent.getData() != null && scheme.equals(intent.getData().getScheme()))
				found = intent;
		return found;
	}

	@Test
	public void theCardShowsTheOrderAndCallsOrRoutesToTheClient() {
		loginDriver();
		confirmOffer(601);
		String texts = screenText(main);
		for (String text : new String[]{"ул. Гагарина, 7", "ул. Мира, 40", "Мария", "Город", "300.00", "Позвонить за 5 минут", "+79992223344"})
			assertTrue(texts, texts.contains(text));
		// The client's rating is shown as an indicator, not something the driver can set.
		assertTrue(((RatingBar) view(R.id.rating_bar)).isIndicator());

		view(R.id.makeCallButton).performClick();
		// The call button starts a tel: URI with the number shown on the card.
		assertEquals("tel:+79992223344", startedFor("tel").getDataString());
		view(R.id.routeButton).performClick();
		// Coordinates are written with six decimals, 55.75 as 55.750000, and the point's label
		// follows in parentheses.
		assertTrue(startedFor("geo").getDataString().startsWith("geo:55.750000,37.600000?q=55.750000,37.600000("));
	}

	@Test
	public void refusingAsksForTheReasonAndItsComment() {
		loginDriver();
		confirmOffer(601);
		click(R.id.btn_refuse);
		AlertDialog reasons = dialog();
		// The second reason, at index 1, must reach the server as reasonId 2.
		pick(reasons, 1);
		press(reasons, AlertDialog.BUTTON_POSITIVE);
		AlertDialog comment = dialog();
		((EditText) comment.getWindow().getDecorView().findFocus()).setText("Пробка");
		press(comment, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> orderState() == Enums.OrderState.None);
		assertNull(Orders.getCurrentOrder());
		JsonObject refusal = serverOrder(601).getAsJsonArray("refusals").get(0).getAsJsonObject();
		assertEquals(2, refusal.get("reasonId").getAsInt());
		assertEquals("Пробка", refusal.get("comment").getAsString());
		// After the refusal the server's order has no crew and the app no current order.
		assertFalse(serverOrder(601).has("crew"));
	}

	@Test
	public void theDispatchersChangeIsShownAndTakingTheOrderAwayClosesIt() {
		loginDriver();
		confirmOffer(601);
		OrdersArea.change(server, 601, "destAddress", new JsonPrimitive("ул. Новая, 1"));
		waitFor(() -> "ул. Новая, 1".equals(Orders.getCurrentOrder().destAddress));
		// idle lets the message screen start before follow reads it.
		idle(1);
		assertTrue(text(follow(MessageAct.class), R.id.tv_message_text).contains("Куда: ул. Новая, 1"));
		// The route is deep-copied, so the new point goes to the server through OrdersArea.change
		// rather than by editing the server's array directly.
		JsonArray route = serverOrder(601).getAsJsonArray("route").deepCopy();
		route.get(0).getAsJsonObject().addProperty("lat", 55.8);
		OrdersArea.change(server, 601, "route", route);
		// Moving the first point's lat to 55.8 must show up as a newly started geo intent
		// beginning geo:55.800000,37.600000.
		waitFor(() -> {
			Intent navigator = startedFor("geo");
			return navigator != null && navigator.getDataString().startsWith("geo:55.800000,37.600000");
		});

		OrdersArea.takeAway(server, 601);
		waitFor(() -> orderState() == Enums.OrderState.None);
		// Two idle rounds give the screen about being taken off the order time to open before
		// follow reads it.
		idle(2);
		assertNull(Orders.getCurrentOrder());
		assertEquals("Диспетчер снял вас с заказа", text(follow(MessageAct.class), R.id.tv_message_text));
	}

	private BottomNavigationView orderTabs() {
		return (BottomNavigationView) view(R.id.home_navigator);
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1);
	}

	/** The driver shows the queue, then raises the alarm, which goes out at once. */
	private void alarmFromTheQueue() {
		// With the timer off, the alarm tab acts at once; the tests that call this reset the flag
		// in finally.
		ServerSettings.useWaitAlarmTimer = false;
		loginDriver();
		confirmOffer(601);
		orderTabs().setSelectedItemId(R.id.navigation_queue);
		idle(1);
		orderTabs().setSelectedItemId(R.id.navigation_alarm);
	}

	@Test
	public void backAfterTheAlarmTabReturnsToTheTabBeforeIt() {
		try {
			alarmFromTheQueue();
			back();
			// Back from the alarm goes to the queue, the tab before it, not to the order's first
			// tab.
			assertEquals(R.id.navigation_queue, orderTabs().getSelectedItemId());
		} finally {
			ServerSettings.useWaitAlarmTimer = true;
		}
	}

	@Test
	public void backFromTheQueueKeptOverAVisitHomeReturnsToTheOrder() {
		try {
			alarmFromTheQueue();
			BottomNavigationView mainTabs = (BottomNavigationView) view(R.id.navigation);
			mainTabs.setSelectedItemId(R.id.navigation_home);
			idle(1);
			mainTabs.setSelectedItemId(R.id.navigation_order);
			idle(1);
			// A visit to Home and back keeps the queue tab; back from there then returns to the
			// order, whose address is on screen.
			assertEquals(R.id.navigation_queue, orderTabs().getSelectedItemId());
			back();
			assertEquals(R.id.navigation_order, mainTabs.getSelectedItemId());
			assertTrue(screenText(main).contains("ул. Гагарина, 7"));
		} finally {
			ServerSettings.useWaitAlarmTimer = true;
		}
	}
}
