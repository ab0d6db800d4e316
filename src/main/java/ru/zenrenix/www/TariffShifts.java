package ru.zenrenix.www;

/** The tariff shifts received from the server, kept between starts. */
public class TariffShifts {
	public static void load() {
		throw new UnsupportedOperationException("gap");
	}

	public static void clearShifts() {
		throw new UnsupportedOperationException("gap");
	}
}
