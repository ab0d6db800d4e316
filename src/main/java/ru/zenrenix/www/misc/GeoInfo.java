/*
 * Pairs an address text with its map point as one immutable value; both are set once in the
 * constructor and then only read back.
 */
package ru.zenrenix.www.misc;

import org.osmdroid.util.GeoPoint;

/** An address found by the geocoder, with its point. */
public class GeoInfo {
	private final String address;
	private final GeoPoint geoPoint;

	public GeoInfo(String address, GeoPoint geoPoint) {
		this.address = address;
		this.geoPoint = geoPoint;
	}

	public String getAddress() {
		return address;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}
}
