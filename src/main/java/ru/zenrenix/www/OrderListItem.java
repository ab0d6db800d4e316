/*
 * Adds to Order the driver's answer state, the market city and the history sums, and builds the
 * texts of an order card: the next-step caption, the partner's terms, the change notice and the
 * history row. Equality and hash use only the id, so rebuilt lists from OrderList can be compared
 * with the items already held.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

/**
 * An order of a park, queue, prior or history list, and the current order. Two items are equal
 * when their ids are, since lists are rebuilt from each server answer.
 */
public class OrderListItem extends Order {
	public long preTimeMsec;
	public boolean needStartWaiting;
	/** The city of a market order; kept by Orders while the same order is updated. */
	public String marketCity;
	/**
	 * None means the driver has not answered; OrderList counts such items as unconfirmed.
	 */
	public Enums.GPRSOrderStateEnum gprsState = Enums.GPRSOrderStateEnum.None;
	public long gprsStateTime;
	public boolean driverSentOrderAcceptRequest;
	/** Minutes the crew needs to reach the source. */
	public int avgTimeOfSourceForButton;
	public String orderParamName = "";
	public String counterName = "";

	// history
	/** 3 = discontinued. */
	public int systemState;
	public String counterTariff = "";
	public boolean useBalanceChange;
	public float bankCardSum;
	public float balanceChangeSum;

	public boolean isMarket() {
		// Any non-null city, an empty one included, makes the order a market order.
		return marketCity != null;
	}

	public boolean isConfirmed() {
		return gprsState == Enums.GPRSOrderStateEnum.Confirmed;
	}

	/** The market's fixed sum when it has one, else the order's. */
	public float getAmount() {
		// For example, a fixed sum of 300 with an amount of 250 gives 300; a fixed sum of 0 gives
		// 250.
		return marketFixedSum > 0 ? marketFixedSum : amount;
	}

	public String getStopString() {
		// One stop per line; no stops give an empty string.
		return TextUtils.join("\n", stops);
	}

	/** A string resource for the next step of a combined order's part, 0 when there is none. */
	public int getTextForNextButton() {
		return getTextForNextButton(gprsState);
	}

	public static int getTextForNextButton(Enums.GPRSOrderStateEnum state) {
		switch (state) {
			case None:
			case Accepted:
				return R.string.s_im_here;
			case AtPlace:
				return R.string.btn_client_inside;
			case CancelledDrv:
				return 0;
			default:
				return R.string.btn_finish_order;
		}
	}

	/** The partner service's terms: tariff, fixed sum and the service. */
	public Spannable getOECTariffText(Context context) {
		TwoTypesText text = new TwoTypesText(context);
		// Stays true only if none of the three sections is added; then the not-found text is shown
		// alone.
		boolean isEmpty = true;
		if (!Utils.isEmpty(getTariffName())) {
			// Each section is a caption in the first style followed by its value in the second
			// style.
			text.addFirst(context.getString(R.string.order_str_tariff) + ":\n");
			text.addSecond(getTariffName() + "\n");
			isEmpty = false;
		}
		if (marketFixedSum > 0) {
			text.addFirst(context.getString(R.string.s_stat_text_summ) + ":\n");
			text.addSecond(Utils.amnt2Str(marketFixedSum) + "\n");
			isEmpty = false;
		}
		if (!Utils.isEmpty(creatorTaxiName)) {
			text.addFirst(context.getString(R.string.order_str_service_creator) + ":\n");
			// The last section, so it ends without a newline.
			text.addSecond(creatorTaxiName);
			isEmpty = false;
		}
		if (isEmpty)
			text.addSecond(context.getString(R.string.order_str_info_not_found));
		return text.getSpannable();
	}

	/** One line per field that newItem changes; empty when nothing the driver sees has changed. */
	public StringBuilder getChangeText(Context context, OrderListItem newItem) {
		StringBuilder text = new StringBuilder();
		// Fields are checked in a fixed order, and each differing field adds a line with its new
		// value. For example, a destination changing from "A" to "B" adds only the destination
		// caption, ": B" and a newline.
		appendChange(text, context, R.string.order_str_feed, sourceAddress, newItem.sourceAddress);
		appendChange(text, context, R.string.order_str_stops, getStopString(), newItem.getStopString());
		appendChange(text, context, R.string.order_str_destination, destAddress, newItem.destAddress);
		// Compared as formatted day, month, hours and minutes, so a change of seconds or of the
		// year does not show.
		appendChange(text, context, R.string.order_str_source_time, getSourceTimeStr(), newItem.getSourceTimeStr());
		appendChange(text, context, R.string.order_str_tariff, getTariffName(), newItem.getTariffName());
		// Compared as formatted sums through getAmount, so a market fixed sum takes the place of
		// the amount on both sides.
		appendChange(text, context, R.string.s_stat_text_summ, Utils.amnt2Str(getAmount()), Utils.amnt2Str(newItem.getAmount()));
		appendChange(text, context, R.string.order_str_comment, comments, newItem.comments);
		appendChange(text, context, R.string.order_str_passenger, passenger, newItem.passenger);
		appendChange(text, context, R.string.order_str_phone, clientPhone, newItem.clientPhone);
		return text;
	}

	private static void appendChange(StringBuilder text, Context context, int captionId, String was, String now) {
		// TextUtils.equals counts two nulls as equal; a new value of null is printed as an empty
		// string.
		if (!TextUtils.equals(was, now))
			text.append(context.getString(captionId)).append(": ").append(now == null ? "" : now).append("\n");
	}

	public String getFinishTimeStr() {
		return formatTime(finishTime, "dd.MM.yyyy HH:mm");
	}

	/** A history row: finish time and source, then the destination. */
	public CharSequence getRowInfoForHist() {
		// Only the time of day; getFinishTimeStr gives the full date.
		String row = formatTime(finishTime, "HH:mm") + " " + sourceAddress;
		if (!Utils.isEmpty(destAddress))
			row += "\n" + destAddress;
		return row;
	}

	public String getBalanceChangeSumStr() {
		// Only a positive sum gets an added plus; zero and negative sums are left to amnt2Str.
		return (balanceChangeSum > 0 ? "+" : "") + Utils.amnt2Str(balanceChangeSum);
	}

	@Override
	public boolean equals(Object o) {
		// Any other fields are ignored, so an updated copy of an order equals the old one.
		return this == o || o instanceof OrderListItem && ((OrderListItem) o).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares ids alone.
		return id;
	}
}
