/*
 * Plain data holder for one market's id, name and three server-set flags.
 */
package ru.zenrenix.www.Storage.Market;

/** A partner taxi service whose orders this crew may take, with the server's settings for it. */
public class Market {
	public int id;
	public String name = "";
	public boolean showCreatorTaxiName;
	public boolean useCall;
	public boolean canConnectClientAndDriver;
}
