/*
 * Told when a parameter set's visibility or use changes; changeUse also gets the default-set flag.
 */
package ru.zenrenix.www.interfaces;

public interface UpdateCollectionListener {
	void changeVisible(boolean isVisible);
	void changeUse(boolean isUse, boolean isUseDefault);
}
