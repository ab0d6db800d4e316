package com.crittercism.app;

/**
 * Stand-in for the Crittercism crash-reporting SDK, which no registry serves: it reports
 * nothing and only keeps the user name that the app tags its reports with.
 */
public class Crittercism {
	private static String username;

	public static void setUsername(String name) {
		username = name;
	}
}
