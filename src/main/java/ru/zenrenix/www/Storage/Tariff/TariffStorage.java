package ru.zenrenix.www.Storage.Tariff;

/** The tariffs received from the server, kept between starts. */
public class TariffStorage {
	public static void load() {
		throw new UnsupportedOperationException("gap");
	}

	public static void clearTariffs() {
		throw new UnsupportedOperationException("gap");
	}
}
