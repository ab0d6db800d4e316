package ru.zenrenix.www.obdii;

/** The on-board computer (an OBD-II adapter, an outside device) that gives the distance. */
public class OBDManager {
	private static boolean connected = false;

	public static boolean isConnect() {
		return connected;
	}
}
