/*
 * Stores the reason list in a synchronized singleton. A null list is turned into an empty one, so
 * readers never get null.
 */
package ru.zenrenix.www.Storage.RefusalReasons;

/** Holds the refusal reasons the server sent; with none, an order is refused without a reason. */
public class RefusalReasonManager {
	private static RefusalReasonManager instance;

	private RefusalReasons refusalReasons = new RefusalReasons();

	public static synchronized RefusalReasonManager getInstance() {
		if (instance == null)
			instance = new RefusalReasonManager();
		return instance;
	}

	public synchronized void setRefusalReasons(RefusalReasons reasons) {
		refusalReasons = reasons != null ? reasons : new RefusalReasons();
	}

	public synchronized RefusalReasons getRefusalReasons() {
		return refusalReasons;
	}

	/**
	 * An empty list, including after setting null, means no dialog is needed.
	 */
	public boolean isNeedShowReasonsDialog() {
		return !getRefusalReasons().isEmpty();
	}
}
