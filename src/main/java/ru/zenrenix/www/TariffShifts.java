/*
 * Stores the tariff-shift list as the server's raw JSON string, in memory and in a file. It starts
 * as the empty list "[]", and load replaces it with the saved value only when that is a String.
 */
package ru.zenrenix.www;

import ru.zenrenix.www.utils.Utils;

/** The tariff shifts received from the server (its JSON list), kept between starts. */
public class TariffShifts {
	private static final String FILE_NAME = "tariff_shifts.dat";
	private static String shifts = "[]";

	public static void load() {
		Object stored = Utils.loadFileBySerializable(FILE_NAME);
		if (stored instanceof String)
			shifts = (String) stored;
	}

	public static void setShifts(String list) {
		shifts = list;
		Utils.saveFileBySerializable(FILE_NAME, list);
	}

	public static void clearShifts() {
		setShifts("[]");
	}
}
