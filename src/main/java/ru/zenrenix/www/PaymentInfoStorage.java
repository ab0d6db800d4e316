package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.misc.Enums;

/**
 * Payments: an order or a balance top-up charged through a card-reader app, or a top-up from a
 * saved bank card.
 */
public class PaymentInfoStorage {

	/** Charges the order's sum through the card-reader app. */
	public static void orderPayByBankCard(Activity activity, int orderId, float sum, String phone) {
		throw new UnsupportedOperationException("gap");
	}

	/** Handles the answer of the card-reader app when the driver comes back from it. */
	public static void responseCardReaderApp(Context context) {
		throw new UnsupportedOperationException("gap");
	}

	public static void putBalanceCardReader(String description, float sum, Enums.MPosReaderEnum reader) {
		throw new UnsupportedOperationException("gap");
	}

	public static void putBalanceOnline(Activity activity, String description, float sum, BankCard bankCard) {
		throw new UnsupportedOperationException("gap");
	}
}
