package ru.zenrenix.www.zello;

/** Sign-in to the Zello push-to-talk radio (an outside app) with the Zello settings. */
public class ZelloManager {
	private static volatile ZelloManager instance;

	public static ZelloManager getInstance() {
		ZelloManager manager = instance;
		if (manager == null) {
			synchronized (ZelloManager.class) {
				manager = instance;
				if (manager == null)
					instance = manager = new ZelloManager();
			}
		}
		return manager;
	}

	public void signInZello() {
		throw new UnsupportedOperationException("gap");
	}
}
