/*
 * Generic result callback: an int code and an untyped payload that the receiver must cast.
 */
package ru.zenrenix.www.interfaces;

public interface ResultListener {
	void onResult(int code, Object data);
}
