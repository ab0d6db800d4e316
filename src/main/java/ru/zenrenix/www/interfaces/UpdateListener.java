/*
 * Change notice with no value; the receiver reads the new state itself.
 */
package ru.zenrenix.www.interfaces;

public interface UpdateListener {
	void update();
}
