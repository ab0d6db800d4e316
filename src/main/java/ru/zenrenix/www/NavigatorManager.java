package ru.zenrenix.www;

import android.app.Activity;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * Starts the navigator chosen in the settings with the order route, and hands it a changed route.
 */
public class NavigatorManager {

	/** Hands a new or changed order route to the navigator. */
	public static void exportRoute(RoutePoints route, int orderId) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	 * Opens the navigator; a null route opens it without a route. The destination is given only
	 * when isShowDestAddr.
	 */
	public static void startNavigator(Activity activity, RoutePoints route, boolean isShowDestAddr, Enums.OrderState orderState) {
		throw new UnsupportedOperationException("gap");
	}

	/** Opens the navigator with the route of the order being driven. */
	public static void startNavigatorWithOrderRoute(Activity activity) {
		Enums.OrderState orderState = Core.getTaximeterData().getOrderState();
		startNavigator(activity, Core.getOrderRoute(), ServerSettings.isVisibleDestAdr(orderState, false), orderState);
	}
}
