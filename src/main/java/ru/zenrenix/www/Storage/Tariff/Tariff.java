/*
 * Plain data that Gson fills from the server's JSON tariff list. Field names must match the JSON
 * keys. Gson builds it through the default constructor, so a missing key leaves the initial value:
 * empty strings, no buttons, zero prices and false flags.
 */
package ru.zenrenix.www.Storage.Tariff;

import java.io.Serializable;

/**
 * A tariff as the server sends it: what the taximeter counts for an order or a border ride.
 * Sums are in the service's currency, distances in km.
 */
public class Tariff implements Serializable {
	public int id;
	public String name = "";
	/** Посадка: the sum the ride starts with. */
	public float boarding;
	/**
	 * Per kilometre of the ride.
	 */
	public float kmPrice;
	/** For each minute of the ride, stops left out. */
	public float minutePrice;
	/** For each minute of paid waiting at the source and of stops on the way. */
	public float waitPrice;
	/** Waiting at the source is free for so many minutes; 0 = no free waiting. */
	public int freeWaitMinutes;
	/** The ride costs at least this; with handSum, the lowest sum the driver may type. */
	public float minSum;
	/** The driver types the sum by hand. */
	public boolean handSum;
	/** The order's amount is the fare: the taximeter doesn't change it. */
	public boolean fixedSum;
	/** The driver may mark stops and pause the taximeter. */
	public boolean canStop;
	public boolean canPause;
	/** The border ride this tariff is for: "city", "hourly" or "country"; empty for orders only. */
	public String border = "";
	/** Extra services; each press adds the button's sum. */
	public Button[] buttons = new Button[0];

	/**
	 * One extra service, filled by Gson from each element of the tariff's button list; name is the
	 * label shown.
	 */
	public static class Button implements Serializable {
		public String name = "";
		public float sum;
	}
}
