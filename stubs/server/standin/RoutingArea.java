/*
 * Answers the /routing/ HTTP paths from the loaded "routing" data alone, with no road network:
 * route sums great-circle legs between the given points, search keeps the addresses holding the
 * text case-insensitively and sorts them by distance, and reverse picks the single closest
 * address. A runtime failure while handling a request, such as a missing or non-numeric parameter
 * or a route of one point, is answered with status 400 and an empty object.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside routing and geocoding service (not the real one), over HTTP under
 * /routing/ (the app's setting Preferences.ROUTE_SERVICE_URL points there):
 *   route?points=lat,lon;lat,lon...   - {points, distance (m), time (min)}: straight lines between
 *                                       the points, driven at the data's "speedKmh";
 *   search?text=&lat=&lon=            - [{address, lat, lon}]: the data's addresses holding the
 *                                       text, the nearest to lat/lon first;
 *   reverse?lat=&lon=                 - {address, lat, lon}: the data's address nearest to lat/lon.
 * Data: "routing" of routing.json. Also stores the driver's release time ("driverRelease") in
 * the account, as the dispatcher would see it.
 */
public class RoutingArea {
	private static final double EARTH_RADIUS_M = 6371000;

	public static void register(StandInServer server) {
		server.on("driverRelease", (s, r) -> {
			JsonObject release = r.deepCopy();
			release.remove("cmd");
			s.account().add("driverRelease", release);
		});
		server.route("/routing/", exchange -> {
			JsonObject routing = server.state().getAsJsonObject("routing");
			Map<String, String> query = query(exchange);
			String path = exchange.getRequestURI().getPath();
			try {
				if (path.endsWith("/route"))
					StandInServer.reply(exchange, 200, route(routing, query.get("points")));
				else if (path.endsWith("/search"))
					StandInServer.reply(exchange, 200, search(routing, query.get("text"), point(query)));
				else if (path.endsWith("/reverse"))
					StandInServer.reply(exchange, 200, nearest(routing, point(query)));
				else
					StandInServer.reply(exchange, 404, new JsonObject());
			} catch (RuntimeException e) {
				StandInServer.reply(exchange, 400, new JsonObject());
			}
		});
	}

	private static JsonObject route(JsonObject routing, String points) {
		JsonArray line = new JsonArray();
		double distance = 0;
		double[] previous = null;
		for (String text : points.split(";")) {
			String[] latLon = text.split(",");
			double[] point = {Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
			if (previous != null)
				distance += distance(previous, point);
			line.add(place("", point[0], point[1]));
			previous = point;
		}
		if (line.size() < 2)
			throw new IllegalArgumentException("a route needs two points");
		JsonObject route = new JsonObject();
		route.add("points", line);
		route.addProperty("distance", distance);
		route.addProperty("time", distance / (routing.get("speedKmh").getAsDouble() * 1000 / 60));
		return route;
	}

	private static JsonArray search(JsonObject routing, String text, double[] near) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : routing.getAsJsonArray("addresses"))
			if (StandInServer.str(e.getAsJsonObject(), "address").toLowerCase().contains(text.trim().toLowerCase()))
				found.add(e.getAsJsonObject());
		found.sort(Comparator.comparingDouble(a -> distance(near, point(a))));
		JsonArray result = new JsonArray();
		found.forEach(result::add);
		return result;
	}

	private static JsonObject nearest(JsonObject routing, double[] point) {
		JsonObject nearest = null;
		for (JsonElement e : routing.getAsJsonArray("addresses"))
			if (nearest == null || distance(point, point(e.getAsJsonObject())) < distance(point, point(nearest)))
				nearest = e.getAsJsonObject();
		return nearest;
	}

	/** Great-circle distance in metres between {lat, lon} points. */
	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	private static JsonObject place(String address, double lat, double lon) {
		JsonObject place = new JsonObject();
		place.addProperty("address", address);
		place.addProperty("lat", lat);
		place.addProperty("lon", lon);
		return place;
	}

	private static double[] point(JsonObject o) {
		return new double[]{o.get("lat").getAsDouble(), o.get("lon").getAsDouble()};
	}

	private static double[] point(Map<String, String> query) {
		return new double[]{Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))};
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}
}
