/*
 * Keeps the orders of one park id, which is fixed at construction, and compares them with each
 * fresh server list. setList replaces the contents while the object stays the same. Lookups go by
 * index or by id. The comparisons use OrderListItem.equals, which matches on id alone, to tell new
 * unanswered orders and changed lists apart.
 */
package ru.zenrenix.www;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The orders of one park id (see Orders for the special ids), or the parts of a combined order.
 * The object stays; setList replaces its contents.
 */
public class OrderList implements Serializable {
	private final int parkId;
	/**
	 * Never null, since setList puts an empty list in place of null.
	 */
	private ArrayList<OrderListItem> list = new ArrayList<>();

	public OrderList(int parkId) {
		this.parkId = parkId;
	}

	public int getParkId() {
		return parkId;
	}

	public ArrayList<OrderListItem> getList() {
		// The live list, not a copy: changes made through it change this object.
		return list;
	}

	public void setList(ArrayList<OrderListItem> list) {
		// The given list is kept itself, so the caller must not change it afterwards.
		this.list = list != null ? list : new ArrayList<OrderListItem>();
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	/** Nearest first when the server sorts by distance; otherwise the server's order stays. */
	public void sort() {
		if (ServerSettings.isSortedByDistance()) {
			// Collections.sort is stable, so orders at equal distance keep the server's order. For
			// example, 2.5, 0.8 and 1.2 km become 0.8, 1.2, 2.5.
			Collections.sort(list, new Comparator<OrderListItem>() {
				@Override
				public int compare(OrderListItem a, OrderListItem b) {
					return Double.compare(a.distFromCrew, b.distFromCrew);
				}
			});
		}
	}

	public OrderListItem getByIndex(int index) {
		// Null when the index is out of range, including the -1 that getUnConfirmedIndex returns.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public OrderListItem getByID(int orderId) {
		// Linear scan that returns the first item with this id.
		for (OrderListItem item : list)
			if (item.id == orderId)
				return item;
		return null;
	}

	public boolean isExist(int orderId) {
		return getByID(orderId) != null;
	}

	/** The index of the first order the driver has not answered yet, -1 if there is none. */
	public int getUnConfirmedIndex() {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).gprsState.isNone())
				return i;
		return -1;
	}

	/** Whether newList brings an unanswered order that this list does not hold. */
	public boolean isHasNewUnConfirmed(ArrayList<OrderListItem> newList) {
		// For example, with this list holding {5, 7} and newList bringing 7 and an unanswered 9,
		// the result is true because of 9. An unanswered 7 alone gives false.
		for (OrderListItem item : newList)
			if (item.gprsState.isNone() && !isExist(item.id))
				return true;
		return false;
	}

	/**
	 * Whether newList holds other orders than this list; orders that left it because the driver
	 * rejected them don't count.
	 */
	public boolean isChanged(ArrayList<OrderListItem> newList, ArrayList<OrderListItem> rejected) {
		for (OrderListItem item : newList)
			if (!isExist(item.id))
				return true;
		for (OrderListItem item : list)
			if (!newList.contains(item) && !rejected.contains(item))
				return true;
		return false;
	}
}
