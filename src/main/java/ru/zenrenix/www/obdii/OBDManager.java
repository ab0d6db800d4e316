/*
 * Keeps only a static connect flag for the on-board computer: connect() and disconnect() set it
 * and isConnect() reads it, with no device I/O.
 */
package ru.zenrenix.www.obdii;

/**
 * The on-board computer (an OBD-II adapter, an outside device) that gives the distance. The
 * adapter can't be had: this is a plain stand-in that keeps only its connect state.
 */
public class OBDManager {
	private static boolean connected = false;

	public static boolean isConnect() {
		return connected;
	}

	public static void connect() {
		connected = true;
	}

	public static void disconnect() {
		connected = false;
	}
}
