/*
 * Groups small mutable holders: list rows for menus and pick screens, the driver's release time
 * and place, the reminder periods for free orders, the crews on a park and payment accounts. They
 * hold no logic beyond simple derived checks. DriverRelease turns a countdown in seconds into an
 * absolute time, so the countdown keeps running without updates.
 */
package ru.zenrenix.www.misc;

import android.view.View;

import java.io.Serializable;

/** Small data holders filled from the server's packets and shown by the screens. */
public class TMDriverClasses {

	/** A row of a list screen or menu; codeReturn is what a pick returns. */
	public static class ListItem implements Serializable {
		public int id = 0;
		public String name = "";
		public int icon = 0;
		public boolean checked = false;
		public boolean enabled = true;
		public boolean longClicked = false;
		public boolean highlighted = false;
		public String description = "";
		/**
		 * When a row is serialized, tag must be null or hold a Serializable object.
		 */
		public Object tag = null;
		/**
		 * transient keeps the click handler out of Java serialization, so a deserialized row has
		 * no handler.
		 */
		public transient View.OnClickListener listener = null;
		public String codeReturn = "";

		public ListItem() {
		}

		public ListItem(String name, int iconRes) {
			this.name = name;
			this.icon = iconRes;
		}

		public ListItem(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/** enabled false: a header row; in a pick list, a chosen item (SettingsListAct ticks it). */
		public ListItem(int id, String name, boolean enabled) {
			this(id, name);
			this.enabled = enabled;
		}

		public ListItem(int id, String name, int iconRes) {
			this(id, name);
			this.icon = iconRes;
		}

		public ListItem(boolean longClicked, int id, String name) {
			this(id, name);
			this.longClicked = longClicked;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** When and where the driver on an order will be free; time is the moment in ms, 0 = not set. */
	public static class DriverRelease {
		public RoutePoint routePoint = new RoutePoint();
		public long time = 0;
		public int parkId = 0;

		public long getSecondsLeft() {
			if (time <= 0) return 0;
			// Rounds up to whole seconds: a time 1500 ms ahead gives (1500 + 999) / 1000 = 2; a
			// time already passed gives 0.
			return Math.max(0, (time - System.currentTimeMillis() + 999) / 1000);
		}

		public void setSecondsLeft(int sec) {
			// The 1000L keeps the product in long; a count of 0 or below clears the time.
			time = sec > 0 ? System.currentTimeMillis() + sec * 1000L : 0;
		}

		public boolean isNotEmptyCoords() {
			// A null point counts as having no coordinates.
			return routePoint != null && !routePoint.isEmptyCoords();
		}

		public void setCoords(double lat, double lon) {
			// Creates the point first when it is null, so later reads find one.
			if (routePoint == null) routePoint = new RoutePoint();
			routePoint.lat = lat;
			routePoint.lon = lon;
		}
	}

	/** How often (seconds) free and free prior orders are reminded of. */
	public static class NotifyFreeOrdersOptions {
		public boolean use = false;
		public int freeOrdersPeriod = 0;
		public int freePriorOrdersPeriod = 0;
		public boolean notifyFreeOrdersIfOnOrder = false;
		public boolean notifyFreePriorOrdersIfOnOrder = false;

		public boolean isNotifyFreeOrders() {
			// A period above 0 turns the reminder on; these checks don't read use.
			return freeOrdersPeriod > 0;
		}

		public boolean isNotifyFreePriorOrders() {
			return freePriorOrdersPeriod > 0;
		}
	}

	/** A crew standing on a park. */
	public static class CarListItem {
		public int position = 0;
		public String crewCode = "";
		public String car = "";
	}

	/** The driver's account in a payment system. */
	public static class TermAccount {
		public String paySystem = "";
		public String account = "";
	}
}
