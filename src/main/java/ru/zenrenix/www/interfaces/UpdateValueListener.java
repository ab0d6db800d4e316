/*
 * Change notice carrying the new value as an Object; ShiftManager passes the on-shift flag as a
 * Boolean.
 */
package ru.zenrenix.www.interfaces;

public interface UpdateValueListener {
	void update(Object value);
}
