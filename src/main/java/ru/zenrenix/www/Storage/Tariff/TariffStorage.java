/*
 * Keeps the tariff list as the server's raw JSON string. setTariffs parses it into an in-memory
 * array and writes the string to a file, and load parses the saved string back at start. Lookups
 * scan the array and never return null.
 */
package ru.zenrenix.www.Storage.Tariff;

import com.google.gson.Gson;

import ru.zenrenix.www.utils.Utils;

/** The tariffs received from the server (its JSON list), kept between starts. */
public class TariffStorage {
	private static final String FILE_NAME = "tariffs.dat";
	private static Tariff[] tariffs = new Tariff[0];

	public static void load() {
		// A stored value that isn't a String leaves the current list as it was.
		Object stored = Utils.loadFileBySerializable(FILE_NAME);
		if (stored instanceof String)
			parse((String) stored);
	}

	public static void setTariffs(String list) {
		parse(list);
		Utils.saveFileBySerializable(FILE_NAME, list);
	}

	public static void clearTariffs() {
		setTariffs("[]");
	}

	private static void parse(String list) {
		Tariff[] parsed = new Gson().fromJson(list, Tariff[].class);
		// Gson returns null for empty input, so the list becomes empty rather than null.
		tariffs = parsed != null ? parsed : new Tariff[0];
	}

	/** An unknown id gets the service's first tariff; with no tariffs at all nothing is counted. */
	public static Tariff getTariff(int id) {
		for (Tariff tariff : tariffs)
			if (tariff.id == id)
				return tariff;
		return tariffs.length > 0 ? tariffs[0] : new Tariff();
	}

	/** The tariff of a border ride: hourly, out of town or else in town. */
	public static Tariff getBorderTariff(boolean hourly, boolean country) {
		String border = hourly ? "hourly" : country ? "country" : "city";
		for (Tariff tariff : tariffs)
			if (border.equals(tariff.border))
				return tariff;
		// No tariff has that border: id 0 is looked up, and failing that the first tariff, else an
		// empty Tariff.
		return getTariff(0);
	}
}
