/*
 * Keeps a process-wide map from market id to Market. setMarketData replaces the whole set, and the
 * flag getters answer false for an unknown id.
 */
package ru.zenrenix.www.Storage.Market;

import android.util.SparseArray;

import java.util.List;

/** The markets the server sent, by id. */
public class MarketsStorage {
	private static final SparseArray<Market> markets = new SparseArray<>();

	/**
	 * Clears first, so markets missing from the new list are dropped; a later entry with a
	 * duplicate id overwrites the earlier one.
	 */
	public static synchronized void setMarketData(List<Market> list) {
		markets.clear();
		for (Market market : list)
			markets.put(market.id, market);
	}

	public static synchronized void clearMarketData() {
		markets.clear();
	}

	public static synchronized Market getMarketById(int marketId) {
		return markets.get(marketId);
	}

	public static boolean isCanConnectClientAndDriver(int marketId) {
		Market market = getMarketById(marketId);
		return market != null && market.canConnectClientAndDriver;
	}

	public static boolean isUseCall(int marketId) {
		Market market = getMarketById(marketId);
		return market != null && market.useCall;
	}
}
