/*
 * Pairs each kind with its fixed server number and with a label from Core's strings, so toString
 * gives the text shown to the driver.
 */
package ru.zenrenix.www.misc;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/** City or intercity order; the numbers are sent to the server in the distribution settings. */
public enum CityCountryOrderEnum {
	City(0), Country(1);

	private final int number;

	CityCountryOrderEnum(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return Core.getString(this == City ? R.string.order_str_in_city : R.string.order_str_country);
	}
}
