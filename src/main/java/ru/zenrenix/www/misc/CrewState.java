/*
 * A serializable crew status: an id, a name, one of four system-state constants and a flag for
 * whether the driver may choose it. clone copies the fields into a new object, and only the
 * waiting state counts as free to take an order.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

public class CrewState implements Serializable, Cloneable {
	public static final int SYSTEM_STATE_WAITING = 0;
	public static final int SYSTEM_STATE_NOT_AVAIL = 1;
	public static final int SYSTEM_STATE_ON_ORDER = 2;
	public static final int SYSTEM_STATE_ON_BREAK = 3;

	public int id = -1;
	public String name = "";
	public int systemState = SYSTEM_STATE_WAITING;
	public boolean canSet = false;

	public CrewState clone()
			throws CloneNotSupportedException {
		// The result is discarded; the call only performs Object's Cloneable check, which this
		// class passes.
		super.clone();
		CrewState clonedObject = new CrewState();
		clonedObject.id = this.id;
		clonedObject.name = this.name;
		clonedObject.systemState = this.systemState;
		clonedObject.canSet = this.canSet;
		return clonedObject;
	}

	/** статус, чтобы принять заказ*/
	public boolean isFree() {
		return systemState == SYSTEM_STATE_WAITING;
	}
}
