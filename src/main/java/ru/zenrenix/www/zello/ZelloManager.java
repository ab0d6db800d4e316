/*
 * Keeps one shared sign-in flag for the Zello radio and reports it to the user. signInZello reads
 * the settings afresh each time and is the only place that changes the flag. The icon, display
 * name and status text all derive from that flag and the settings, and are shown together through
 * Core.showZelloToast.
 */
package ru.zenrenix.www.zello;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Sign-in to the Zello push-to-talk radio with the Zello settings (network, user name, password).
 * Zello is an outside app and SDK that can't be had: this is a plain stand-in for it. It keeps
 * the sign-in state, signed in while Zello is on and its settings are filled in, and shows it
 * through Core.showZelloToast; no voice goes anywhere.
 */
public class ZelloManager {
	/**
	 * volatile so that a thread that skips the lock in getInstance sees a fully built instance.
	 */
	private static volatile ZelloManager instance;

	private boolean signedIn = false;

	public static ZelloManager getInstance() {
		// Double-checked: the lock is taken only while no instance exists, and the second read
		// inside it keeps two threads from each creating one.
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

	/** Signs in again with the settings as they are now, or signs out when Zello is off. */
	public void signInZello() {
		// True only when Zello is on and none of the three settings is empty; any empty one leaves
		// the driver signed out.
		signedIn = Preferences.useZello() && !Preferences.getZelloNetwork().isEmpty()
				&& !Preferences.getZelloUserName().isEmpty() && !Preferences.getZelloPassword().isEmpty();
		// The toast is built after the flag is set, so it shows the new state.
		Core.showZelloToast(getStatusImage(), getDisplayName(), getStatus());
	}

	public int getStatusImage() {
		return signedIn ? R.drawable.ic_connect : R.drawable.ic_not_connect;
	}

	/** user@network */
	public String getDisplayName() {
		return Preferences.getZelloUserName() + "@" + Preferences.getZelloNetwork();
	}

	public String getStatus() {
		if (signedIn)
			return Core.getString(R.string.zello_signed_in);
		// When signed out, the text tells "Zello on but settings missing" apart from "Zello off".
		return Core.getString(Preferences.useZello() ? R.string.zello_no_sign_in_data : R.string.zello_signed_out);
	}
}
