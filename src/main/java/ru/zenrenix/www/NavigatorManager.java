/*
 * Turns an order route and the order state into one geo: target and starts an ACTION_VIEW intent
 * for it, or shows MapActivity when the navigator setting is off. exportRoute and
 * startNavigatorWithOrderRoute both read the order state from Core's taximeter data and end in
 * startNavigator.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.ui.MapActivity;
import ru.zenrenix.www.utils.Logger;

/**
 * Starts the navigator chosen in the settings with the order route, and hands it a changed route.
 * The navigator app gets the point to drive to as a geo: URI, which any navigator app opens; without
 * one the driver is told that no navigator is installed. With the navigator setting off the app's
 * own map shows the route.
 */
public class NavigatorManager {

	/**
	 * Hands a new or changed route of the order being driven to the navigator app, while the driver
	 * uses one and the app is in front; an order not yet accepted is not driven to.
	 */
	public static void exportRoute(RoutePoints route, int orderId) {
		Activity activity = Core.getActivityOnFirstPlane();
		Enums.OrderState orderState = Core.getTaximeterData().getOrderState();
		// Also needs a non-empty route; with the navigator setting off nothing happens here, while
		// startNavigator called directly would open the map.
		if (Preferences.isUseNavigator() && activity != null && !route.isEmpty()
				&& (orderState.isAcceptedOrAtPlace() || orderState.isInside()))
			startNavigator(activity, route, ServerSettings.isVisibleDestAdr(orderState, false), orderState);
	}

	/**
	 * Opens the navigator; a null route opens it without a route. The destination is given only
	 * when isShowDestAddr.
	 */
	public static void startNavigator(Activity activity, RoutePoints route, boolean isShowDestAddr, Enums.OrderState orderState) {
		if (!Preferences.isUseNavigator()) {
			MapActivity.show(activity, route);
			return;
		}
		try {
			// A null target becomes "geo:0,0", which opens the navigator with no destination.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getGeoUri(getTarget(route, isShowDestAddr, orderState)))));
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
			Core.showToast(R.string.navigator_not_found);
		}
	}

	/** Before the client is inside the driver goes to the source, then to the destination. */
	private static RoutePoint getTarget(RoutePoints route, boolean isShowDestAddr, Enums.OrderState orderState) {
		if (route == null || route.isEmpty())
			return null;
		// Example: accepted or at place gives route.get(0), the pickup; once inside or at the
		// border it gives the last point, or null when the destination is hidden.
		if (!orderState.isInside() && !orderState.isBorder())
			return route.get(0);
		return isShowDestAddr ? route.get(route.size() - 1) : null;
	}

	/** "geo:lat,lon?q=lat,lon(name)", or the address alone when the point has no coordinates. */
	private static String getGeoUri(RoutePoint point) {
		if (point == null)
			return "geo:0,0";
		if (point.isEmptyCoords())
			return "geo:0,0?q=" + Uri.encode(point.name);
		// Locale.ENGLISH keeps a dot as the decimal separator, since a comma would break the
		// lat,lon pair. Example: 55.7558, 37.6173 gives
		// "geo:55.755800,37.617300?q=55.755800,37.617300(name)".
		String coords = String.format(Locale.ENGLISH, "%.6f,%.6f", point.lat, point.lon);
		return "geo:" + coords + "?q=" + coords + "(" + Uri.encode(point.name) + ")";
	}

	/** Opens the navigator with the route of the order being driven. */
	public static void startNavigatorWithOrderRoute(Activity activity) {
		Enums.OrderState orderState = Core.getTaximeterData().getOrderState();
		startNavigator(activity, Core.getOrderRoute(), ServerSettings.isVisibleDestAdr(orderState, false), orderState);
	}
}
