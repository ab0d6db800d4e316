/*
 * Describes one parking with its free orders and its crew count. It formats the park button label
 * and collects the orders this crew may take for a free-order reminder.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

/** One parking from the server: its free orders and the number of crews standing in it. */
public class ParkingItem {
	public int id;
	public String name = "";
	public ParkingOrder[] orders = new ParkingOrder[0];
	public int carsCount;

	public boolean isCars() {
		return carsCount > 0;
	}

	/** "orders/cars", e.g. "3/5". */
	public String getTextForParkButton() {
		// A null order array counts as 0 orders, giving e.g. "0/5".
		return (orders != null ? orders.length : 0) + "/" + carsCount;
	}

	/**
	 * Adds the orders this crew may take to available and, when there are any, the parking name
	 * with their count to text.
	 */
	public void configureFreeOrdersNotification(StringBuilder text, ArrayList<ParkingOrder> available) {
		// The method only appends: the caller owns text and available and clears them. E.g. a
		// parking named "North" with 3 orders, 2 of them takable, adds those 2 to available and
		// "\nNorth (2)" to text.
		if (orders == null)
			return;
		int count = 0;
		for (ParkingOrder order : orders) {
			if (order != null && order.canGet) {
				available.add(order);
				count++;
			}
		}
		if (count > 0)
			text.append("\n").append(name).append(" (").append(count).append(")");
	}
}
