/*
 * Shows one order's combined parts as two switchable lists on a single ListView: the parts from
 * order.combinedOrders, and the visible route points from order.route. The last chosen tab is kept
 * in Preferences. update() resolves the order from index, viewType and parkId, then reloads both
 * adapters and redraws them. The fragment registers with Core for combined-list updates only while
 * resumed. Part and route buttons act only when isWork() holds, and index, view type and park id
 * survive recreation through the saved-state bundle.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.EclipsingTextView;
import ru.zenrenix.www.view.SimpleButton;

public class CombinedOrdersFragment extends CommonFragment implements UpdateListener
{
	private CombinedOrdersAdapter listAdapter;
	private RouteAdapter routeAdapter;
	/**
	 * Stays null until update() resolves it. Both inner adapters read this field directly when
	 * they reload.
	 */
	private Order order = null;

	/**
	 * index, viewType and parkId together select the order in updateOrder(). A parkId of 0 means
	 * the order is looked up by view type instead of by park.
	 */
	private int index;
	private Enums.OrderViewActEnum viewType;
	private int parkId;

	/**
	 * Preference key for the active tab. Reads default to true, so the parts list shows until the
	 * route tab is chosen.
	 */
	private static String IS_SHOW_LIST = "isShowList";

	/**
	 * Only stores the selector and does not refresh. update() reads these values, and it calls
	 * finish() while viewType is still null.
	 */
	public void setData(int index, Enums.OrderViewActEnum viewType, int parkId)
	{
		this.viewType = viewType;
		this.index = index;
		this.parkId = parkId;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_combined_orders, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The adapters must exist before showList()/showRoute() attach one of them. If order is
		// still null here, both start empty and are filled by update() from onResume().
		listAdapter = new CombinedOrdersAdapter(getActivity());
		routeAdapter = new RouteAdapter(getActivity());

		// Restores whichever tab was active last time.
		if (Preferences.getBoolean(IS_SHOW_LIST, true))
			showList();
		else
			showRoute();

		// устанавливаем listener
		view.findViewById(R.id.btn_info).setOnClickListener(this);
		view.findViewById(R.id.btn_route).setOnClickListener(this);
		view.findViewById(R.id.btn_call).setOnClickListener(this);
		view.findViewById(R.id.btn_taximeter).setOnClickListener(this);

		view.findViewById(R.id.tabList).setOnClickListener(this);
		view.findViewById(R.id.tabRoute).setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		update();

		// While registered, Core can call update() on this fragment. onPause() clears the
		// registration so no refresh reaches a paused fragment.
		Core.setUpdateCobinedListListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Core.setUpdateCobinedListListener(null);
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones read back in onActivityCreated().
		outState.putInt("index", index);
		outState.putInt("viewNumber", viewType.getNumber());
		outState.putInt("parkId", parkId);
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Restores the selector only on recreation, then refreshes with it.
		if (savedInstanceState != null)
		{
			this.index = savedInstanceState.getInt("index");
			this.viewType = Enums.OrderViewActEnum.value(savedInstanceState.getInt("viewNumber"));
			this.parkId = savedInstanceState.getInt("parkId");

			update();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_call:
				Core.makeDispCall();
				break;
			case R.id.btn_info:
				// When the driver is working the order, info opens the inside-order view with no
				// index. Otherwise it opens the order picked by index, viewType and parkId.
				if (isWork())
				{
					Orders.showOrderViewAct(getActivity(), Enums.OrderViewActEnum.InsideOrder);
				}
				else
				{
					Orders.showOrderViewAct(getActivity(), index, viewType, parkId);
				}
				break;
			case R.id.btn_route:
				// The state is fixed to Inside. The flag below becomes false only if this state
				// counts as none or new and the server setting is on; in every other case it
				// becomes true.
				Enums.OrderState orderState = Enums.OrderState.Inside;
				boolean isShowDesAddr = ServerSettings.isVisibleDestAdr(orderState, false);

				boolean isUseShortSourceAddressBeforeAccept = ServerSettings
						.isUseShortSourceAddressBeforeAccept();
				if (((orderState.isNone() || orderState.isNewOrder()) && isUseShortSourceAddressBeforeAccept))
				{
					isUseShortSourceAddressBeforeAccept = false;
				}
				else
				{
					isUseShortSourceAddressBeforeAccept = true;
				}

				// When the flag is true, the navigator gets every point of order.route; otherwise
				// it gets null.
				RoutePoints routePoints = isUseShortSourceAddressBeforeAccept ? new RoutePoints(order.route) : null;

				NavigatorManager.startNavigator(getActivity(), routePoints, isShowDesAddr, orderState);
				break;
			case R.id.btn_taximeter:
				showTaximeter();
				break;
			case R.id.tabList:
				// Tapping the tab that is already active does nothing, so the preference and
				// adapter are not reset.
				if (!Preferences.getBoolean(IS_SHOW_LIST, true))
				{
					showList();
				}
				break;
			case R.id.tabRoute:
				if (Preferences.getBoolean(IS_SHOW_LIST, true))
				{
					showRoute();
				}
				break;
		}
	}

	/**
	 * Rows are the order's combined parts. updateData() assigns order.combinedOrders by reference,
	 * so the list reflects that object directly.
	 */
	class CombinedOrdersAdapter extends BaseAdapter
	{
		private OrderList list;
		private Activity activity;


		/**
		 * A row's tag is its position, set on every bind. The part view receives a back-key
		 * handler that reopens this combined list with the same index, viewType and parkId.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Integer index = (Integer)v.getTag();
				OrderListItem item = list.getByIndex(index);
				Orders.showPartOrderViewAct(order.id, item, new CommonFragment.BackKeyListener()
				{
					@Override
					public boolean backKeyDown()
					{
						MainActivity.combinedOrderList(CombinedOrdersFragment.this.index,
								CombinedOrdersFragment.this.viewType, CombinedOrdersFragment.this.parkId);
						return true;
					}
				});
			}
		};

		/**
		 * The button tag is the part id set in configureButton(), so the part is found by id, not
		 * position. After the part advances, only the list reference is reloaded.
		 */
		private View.OnClickListener btnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Integer id = (Integer)v.getTag();
				OrderListItem item = list.getByID(id);
				Orders.nextCombinedPart(getActivity(), item.id, item.gprsState, true);
				updateData();
			}
		};

		CombinedOrdersAdapter(Activity activity)
		{
			this.activity = activity;

			updateData();
		}

		/**
		 * Always null; getView() reads rows straight from list.
		 */
		@Override
		public String getItem(int row)
		{
			return null;
		}

		@Override
		public long getItemId(int row)
		{
			return row;
		}

		@Override
		public int getCount()
		{
			// Reports 0 rows until an order has been loaded.
			return list != null ? list.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = getRowByConvertView(position, convertView);
			if (view == null)
			{
				return view;
			}

			try
			{
				// The bounds check covers a list that shrank after the count was taken. Any
				// failure while binding is logged, and the data is reloaded and redrawn.
				if (list != null && position < list.size())
				{
					OrderListItem orderListItem = list.getList().get(position);

					// Even rows use sel_row and odd rows sel_row_gray, e.g. position 3 gets the
					// gray background.
					view.setBackgroundResource(position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);

					((EclipsingTextView)view.findViewById(R.id.tv_source)).setText(orderListItem.sourceAddress);

					((EclipsingTextView)view.findViewById(R.id.tv_dest)).setText(orderListItem.destAddress);

					configureButton(orderListItem, (SimpleButton)view.findViewById(R.id.btn_fast));
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
				updateData();
				notifyDataSetChanged();
			}

			return view;
		}

		/**
		 * With no order, the previous list is kept unchanged.
		 */
		private void updateData()
		{
			if (order != null)
			{
				list = order.combinedOrders;
			}
		}

		/**
		 * The row click listener is attached only when a row is inflated. The tag is reset on each
		 * bind because a recycled row can move to a new position.
		 */
		private View getRowByConvertView(int position, View convertView)
		{
			View view = convertView;

			if (view == null)
			{
				view = activity.getLayoutInflater().inflate(
						R.layout.compound_order_item, null);
				view.setOnClickListener(onClickListener);
			}
			view.setTag(position);
			return view;
		}

		private void configureButton(OrderListItem orderListItem, SimpleButton btn)
		{
			// конфигурируем кнопку
			int btnTextRes = orderListItem.getTextForNextButton();

			btn.setText(btnTextRes);
			btn.setEnabled(true);
			btn.setTag(orderListItem.id);
			// Shown only for a positive text resource while isWork() holds; a resource of 0 hides
			// the button.
			btn.setVisibility(btnTextRes > 0 && isWork() ? View.VISIBLE : View.GONE);

			btn.setOnClickListener(btnClickListener);
		}

	}

	/**
	 * Holds a filtered copy of order.route with only the visible points. The same RoutePoints
	 * instance is cleared and refilled on each reload.
	 */
	class RouteAdapter extends BaseAdapter
	{
		private RoutePoints list;
		private Activity activity;

		/**
		 * The tag is the position within the filtered list. For a current order, a stop point
		 * starts the taximeter's stopping mode and marks the point, while a got-in or got-out
		 * point advances its part. For other view types the button only redraws the rows.
		 */
		private View.OnClickListener btnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Integer index = (Integer)v.getTag();
				RoutePoint routePoint = list.get(index);

				if (viewType.isCurrentOrder())
				{
					if (routePoint.type.isStop())
					{
						Core.getTaximeterData().startStoppingMode();
						routePoint.setStop();
					}
					else if (routePoint.type.isGotInOrGotOut())
					{
						Orders.nextCombinedPart(getActivity(), routePoint.orderId,
								routePoint.gprsState, true);
					}

					updateData();
				}
				notifyDataSetChanged();
			}
		};

		RouteAdapter(Activity activity)
		{
			this.activity = activity;

			updateData();
		}

		@Override
		public RoutePoint getItem(int row)
		{
			// Returns null for positions past the end, which getView() then skips.
			return list != null && row < list.size() ? list.get(row) : null;
		}

		@Override
		public long getItemId(int row)
		{
			return row;
		}

		@Override
		public int getCount()
		{
			return list != null ? list.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = getRowByConvertView(convertView);
			if (view == null)
			{
				return view;
			}

			try
			{
				RoutePoint item = getItem(position);
				if (view != null && item != null)
				{
					view.setBackgroundResource(position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);

					TextView tv_type = (TextView)view.findViewById(R.id.tv_type);
					tv_type.setText(item.getTypeText());
					tv_type.setTextColor(item.getTypeColor(activity));

					((EclipsingTextView)view.findViewById(R.id.tv_point_name)).setText(item.name);

					EclipsingTextView tvClientName = ((EclipsingTextView)view.findViewById(R.id.tv_client_name));
					tvClientName.setText(item.clientName);
					// Hides the client name when it is null or empty.
					tvClientName.setVisibility(item.clientName != null && !item.clientName.equals("")
							? View.VISIBLE : View.GONE);

					configureButton(position, item, (SimpleButton)view.findViewById(R.id.btn_fast));
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
				updateData();
				notifyDataSetChanged();
			}

			return view;
		}

		private void updateData()
		{
			if (list != null)
				list.clear();
			else
				list = new RoutePoints();

			if (order != null)
			{
				for (RoutePoint point : order.route)
				{
					if (point.isVisble())
					{
						list.add(point);
					}
				}
			}
		}

		/**
		 * Unlike the parts adapter, route rows get no row click listener and no tag.
		 */
		private View getRowByConvertView(View convertView)
		{
			View view = convertView;

			if (view == null)
			{
				view = activity.getLayoutInflater().inflate(
						R.layout.route_item, null);
			}
			return view;
		}

		private void configureButton(int position, RoutePoint routePoint, SimpleButton btn)
		{
			// конфигурируем кнопку
			btn.setText(routePoint.getTextForButton());
			btn.setEnabled(true);
			btn.setTag(position);
			// Shown only while isWork() holds and the point itself allows the fast button.
			btn.setVisibility(isWork() && routePoint.isVisibleFastButton() ? View.VISIBLE : View.GONE);
			btn.setOnClickListener(btnClickListener);
		}
	}

	/**
	 * True when the order is the current or inside order, or matches the taximeter's order id, and
	 * the taximeter state is neither new nor none. False without taximeter data.
	 */
	private boolean isWork()
	{
		TaximeterData data = Core.getTaximeterData();

		return data != null && (viewType.isCurrentOrder() || viewType.equals(Enums.OrderViewActEnum.InsideOrder)
				|| order.id == data.getOrderId())
				&& !data.getOrderState().isNewOrder() && !data.getOrderState().isNone();
	}

	@Override
	public void update()
	{
		// Without a view or a selector there is nothing to show, so the fragment asks to leave the
		// order screen.
		if (getView() == null || viewType == null)
		{
			finish();
			return;
		}

		updateOrder();
		// updateOrder() has already finished the activity in this case.
		if (order == null)
		{
			return;
		}

		updateControl(getView());
		listAdapter.updateData();
		listAdapter.notifyDataSetChanged();
		routeAdapter.updateData();
		routeAdapter.notifyDataSetChanged();

		// Once no combined parts remain, for example after the last part is completed, the
		// taximeter screen is opened.
		if (order.combinedOrders.isEmpty())
		{
			showTaximeter();
		}
	}

	private void updateControl(View view)
	{
		if (view == null)
		{
			return;
		}

		// The route button depends only on the navigator preference. The call and taximeter
		// buttons also need isWork(), and the call button also needs a dispatcher phone.
		setViewVisibility(R.id.btn_route, Preferences.isUseNavigator());
		setViewVisibility(R.id.btn_call, isWork() && Core.isNotEmptyDispPhone());
		setViewVisibility(R.id.btn_taximeter, isWork());
	}

	private void showList()
	{
		View fragmentView = getView();
		if (fragmentView == null)
		{
			return;
		}
		// Does nothing without a view, so the preference is saved only when the tab is actually
		// switched.
		Preferences.setValue(IS_SHOW_LIST, true);
		fragmentView.findViewById(R.id.tabList).setBackgroundResource(R.drawable.sel_tab_row_blue);
		fragmentView.findViewById(R.id.tabRoute).setBackgroundResource(R.drawable.sel_tab_row);
		((ListView)fragmentView.findViewById(R.id.list)).setAdapter(listAdapter);
	}

	private void showRoute()
	{
		View fragmentView = getView();
		if (fragmentView == null)
		{
			return;
		}
		Preferences.setValue(IS_SHOW_LIST, false);
		fragmentView.findViewById(R.id.tabList).setBackgroundResource(R.drawable.sel_tab_row);
		fragmentView.findViewById(R.id.tabRoute).setBackgroundResource(R.drawable.sel_tab_row_blue);
		((ListView)fragmentView.findViewById(R.id.list)).setAdapter(routeAdapter);
	}

	private void showTaximeter()
	{
		Core.showTaximeter(getActivity());
	}

	private void updateOrder()
	{
		// A current order prefers Orders.getCurrentOrder() and falls back to the taximeter's order
		// data. Otherwise, parkId 0 looks up by view type and index; for example, parkId 5 with
		// index 2 takes entry 2 of park 5.
		if (viewType.isCurrentOrder())
		{
			order = Orders.getCurrentOrder() != null ? Orders.getCurrentOrder() : Core
					.getTaximeterData().getOrderData();
		}
		else
		{
			order = parkId == 0 ? Orders.getOrderByTypeAndIndex(viewType, index) : Orders
					.getOrderByParkIdAndIndex(parkId, index);
		}
		// If no order is found, the hosting activity is closed.
		if (order == null && getActivity() != null)
		{
			getActivity().finish();
		}
	}

	/**
	 * Acts only while attached and visible, by telling MainActivity to turn off navigation to the
	 * order.
	 */
	public void finish()
	{
		if (this.getActivity() != null && isVisible())
		{
			((MainActivity)this.getActivity()).setNavigationToOrder(false);
		}
	}
}
