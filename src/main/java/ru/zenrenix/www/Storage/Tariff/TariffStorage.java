package ru.zenrenix.www.Storage.Tariff;

import ru.zenrenix.www.utils.Utils;

/** The tariffs received from the server (its JSON list), kept between starts. */
public class TariffStorage {
	private static final String FILE_NAME = "tariffs.dat";
	private static String tariffs = "[]";

	public static void load() {
		Object stored = Utils.loadFileBySerializable(FILE_NAME);
		if (stored instanceof String)
			tariffs = (String) stored;
	}

	public static void setTariffs(String list) {
		tariffs = list;
		Utils.saveFileBySerializable(FILE_NAME, list);
	}

	public static void clearTariffs() {
		setTariffs("[]");
	}
}
