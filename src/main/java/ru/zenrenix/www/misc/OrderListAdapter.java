/*
 * Shows the orders of one park or special list as rows and sends a row tap to the order card. The
 * adapter keeps no copy of the orders: getCount and getItem read
 * Orders.getParkingOrderList(parkId) on every call, so the rows follow that list whenever the view
 * redraws. getView binds the text, the fast-take button and the tap handlers. getViewType tells
 * the card which kind of list the row came from.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Rows of one park's order list (or of a special list: -1 without park, -2 free prior, -3 my
 * prior, -4 queue, -5 requested). A row opens the order card; on a park's row the fast button
 * takes the order at once.
 */
public class OrderListAdapter extends BaseAdapter {
	private final int parkId;
	private final Activity activity;

	public OrderListAdapter(int parkId, Activity activity) {
		this.parkId = parkId;
		this.activity = activity;
	}

	public int getParkId() {
		return parkId;
	}

	@Override
	public int getCount() {
		// Read anew on each call, so a changed list shows after the next data-set change.
		return Orders.getParkingOrderList(parkId).size();
	}

	@Override
	public OrderListItem getItem(int position) {
		return Orders.getParkingOrderList(parkId).getByIndex(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only when there is none is a new row inflated.
		View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.row_order, parent, false);
		final OrderListItem item = getItem(position);
		// With no item at this position, the row is returned without being bound.
		if (item == null) {
			return view;
		}

		// Even rows get the plain selector and odd rows the gray one, so neighbouring rows
		// alternate.
		view.setBackgroundResource(position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);
		((TextView) view.findViewById(R.id.tv_text)).setText(
				Orders.getText(item, activity, Enums.OrderState.None, false, true));

		// The own prior orders and the queue are taken from the card.
		Button btnFast = (Button) view.findViewById(R.id.btn_fast);
		btnFast.setVisibility(parkId == -3 || parkId == -4 ? View.GONE : View.VISIBLE);
		btnFast.setText(Orders.getFastGetOrderButtonText(activity, item));
		// The item is captured when the row is bound, so a tap takes the order this row showed.
		btnFast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Orders.onClickFastGetOrderButton(activity, item);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card gets the row's position, not the order itself, together with the list
				// kind and the park id.
				Orders.showOrderViewAct(activity, position, getViewType(), parkId);
				// The card is shown in the main screen, under a list screen of its own.
				if (!(activity instanceof MainActivity)) {
					activity.finish();
				}
			}
		});
		return view;
	}

	private Enums.OrderViewActEnum getViewType() {
		// Only -3, -4 and -5 have card kinds of their own; -1, -2 and real parks open as a park
		// order.
		switch (parkId) {
			case -3:
				return Enums.OrderViewActEnum.MyPreOrder;
			case -4:
				return Enums.OrderViewActEnum.InQueueOrder;
			case -5:
				return Enums.OrderViewActEnum.RequestOrder;
			default:
				return Enums.OrderViewActEnum.ParkOrder;
		}
	}
}
