/*
 * Checks the screen where the fare for order 604 is typed by hand, reached through clientInside. A
 * sum under the order's minimum is refused with a toast and leaves the order Inside; a larger sum
 * is billed, added to the server's history and closes the order. Other tests check the bonus
 * split, the Zello and tariff-buttons buttons, and that a typed sum survives a visit to the order
 * card.
 */
package ru.zenrenix.www.ui.fragments;

import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;

import ru.zenrenix.www.OrderDriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.ZelloAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fare typed by hand: refused below the order's minimum, else billed and closed. */
public class HandSumFragmentTest extends OrderDriverTest {

	@Test
	public void theTypedSumIsBilledWhenItReachesTheMinimum() {
		loginDriver();
		clientInside(604);
		EditText sum = (EditText) view(R.id.textSumEdit);
		sum.setText("150");
		// The cash field echoes the typed sum with two decimals before any calculation is asked
		// for.
		assertEquals("150.00", text(main, R.id.cashAmntText));
		longClick(R.id.calcBtn);
		// 150 is refused, so the order stays Inside and nothing is sent.
		assertEquals("Сумма меньше минимальной для этого заказа", toastText());
		assertEquals(Enums.OrderState.Inside, orderState());

		sum.setText("250");
		longClick(R.id.calcBtn);
		assertEquals("250.00", text(main, R.id.totalAmntText));
		click(R.id.goodTermBtn);
		// Waiting for a size of 4 and then reading index 3 means the new bill is the last entry of
		// crew 101's history.
		waitFor(() -> server.state().getAsJsonObject("history").getAsJsonArray("101").size() == 4);
		assertEquals(250.0, server.state().getAsJsonObject("history").getAsJsonArray("101").get(3).getAsJsonObject().get("amount").getAsDouble(), 0.001);
		assertEquals(Enums.OrderState.None, orderState());
	}

	@Test
	public void theBonusPartOfTheServersOrderIsShownWhileTheSumIsTyped() {
		JsonObject order = server.find("dispatchOrders", "id", "604");
		order.addProperty("useBonus", true);
		order.addProperty("bonusSum", 50);
		loginDriver();
		clientInside(604);
		((EditText) view(R.id.textSumEdit)).setText("320");
		assertTrue(view(R.id.bonusRow).isShown());
		// With a bonus of 50 on the server's order, a typed 320 splits into 50.00 bonus and 320 −
		// 50 = 270.00 cash.
		assertEquals("50.00 270.00", text(main, R.id.bonusAmntText) + " " + text(main, R.id.cashAmntText));
	}

	@Test
	public void theZelloButtonOpensTheZelloStatus() {
		Preferences.setValue(Preferences.USE_ZELLO, true);
		loginDriver();
		clientInside(604);
		click(R.id.btn_zello);
		assertEquals("Не заданы сеть, имя или пароль Zello", text(follow(ZelloAct.class), R.id.message_status));
	}

	@Test
	public void aSumWithHundredthsIsKeptWhenTheDriverComesBackFromTheOrderCard() {
		loginDriver();
		clientInside(604);
		((EditText) view(R.id.textSumEdit)).setText("250.05");
		click(R.id.btn_order_info);
		// Back goes straight to the activity's onKeyDown, and idle gives the hand-sum screen time
		// to come back before its fields are read.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1);
		assertEquals("250.05", text(main, R.id.textSumEdit));
		assertEquals("250.05", text(main, R.id.cashAmntText));
	}

	@Test
	public void theTariffButtonsButtonOpensTheirList() {
		// Tariff 4 gets a deep copy of tariff 1's buttons, so the two tariffs don't share one JSON
		// array.
		server.find("tariffs", "id", "4").add("buttons", server.find("tariffs", "id", "1").get("buttons").deepCopy());
		loginDriver();
		clientInside(604);
		click(R.id.btn_more);
		assertTrue(screenText(follow(ListAct.class)).contains("Багаж +50.00"));
	}
}
