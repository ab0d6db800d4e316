package ru.zenrenix.www.misc;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

/** A named point of a route; 0/0 means no coordinates. */
public class RoutePoint implements Serializable {
	public double lat = 0;
	public double lon = 0;
	public String name = "";

	public RoutePoint() {
	}

	public RoutePoint(double lat, double lon, String name) {
		this.lat = lat;
		this.lon = lon;
		this.name = name == null ? "" : name;
	}

	public RoutePoint(GeoPoint point, String name) {
		this(point == null ? 0 : point.getLatitude(), point == null ? 0 : point.getLongitude(), name);
	}

	public boolean isEmptyCoords() {
		return lat == 0 && lon == 0;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(lat, lon);
	}
}
