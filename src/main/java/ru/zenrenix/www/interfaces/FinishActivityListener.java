/*
 * Single-method callback whose finish() the implementer defines.
 */
package ru.zenrenix.www.interfaces;

public interface FinishActivityListener {
	void finish();
}
