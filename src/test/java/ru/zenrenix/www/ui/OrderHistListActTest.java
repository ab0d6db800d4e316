/*
 * Walks the order history. It checks today's list with its count and sum, steps back a day and
 * forward again, then opens an order whose previous and next buttons move between the day's
 * orders. The next button does not replace the screen: it starts an intent carrying the target
 * index, which the test delivers back to the same activity as a new intent.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The orders of a day, the days before and after, and an order with its neighbours. */
public class OrderHistListActTest extends OrderDriverTest {

	@Test
	public void showsTheDaysOrdersAndStepsThroughDaysAndOrders() {
		loginDriver();
		Orders.sendOrdersHistoryReqToday(main);
		waitFor(() -> Orders.getOrdersHistoryList() != null);
		idle(1);
		OrderHistListAct list = follow(OrderHistListAct.class);
		assertEquals("2", text(list, R.id.tv_count));
		assertEquals("430.00", text(list, R.id.tv_sum));

		// The previous day holds one order of 900.00; stepping forward must bring back today's
		// two.
		list.findViewById(R.id.prevBtn).performClick();
		waitFor(() -> "1".equals(text(list, R.id.tv_count)));
		assertEquals("900.00", text(list, R.id.tv_sum));
		list.findViewById(R.id.nextBtn).performClick();
		waitFor(() -> "2".equals(text(list, R.id.tv_count)));

		ListView rows = (ListView) list.findViewById(R.id.linearLayout);
		rows.performItemClick(row(rows, 0), 0, 0);
		OrderHistAct order = follow(OrderHistAct.class);
		assertTrue(screenText(order).contains("ул. Ленина, 1"));
		// The first row has no previous order, so its back button is disabled.
		assertFalse(order.findViewById(R.id.btn_prev_order).isEnabled());

		order.findViewById(R.id.btn_next_order).performClick();
		// Index 1 is the second of today's two orders. Delivered to the open activity, the intent
		// must reload it in place rather than finish it, and as the last order its next button is
		// disabled.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("index", -1));
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(order, next);
		assertFalse(order.isFinishing());
		assertTrue(screenText(order).contains("Рынок"));
		assertFalse(order.findViewById(R.id.btn_next_order).isEnabled());
	}
}
