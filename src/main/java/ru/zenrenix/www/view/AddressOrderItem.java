/*
 * Inflates one order-address row and, on every update call, fills it from an Order: the source,
 * the distance, the date, one inflated row per stop and the destination, hiding any view whose
 * condition fails. The call and route buttons get new click listeners on each update, bound to
 * that call's order and state. The call button either dials the client or connects through Core.
 * In the second case it disables itself for ten seconds, and makeCallHandler later turns it back
 * on. The caller places the row through getView, and update may run repeatedly on the same row.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.Utils;

public class AddressOrderItem {

	protected View view;
	protected Activity activity;

	/**
	 * Inflates with no parent, so the caller must attach the returned view itself.
	 */
	AddressOrderItem(Activity act) {
		activity = act;
		view = LayoutInflater.from(act).inflate(R.layout.row_order_address, null);
	}

	public View getView() {
		return view;
	}

	public void update(Order order, Enums.OrderState state, boolean onParking) {
		setTextAndVisible(R.id.tv_source, order.getSourceAddress(state), true);
		setTextAndVisible(R.id.tv_source_desc, order.sourcePointDescription, !TextUtils.isEmpty(order.sourcePointDescription));
		// The distance shows only when server sorting is by distance, the distance rounded with 2
		// as the argument is above zero, and the state is before acceptance.
		setTextAndVisible(R.id.tv_dist, order.getDistFromCrewText(), ServerSettings.isSortedByDistance() && (Utils.RoundSumm(order.distFromCrew, 2) > 0) && (state.isBeforeAccepted()));
		setTextAndVisible(R.id.tv_date, order.getSourceTimeStr(), order.isShowSourceTime);

		LinearLayout stopLin = (LinearLayout) view.findViewById(R.id.stop);
		// Clears the stop rows left by an earlier update, so that calling update again does not
		// append the stops twice.
		stopLin.removeAllViews();
		boolean isStops = false;
		if (order.stops.length > 0)
			isStops = true;

		for (String stop : order.stops) {
			View v = LayoutInflater.from(activity).inflate(R.layout.row_order_stop,
					null);
			TextView tv_stop = (TextView) v.findViewById(R.id.tv_stop);
				tv_stop.setText(stop);
			stopLin.addView(v);
		}

		// The destination needs both the order's visibility rule for this state and parking flag
		// and a non-empty address. The description below also requires this flag, so a description
		// never shows without its address.
		boolean isVisibleDest = (((order.isVisibleDest(state, onParking)) && (!order.destAddress.isEmpty())) ? true : false);
		setTextAndVisible(R.id.tv_dest, order.destAddress, isVisibleDest);
		setTextAndVisible(R.id.tv_dest_desc, order.destPointDescription,  (!TextUtils.isEmpty(order.destPointDescription) && isVisibleDest));
		if (isVisibleDest)
			view.findViewById(R.id.iv_dest).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.iv_dest).setVisibility(View.GONE);

		// The vertical connector is hidden only when there is neither a stop nor a visible
		// destination.
		if (!isVisibleDest && !isStops)
			view.findViewById(R.id.verticalView).setVisibility(View.GONE);
		else
			view.findViewById(R.id.verticalView).setVisibility(View.VISIBLE);

		final ImageView btnCall = (ImageView) view.findViewById(R.id.makeCallButton);
		btnCall.setVisibility((isVisibleCall(order, state)) ? View.VISIBLE : View.GONE);
		// The listener is replaced on each update, and it captures the order and state passed to
		// that call.
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isUseCall(order)){
					String phone = order.getClientPhone(state);
					Core.getMainActivity().call(phone);
				}else{
					Core.connectFromOrderViewAct(activity);

					//отключаем кнопку звонка на 10 секунд
					v.setEnabled(false);
					// Sends an empty message after 10 * 1000 = 10000 ms; makeCallHandler handles
					// it and re-enables the button.
					makeCallHandler.sendEmptyMessageDelayed(0, 10*1000);
				}
			}
		});

		final  ImageView btnRoute = (ImageView) view.findViewById(R.id.routeButton);
		btnRoute.setVisibility(View.VISIBLE);
		btnRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads destination visibility from ServerSettings with false, not from the
				// isVisibleDest computed in update.
				boolean isVisibleDest = ServerSettings.isVisibleDestAdr(state, false);

				boolean isShortSource = ServerSettings.isUseShortSourceAddressBeforeAccept();
				boolean isBeforeAccept = (state.isNone() || state.isNewOrder());
				RoutePoints points = null;
				// The condition reduces to !isShortSource || !isBeforeAccept. Points stay null
				// only when short source addresses are in use and the state is none or new order.
				if (isShortSource && !isBeforeAccept || !isShortSource)
					points = new RoutePoints(order.route);

				NavigatorManager.startNavigator(activity, points, isVisibleDest, state);
			}
		});
	}

	/**
	 * Re-enables the call button when the delayed message arrives. It returns early if the view or
	 * the button cannot be found.
	 */
	private Handler makeCallHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (getView() == null || getView().findViewById(R.id.makeCallButton) == null){
				return;
			}
			getView().findViewById(R.id.makeCallButton).setEnabled(true);
		}
	};

	/**
	 * Returns false for an order id of zero or less, and for states that are neither accepted/at
	 * place nor inside with Core's call flag. Otherwise it checks phone visibility when calling
	 * directly, or the server or market connect setting when connecting.
	 */
	private boolean isVisibleCall(Order order, Enums.OrderState state) {
		if (order.id <= 0) {
			return false;
		}

		if (!state.isAcceptedOrAtPlace() && !(shouldDisplayCallToUnboardedState(state))) {
			return false;
		}

		boolean canCallToClient;

		if (isUseCall(order)){
			canCallToClient = ServerSettings.isVisiblePhone(state, true, order.clientAbsent);
		}else{
			canCallToClient = ServerSettings.isCanConnectClientAndDriver() || MarketsStorage.isCanConnectClientAndDriver(order.creatorTaxiMarketId);
		}

		return canCallToClient;
	}

	private boolean shouldDisplayCallToUnboardedState(Enums.OrderState state) {
		return state.isInside() && Core.isVisibleCallButton();
	}

	private boolean isUseCall(Order order){
		// Because && binds tighter than ||, there are three cases: calling is forced by the
		// resource flag, an OEC order whose market uses calls, or a non-OEC order when the server
		// cannot connect client and driver.
		return Core.getBoolean(R.bool.always_use_call) || order.isOECOrder() && MarketsStorage.isUseCall(order.creatorTaxiMarketId) || !order.isOECOrder() && !ServerSettings.isCanConnectClientAndDriver();
	}

	/**
	 * Text is set only when the view is shown, so a hidden view keeps its earlier text.
	 */
	private void setTextAndVisible(int id, String text, boolean isVisible) {
		TextView tv = (TextView) view.findViewById(id);
		if (isVisible) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		} else
			tv.setVisibility(View.GONE);
	}
}
