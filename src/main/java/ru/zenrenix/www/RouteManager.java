package ru.zenrenix.www;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.List;

import ru.zenrenix.www.misc.GeoInfo;
import ru.zenrenix.www.misc.RoutePoints;

/**
 * Geocoding, reverse geocoding and routing through the routing service. Results may arrive off the
 * UI thread.
 */
public class RouteManager {
	private static RouteManager instance;

	public interface IRouteReceiver {
		void success(RoutePoints route);
		void failed();
	}

	public interface IGeoInfoListener {
		void onResult(List<GeoInfo> list);
	}

	public interface IAddressListener {
		void onResult(String address);
	}

	public static synchronized RouteManager getInstance() {
		if (instance == null) {
			instance = new RouteManager();
		}
		return instance;
	}

	/** Addresses like the text, searched near the point. */
	public void getAddressLike(Context context, GeoPoint near, String address, IGeoInfoListener listener) {
		throw new UnsupportedOperationException("gap");
	}

	/** The address nearest to the point. */
	public void findNearestAddress(Context context, GeoPoint point, IAddressListener listener) {
		throw new UnsupportedOperationException("gap");
	}

	/** The route through the points, with its time in minutes. */
	public void calcFullRoute(Context context, RoutePoints points, IRouteReceiver receiver) {
		throw new UnsupportedOperationException("gap");
	}
}
