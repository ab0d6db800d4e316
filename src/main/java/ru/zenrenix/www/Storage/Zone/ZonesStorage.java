/*
 * Owns one list of zones; getZones hands out the live list, so whatever a caller adds or removes
 * changes the stored zones.
 */
package ru.zenrenix.www.Storage.Zone;

import java.util.ArrayList;

/** Map zones received from the server; held by TMService. */
public class ZonesStorage {
	private ArrayList<Zone> zones = new ArrayList<Zone>();

	public ArrayList<Zone> getZones() {
		return zones;
	}

	public void clearZones() {
		zones.clear();
	}
}
