/*
 * Click callback with no arguments, unlike Android's View.OnClickListener.
 */
package ru.zenrenix.www.interfaces;

public interface IOnClickListener {
	void onClick();
}
