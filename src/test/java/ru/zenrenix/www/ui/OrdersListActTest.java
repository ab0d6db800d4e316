/*
 * Checks the order lists opened by park id: -1 for orders without a park and -2 for prior ones. A
 * list must also follow the server when an order gets a crew. A second test turns on the
 * free-order reminder with a period of 1, waits for its message screen and follows its button to
 * the list of requested orders.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists of orders without a park, free prior and requested ones; the free-order reminder. */
public class OrdersListActTest extends OrderDriverTest {

	/**
	 * Opens the list for parkId and waits until its ListView holds exactly count rows, since the
	 * orders arrive after the screen opens.
	 */
	private OrdersListAct list(int parkId, int count) {
		Core.openOrdersListAct(parkId);
		OrdersListAct list = follow(OrdersListAct.class);
		waitFor(() -> ((ListView) list.findViewById(R.id.linearLayout)).getCount() == count);
		return list;
	}

	/**
	 * Reads the quick-action button of the row at position, built through the shared row helper.
	 */
	private static Button fastButton(OrdersListAct list, int position) {
		return (Button) row((ListView) list.findViewById(R.id.linearLayout), position).findViewById(R.id.btn_fast);
	}

	@Test
	public void listsFollowTheServersOrders() {
		loginDriver();
		OrdersListAct noPark = list(-1, 1);
		assertTrue(screenText(noPark).contains("ул. Заводская, 40"));
		// Giving order 504 a crew on the server removes it from the no-park list. idle(5) gives
		// the app time to pick up the change before the empty view shows.
		serverOrder(504).addProperty("crew", "205");
		idle(5);
		waitFor(() -> noPark.findViewById(R.id.tv_no_data).isShown());

		OrdersListAct prior = list(-2, 1);
		assertTrue(screenText(prior).contains("ул. Школьная, 8"));
		// A prior order's quick button carries the scheduled-time label instead of a plain take
		// action.
		assertEquals("Ко времени", fastButton(prior, 0).getText().toString());
	}

	@Test
	public void theReminderListsTheOrdersTheCrewCanTakeAndOpensThem() {
		JsonObject notify = server.state().getAsJsonObject("notifyFreeOrders");
		notify.addProperty("use", true);
		notify.addProperty("freeOrdersPeriod", 1);
		loginDriver();
		Intent[] message = new Intent[1];
		// Peeks at the next started activity rather than taking it, so follow can still open it.
		// The array lets the lambda hand the intent out.
		waitFor(() -> (message[0] = shadowOf(app).peekNextStartedActivity()) != null && message[0].getComponent().getClassName().equals(MessageAct.class.getName()));
		MessageAct reminder = follow(MessageAct.class);
		String text = text(reminder, R.id.tv_message_text);
		// Only parks with orders the crew can take are listed, with their count in brackets: two
		// at the station, none for the centre.
		assertTrue(text, text.contains("Вокзал (2)"));
		assertFalse(text, text.contains("Центр"));

		reminder.findViewById(R.id.btn_go).performClick();
		OrdersListAct requested = follow(OrdersListAct.class);
		// The reminder's button opens the requested orders, three of them.
		waitFor(() -> ((ListView) requested.findViewById(R.id.linearLayout)).getCount() == 3);
	}
}
