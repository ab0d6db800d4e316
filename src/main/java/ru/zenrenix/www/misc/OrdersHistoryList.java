/*
 * Holds one day of finished orders keyed by dayTime and lets the screen step to the neighbouring
 * days. It sorts the orders by finish time and gives the day's date, order count and total amount
 * as text.
 */
package ru.zenrenix.www.misc;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.utils.Utils;

/** The finished orders of one day; dayTime is the day's start in unix seconds. */
public class OrdersHistoryList extends OrderList {
	/**
	 * 86400 seconds; the day steps add or subtract this, e.g. a dayTime of 1000000 gives 1086400
	 * for the next day and 913600 for the day before.
	 */
	private static final int DAY_SEC = 24 * 60 * 60;

	public int dayTime;

	public OrdersHistoryList() {
		super(0);
	}

	public int getNextDayTime() {
		return dayTime + DAY_SEC;
	}

	public int getPrevDayTime() {
		return dayTime - DAY_SEC;
	}

	public void sortByFinishTime(final boolean ascending) {
		Collections.sort(getList(), new Comparator<OrderListItem>() {
			@Override
			public int compare(OrderListItem a, OrderListItem b) {
				// Long.compare yields -1, 0 or 1, and negating it reverses the order for a
				// descending sort.
				int result = Long.compare(a.finishTime, b.finishTime);
				return ascending ? result : -result;
			}
		});
	}

	public String getTimeOnString(Context context) {
		// dayTime is in seconds; the 1000L widens it to long before multiplying, so the
		// milliseconds don't overflow an int.
		return android.text.format.DateFormat.getDateFormat(context).format(new Date(dayTime * 1000L));
	}

	public CharSequence getOrderCount(Context context) {
		return String.valueOf(size());
	}

	public CharSequence getSum(Context context) {
		float sum = 0;
		for (OrderListItem item : getList())
			sum += item.amount;
		return Utils.amnt2Str(sum);
	}
}
