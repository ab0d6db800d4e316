/*
 * Sends geocoding, reverse-geocoding and route requests to the routing service and turns its JSON
 * answers into the app's GeoInfo and RoutePoints types. Each public method creates an anonymous
 * Request: its call() picks the RouteService endpoint, and its answer() converts the result and
 * hands it to the caller's listener. send() builds a fresh Retrofit client from the current
 * setting and enqueues the call; the error paths and the success path all end in answer(). A null
 * result stands for an unreachable service, a bad address or an error reply, and each method
 * decides what its listener gets then.
 */
package ru.zenrenix.www;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.zenrenix.www.misc.GeoInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.Logger;

/**
 * Geocoding, reverse geocoding and routing through the routing service (HTTP, JSON) at the
 * address of the setting Preferences.ROUTE_SERVICE_URL. Results may arrive off the UI thread.
 */
public class RouteManager {
	/**
	 * Created on first use by getInstance under the class lock; the manager keeps no other state.
	 */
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

	/** points: "lat,lon;lat,lon;..." */
	interface RouteService {
		@GET("route")
		Call<Route> route(@Query("points") String points);

		@GET("search")
		Call<List<Place>> search(@Query("text") String text, @Query("lat") double lat, @Query("lon") double lon);

		@GET("reverse")
		Call<Place> reverse(@Query("lat") double lat, @Query("lon") double lon);
	}

	/**
	 * Gson fills these fields by name from the service's JSON; address keeps its empty default
	 * when the field is missing.
	 */
	static class Place {
		String address = "";
		double lat;
		double lon;
	}

	/** The route's line, its length in metres and its time in minutes. */
	static class Route {
		ArrayList<Place> points;
		double distance;
		double time;
	}

	/** One request; answer gets null when the service can't be reached or fails. */
	private abstract static class Request<T> implements Callback<T> {
		abstract Call<T> call(RouteService service);

		abstract void answer(T result);

		/**
		 * A new client for every request means that a changed ROUTE_SERVICE_URL takes effect on
		 * the next call, with no restart.
		 */
		void send() {
			try {
				call(new Retrofit.Builder()
						.baseUrl(Preferences.getString(Preferences.ROUTE_SERVICE_URL, ""))
						.addConverterFactory(GsonConverterFactory.create())
						.build()
						.create(RouteService.class)).enqueue(this);
			} catch (IllegalArgumentException e) {
				// адрес службы маршрутов не задан или неверен
				Logger.error(e);
				// Here answer runs on the caller's thread before send() returns, unlike the
				// callback paths.
				answer(null);
			}
		}

		@Override
		public void onResponse(Call<T> call, Response<T> response) {
			// An HTTP error and an empty body both reach answer as null, just like a network
			// failure.
			answer(response.isSuccessful() ? response.body() : null);
		}

		@Override
		public void onFailure(Call<T> call, Throwable t) {
			Logger.error(t);
			answer(null);
		}
	}

	public static synchronized RouteManager getInstance() {
		if (instance == null) {
			instance = new RouteManager();
		}
		return instance;
	}

	/** Addresses like the text, the nearest to the point first; an empty list when none is found. */
	public void getAddressLike(Context context, final GeoPoint near, final String address, final IGeoInfoListener listener) {
		new Request<List<Place>>() {
			@Override
			Call<List<Place>> call(RouteService service) {
				return service.search(address, near.getLatitude(), near.getLongitude());
			}

			@Override
			void answer(List<Place> places) {
				List<GeoInfo> list = new ArrayList<>();
				// A null answer still reaches the listener, as an empty list, so the caller always
				// hears back.
				if (places != null)
					for (Place place : places)
						list.add(new GeoInfo(place.address, new GeoPoint(place.lat, place.lon)));
				listener.onResult(list);
			}
		}.send();
	}

	/** The address nearest to the point; nothing when the service does not answer. */
	public void findNearestAddress(Context context, final GeoPoint point, final IAddressListener listener) {
		new Request<Place>() {
			@Override
			Call<Place> call(RouteService service) {
				return service.reverse(point.getLatitude(), point.getLongitude());
			}

			@Override
			void answer(Place place) {
				// When the service fails, the listener is never called.
				if (place != null)
					listener.onResult(place.address);
			}
		}.send();
	}

	/** The route through the points, with its time in whole minutes, rounded up. */
	public void calcFullRoute(Context context, RoutePoints points, final IRouteReceiver receiver) {
		final StringBuilder text = new StringBuilder();
		for (RoutePoint point : points)
			text.append(text.length() > 0 ? ";" : "").append(point.lat).append(',').append(point.lon);
		new Request<Route>() {
			@Override
			Call<Route> call(RouteService service) {
				return service.route(text.toString());
			}

			@Override
			void answer(Route route) {
				// A route without a point list counts as failed, the same as a null answer.
				if (route == null || route.points == null) {
					receiver.failed();
					return;
				}
				RoutePoints result = new RoutePoints();
				for (Place place : route.points)
					result.add(new RoutePoint(place.lat, place.lon, place.address));
				// route.time 12.2 gives 13; 12.0 stays 12.
				result.timeInMinute = (int) Math.ceil(route.time);
				receiver.success(result);
			}
		}.send();
	}
}
