/*
 * Starts payments and reports how they ended. A card-reader payment saves its description and sum
 * in the preferences under CARD_READER_PAYMENT before the reader app opens, and
 * responseCardReaderApp reads that value and clears it when this app is launched again, so each
 * payment is reported once. A top-up from a saved card goes through PayGateAPI instead, and its
 * result is shown from the gateway's answer.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.Locale;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * Payments: an order or a balance top-up charged through a card-reader app, or a top-up from a
 * saved bank card at the pay gateway.
 * A card-reader app (LifePay, 2can) is another app, opened with the address
 * "lifepay://pay" or "twocan://pay" and the parameters amount, description, phone (the client's,
 * for the receipt) and returnPackage. When done it starts this app's launcher again with its
 * answer in the extra EXTRA_CARD_READER_PAID (true: the card is charged). The payment it was
 * given waits in the preferences until then, since this app may have been closed meanwhile.
 */
public class PaymentInfoStorage {
	public static final String EXTRA_CARD_READER_PAID = "cardReaderPaid";
	/**
	 * The preference key for the pending payment's text, "description, sum"; it holds an empty
	 * string when nothing is pending.
	 */
	private static final String CARD_READER_PAYMENT = "cardReaderPayment";

	/** Charges the order's sum through the card-reader app. */
	public static void orderPayByBankCard(Activity activity, int orderId, float sum, String phone) {
		// LifePay when its option is on; otherwise TwoCan, even when the 2can option is off too.
		Enums.MPosReaderEnum reader = Preferences.useLifePayReader() ? Enums.MPosReaderEnum.LifePay : Enums.MPosReaderEnum.TwoCan;
		startCardReader(activity, reader, activity.getString(R.string.s_order_pay_description, orderId), sum, phone);
	}

	/** Handles the answer of the card-reader app when the driver comes back from it: at the app's start. */
	public static void responseCardReaderApp(Context context) {
		// Uses the extras of the main activity's intent; with no main activity the answer is null
		// and the payment is reported as not done.
		responseCardReaderApp(context, Core.getMainActivity() != null ? Core.getMainActivity().getIntent().getExtras() : null);
	}

	/** The answer is the extras of the launcher intent that carries it. */
	public static void responseCardReaderApp(Context context, Bundle answer) {
		String payment = Preferences.getString(CARD_READER_PAYMENT, "");
		// Nothing pending means nothing is shown, so handling the same intent again stays silent.
		if (payment.isEmpty())
			return;
		// Cleared before the toast, so the result is reported only once.
		Preferences.setValue(CARD_READER_PAYMENT, "");
		// A missing answer or a missing extra counts as not paid.
		boolean paid = answer != null && answer.getBoolean(EXTRA_CARD_READER_PAID, false);
		Core.showToast(context.getString(paid ? R.string.s_card_pay_done : R.string.s_card_pay_not_done, payment));
	}

	public static void putBalanceCardReader(String description, float sum, Enums.MPosReaderEnum reader) {
		// No phone for a top-up; the main activity serves as the context.
		startCardReader(Core.getMainActivity(), reader, description, sum, null);
	}

	/** The gateway charges the saved card; it answers {"paid": true or false}. */
	public static void putBalanceOnline(final Activity activity, final String description, final float sum, BankCard bankCard) {
		JsonObject params = new JsonObject();
		// The gateway identifies the saved card by its number.
		params.addProperty("cardNumber", bankCard.cardNumber);
		params.addProperty("sum", sum);
		params.addProperty("description", description);
		PayGateAPI.request("pay", params, new PayGateAPI.IAnswerListener() {
			@Override
			public void onAnswer(JsonObject answer) {
				// Called only for an answer without an "error" key; the message repeats the
				// description and the sum.
				Core.showMessage(activity.getString(answer.get("paid").getAsBoolean() ? R.string.s_card_pay_done : R.string.s_card_pay_not_done,
						description + ", " + Utils.amnt2Str(sum)));
			}
		});
	}

	private static void startCardReader(Context context, Enums.MPosReaderEnum reader, String description, float sum, String phone) {
		// The scheme is the reader's name in lower case, so LifePay becomes "lifepay" and TwoCan
		// becomes "twocan". The amount always has two decimals and a dot, so 150.5 becomes
		// "150.50".
		Uri.Builder uri = new Uri.Builder().scheme(reader.name().toLowerCase(Locale.US)).authority("pay")
				.appendQueryParameter("amount", String.format(Locale.US, "%.2f", sum))
				.appendQueryParameter("description", description)
				.appendQueryParameter("returnPackage", context.getPackageName());
		if (!TextUtils.isEmpty(phone))
			uri.appendQueryParameter("phone", phone);
		// Saved before the reader starts, so the answer can still be matched after this app was
		// closed.
		Preferences.setValue(CARD_READER_PAYMENT, description + ", " + Utils.amnt2Str(sum));
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
		} catch (ActivityNotFoundException e) {
			// Cleared when no app handles the address, so no stale payment is reported later.
			Preferences.setValue(CARD_READER_PAYMENT, "");
			Core.showToast(context.getString(R.string.err_card_reader_not_found, reader.toString()));
		}
	}
}
