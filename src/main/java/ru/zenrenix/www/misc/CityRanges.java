/*
 * Owns the list of city polygons; callers can only ask whether any exist and empty it.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

/**
 * City bounds received from the server, each a polygon of route points. While there are any, a
 * street ride is "city/country" and the bounds tell the two apart; held by TMService.
 */
public class CityRanges {
	private ArrayList<RoutePoints> cities = new ArrayList<RoutePoints>();

	public boolean hasCities() {
		return !cities.isEmpty();
	}

	public void clearCityRanges() {
		cities.clear();
	}
}
