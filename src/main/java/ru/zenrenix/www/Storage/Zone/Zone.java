/*
 * A map zone as data: the server's id and a display name.
 */
package ru.zenrenix.www.Storage.Zone;

/** A map zone from the server. */
public class Zone {
	public int id;
	public String name = "";
}
