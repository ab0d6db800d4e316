/*
 * An ordered list of route points that also carries the route's travel time in minutes; the copy
 * constructor accepts null.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

/** The points of a route in order, with the route's time once it has been calculated. */
public class RoutePoints extends ArrayList<RoutePoint> implements Serializable {
	public int timeInMinute;

	public RoutePoints() {
	}

	/** A copy of points; null gives an empty route. */
	public RoutePoints(ArrayList<RoutePoint> points) {
		// addAll copies the references, so the points themselves stay shared with the source list.
		if (points != null)
			addAll(points);
	}
}
