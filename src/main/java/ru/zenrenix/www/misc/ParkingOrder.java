/*
 * Plain data read by ParkingItem, which collects the orders whose canGet is set.
 */
package ru.zenrenix.www.misc;

/** A free order as the parking summary lists it: its id and whether this crew may take it. */
public class ParkingOrder {
	public int id;
	public boolean canGet;
}
