/*
 * Opens the priority screen from the profile tab and checks the four values shown. It then buys
 * extra priority from the offered list and checks that the total and dynamic part rise and that
 * the server debits the account.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.MenuTest;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PriorityActTest extends MenuTest {

	@Test
	public void priorityShowsTheValuesAndAConfirmedPurchaseChangesThem() {
		MainActivity main = login("101", "1234");
		openProfileTab(main);
		tap(main, "Приоритет");
		PriorityAct priority = follow(PriorityAct.class);
		// Read as total, static, dynamic and rating: 15 = 10 + 0 + 5.
		assertEquals("15 10 0 5", text(priority, R.id.commonPriority) + " " + text(priority, R.id.staticValue) + " "
				+ text(priority, R.id.dynamicValue) + " " + text(priority, R.id.ratingValue));

		priority.findViewById(R.id.btn_up_priority).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(choice).getTitle().toString().endsWith("Ваш баланс: 1500.00"));
		// Item 1 is the second offer, +10 for a day. After confirmation the total goes from 15 to
		// 25, dynamic from 0 to 10, and the balance from 1500.00 to 1320, so this offer costs 180.
		shadowOf(choice).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Купить приоритет «+10 на сутки»?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(priority, R.id.commonPriority).equals("25"));
		assertEquals("10", text(priority, R.id.dynamicValue));
		assertEquals(1320.0, server.find("accounts", "login", "101").get("balance").getAsDouble(), 0);
	}
}
