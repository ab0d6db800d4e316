/*
 * Tests topping up the balance and paying orders by card. Driver 102's balance row opens a list of
 * the two card readers and the saved card; a reader is started through a twocan: address. Its
 * answer comes back as the launcher intent with EXTRA_CARD_READER_PAID, either as a new launch or
 * as a new intent to the running main activity. The outcome is read from a toast or a MessageAct.
 */
package ru.zenrenix.www;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.MessageAct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PaymentInfoStorageTest extends PaymentsDriverTest {

	@Test
	public void topUpThroughACardReaderStartsItsAppAndItsAnswerIsReportedOnReturn() {
		openPaymentList();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter methods = list.getListView().getAdapter();
		// With both readers on and a saved card, the list reads LifePay, 2can, then the masked
		// card; item 1 is the 2can reader.
		assertEquals(3, methods.getCount());
		assertEquals("LifePay 2can **** **** **** 1111", methods.getItem(0) + " " + methods.getItem(1) + " " + methods.getItem(2));
		shadowOf(list).clickOnItem(1);
		enterSum("500");

		Intent reader = startedView();
		assertEquals("twocan", reader.getData().getScheme());
		// The sum goes out with two decimals, "500" becoming "500.00", and the description is
		// built from the crew number and the driver's name.
		assertEquals("500.00", reader.getData().getQueryParameter("amount"));
		assertEquals("Экипаж 102, водитель Петров Пётр", reader.getData().getQueryParameter("description"));

		// the reader app starts this app's launcher again with its answer, while the app runs
		Robolectric.buildActivity(MainAct.class, readerAnswer(true)).setup();
		assertEquals("Оплата проведена: Экипаж 102, водитель Петров Пётр, 500.00", toastText());
	}

	/**
	 * The launcher intent of this app, carrying the reader's paid flag, as the reader app sends it
	 * back.
	 */
	private Intent readerAnswer(boolean paid) {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra(PaymentInfoStorage.EXTRA_CARD_READER_PAID, paid);
	}

	@Test
	public void topUpOnlineWithASavedCardIsAskedForAndAnsweredNotPaid() {
		openPaymentList();
		// Item 2 is the saved card: it asks for confirmation and then pays online through the
		// gateway instead of starting a reader.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		enterSum("300");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Пополнить баланс с карты **** **** **** 1111 на сумму 300.00?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The not-paid answer arrives as a started MessageAct, so the test waits for any activity
		// start before following it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("Оплата не проведена: Экипаж 102, водитель Петров Пётр, 300.00", follow(MessageAct.class).getIntent().getStringExtra("text"));
	}

	@Test
	public void orderPaidByCardGoesToTheEnabledReaderWithTheClientsPhone() {
		Preferences.setValue(Preferences.USE_2CAN_READER, true);
		MainActivity main = loginWithPayGate("102", "5678");
		// With only the 2can reader on, an order's card payment starts the reader straight away
		// with the order number, sum and client's phone.
		PaymentInfoStorage.orderPayByBankCard(main, 501, 250f, "+79005556677");
		Uri reader = startedView().getData();
		// Decoded, so the expected address can be written with its Cyrillic text and plus sign as
		// they are.
		assertEquals("twocan://pay?amount=250.00&description=Заказ 501&returnPackage=ru.zenrenix.www&phone=+79005556677", Uri.decode(reader.toString()));
		// This time the answer reaches the running main activity through onNewIntent instead of a
		// new launch.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(Core.getMainActivity(), readerAnswer(false));
		assertEquals("Оплата не проведена: Заказ 501, 250.00", toastText());
	}

	/** Driver 102, with a saved card and both readers on, taps the balance row's button. */
	private MainActivity openPaymentList() {
		// Both readers on, so the payment list holds three methods.
		Preferences.setValue(Preferences.USE_LIFE_PAY_READER, true);
		Preferences.setValue(Preferences.USE_2CAN_READER, true);
		MainActivity main = loginWithPayGate("102", "5678");
		tapProfileRowButton(main, "Баланс");
		return main;
	}

	private void enterSum(String sum) {
		// idle(1) lets the sum dialog appear before it is read; its view is the sum field.
		idle(1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText(sum);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
	}

	private Intent startedView() {
		// Started activities before the first ACTION_VIEW are taken off the queue and dropped;
		// with none at all the test fails.
		for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
			if (Intent.ACTION_VIEW.equals(intent.getAction()))
				return intent;
		throw new AssertionError("no app started by an address");
	}
}
