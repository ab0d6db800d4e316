/*
 * A route point with its coordinates, name and role on the route, plus, for combined orders, the
 * part's id, client and state. The role and the state decide the label, the color and the
 * next-step button that the screens show. equals and hashCode compare points by place, role, part
 * and name. Points are Serializable, so a whole route can be serialized.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;

/** A named point of a route; 0/0 means no coordinates. */
public class RoutePoint implements Serializable {
	public double lat = 0;
	public double lon = 0;
	public String name = "";
	public PointType type = PointType.Dest;
	/** For the got-in and got-out points of a combined order: the part and its state. */
	public int orderId;
	public Enums.GPRSOrderStateEnum gprsState = Enums.GPRSOrderStateEnum.None;
	public String clientName = "";
	/** A stop that the driver has made is passed and leaves the list. */
	public boolean stopped;

	/** What the point is on the order's route. */
	public enum PointType {
		Source, Stop, GotIn, GotOut, Dest;

		public boolean isStop() {
			return this == Stop;
		}

		public boolean isGotInOrGotOut() {
			return this == GotIn || this == GotOut;
		}
	}

	public RoutePoint() {
	}

	public RoutePoint(double lat, double lon, String name) {
		this.lat = lat;
		this.lon = lon;
		// A null name becomes "", so callers always get text from this constructor.
		this.name = name == null ? "" : name;
	}

	public RoutePoint(GeoPoint point, String name) {
		// A null GeoPoint gives 0/0, which isEmptyCoords reads as no coordinates.
		this(point == null ? 0 : point.getLatitude(), point == null ? 0 : point.getLongitude(), name);
	}

	public boolean isEmptyCoords() {
		// A real point lying exactly at 0/0 is also reported as empty.
		return lat == 0 && lon == 0;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(lat, lon);
	}

	public void setStop() {
		stopped = true;
	}

	public boolean isVisble() {
		// Only a stop that has been made is hidden; every other point stays visible.
		return !(type.isStop() && stopped);
	}

	public String getTypeText() {
		switch (type) {
			case Source:
				return Core.getString(R.string.order_str_feed);
			case Stop:
				return Core.getString(R.string.route_point_stop);
			case GotIn:
				return Core.getString(R.string.route_point_got_in);
			case GotOut:
				return Core.getString(R.string.route_point_got_out);
			default:
				return Core.getString(R.string.order_str_destination);
		}
	}

	public int getTypeColor(Context context) {
		// Source and GotIn share green, Stop is blue, and GotOut, Dest and anything else fall
		// through to red.
		switch (type) {
			case Source:
			case GotIn:
				return ContextCompat.getColor(context, R.color.green_main);
			case Stop:
				return ContextCompat.getColor(context, R.color.blue_main);
			default:
				return ContextCompat.getColor(context, R.color.red_main);
		}
	}

	/** A stop until it is made; a client's got-in point until the client is inside, the got-out point while inside. */
	public boolean isVisibleFastButton() {
		switch (type) {
			case Stop:
				return !stopped;
			case GotIn:
				// For a got-in point the button shows only in None, Accepted or AtPlace; any other
				// state hides it.
				return gprsState == Enums.GPRSOrderStateEnum.None || gprsState == Enums.GPRSOrderStateEnum.Accepted
						|| gprsState == Enums.GPRSOrderStateEnum.AtPlace;
			case GotOut:
				return gprsState.isInside();
			default:
				return false;
		}
	}

	public String getTextForButton() {
		// A stop always gets the stop label. Other types take the label for the next step of
		// gprsState, and a text id of 0 or below gives "".
		if (type.isStop())
			return Core.getString(R.string.route_point_stop);
		int textId = OrderListItem.getTextForNextButton(gprsState);
		return textId > 0 ? Core.getString(textId) : "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof RoutePoint))
			return false;
		RoutePoint p = (RoutePoint) o;
		// The doubles are compared with ==, and name may be null on either side because the field
		// is public.
		return lat == p.lat && lon == p.lon && type == p.type && orderId == p.orderId
				&& (name == null ? p.name == null : name.equals(p.name));
	}

	@Override
	public int hashCode() {
		// XORs the bit patterns of lat and lon, keeps the low 32 bits, multiplies by 31 and adds
		// orderId; type and name are left out of the hash.
		return (int) (Double.doubleToLongBits(lat) ^ Double.doubleToLongBits(lon)) * 31 + orderId;
	}
}
