/*
 * Closes order 604 with the client inside at a sum of 250, then rates it. The rating screen shows
 * the order's address, sends the stars and comment to the server and closes, and afterwards the
 * last order can no longer be rated.
 */
package ru.zenrenix.www.ui;

import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The driver rates the order just closed, once. */
public class OrderRatingActivityTest extends OrderDriverTest {

	@Test
	public void theLastOrderIsRatedOnce() {
		loginDriver();
		clientInside(604);
		((EditText) view(R.id.textSumEdit)).setText("250");
		// The sum is typed before the long click on calcBtn. Only after goodTermBtn does the last
		// order become rateable.
		longClick(R.id.calcBtn);
		click(R.id.goodTermBtn);
		assertTrue(Orders.isCanSetRatingForLastOrder());

		Orders.showSetRatingActivity(main);
		OrderRatingActivity rating = follow(OrderRatingActivity.class);
		assertTrue(screenText(rating).contains("ул. Мира, 9"));
		((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
		((EditText) rating.findViewById(R.id.et_reward)).setText("Вежливый клиент");
		rating.findViewById(R.id.btn_send).performClick();
		// The rated order is the fourth entry of driver 101's history on the server. waitFor polls
		// until the rating field appears there, since the send completes later.
		JsonObject order = server.state().getAsJsonObject("history").getAsJsonArray("101").get(3).getAsJsonObject();
		waitFor(() -> order.has("rating"));
		assertEquals(4, order.get("rating").getAsInt());
		assertEquals("Вежливый клиент", order.get("reward").getAsString());
		assertTrue(rating.isFinishing());
		assertFalse(Orders.isCanSetRatingForLastOrder());
	}
}
