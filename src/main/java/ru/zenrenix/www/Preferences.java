/*
 * Static reads and writes of the app's settings, always through getPrefs. getPrefs registers one
 * change listener on the default SharedPreferences and registers it again if another instance
 * comes back. The listener sends an empty message to the Zello handler or to the park-grid handler
 * when a matching key changes. The getters supply the defaults, so an unset key reads, for
 * example, as the day theme or a 4 by 2 portrait grid.
 */
package ru.zenrenix.www;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

/**
 * The app's settings: static reads and writes over the default SharedPreferences. The settings
 * screen edits the same keys. A change of a Zello key (its name holds "zello") or of the park
 * grid fires the handler set for it.
 */
public class Preferences {
	// Соединение
	public static final String SERVER_HOST = "serverHost";
	/**
	 * Stored as an int and read with getInt.
	 */
	public static final String SERVER_PORT = "serverPort";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String IS_CANDIDATE_PASSWORD = "isCandidatePassword";
	public static final String CAR_ID = "carId";
	// Адреса служб (приём кандидатов, платёжный шлюз, маршруты)
	public static final String CANDIDATE_API_URL = "candidateApiUrl";
	/**
	 * PayGateAPI appends method names directly to this address.
	 */
	public static final String PAY_GATE_URL = "payGateUrl";
	public static final String ROUTE_SERVICE_URL = "routeServiceUrl";
	// Вход
	public static final String AUTH_BEFORE_START = "authBeforeStart";
	public static final String EDIT_DRIVER_ID_BEFORE_START = "editDriverIdBeforeStart";
	public static final String EDIT_CAR_ID_BEFORE_START = "editCarIdBeforeStart";
	public static final String USE_DRIVER_CANDIDATE = "useDriverCandidate";
	public static final String SHOW_DRIVER_CANDIDATE_AUTH = "showDriverCandidateAuth";
	public static final String AUTO_BEGIN_END_SHIFT = "autoBeginEndShift";
	// Интерфейс
	public static final String LANG = "lang";
	public static final String DAY_THEME = "dayTheme";
	public static final String NORM_FONT_THEME = "normFontTheme";
	public static final String NO_SCREEN_TIMEOUT = "noScreenTimeout";
	public static final String FREE_ORDER_SHOW_MESSAGE_PERIOD = "freeOrderShowMessagePeriod";
	public static final String PORT_PARK_ROWS = "portParkRows";
	public static final String PORT_PARK_COLS = "portParkCols";
	public static final String LAND_PARK_ROWS = "landParkRows";
	public static final String LAND_PARK_COLS = "landParkCols";
	// Устройства и приложения
	public static final String USE_NAVIGATOR = "useNavigator";
	public static final String USE_ZELLO = "useZello";
	public static final String ZELLO_NETWORK = "zelloNetwork";
	public static final String ZELLO_USER_NAME = "zelloUserName";
	public static final String ZELLO_PASSWORD = "zelloPassword";
	public static final String USE_OBD = "useOBD";
	public static final String USE_LIFE_PAY_READER = "useLifePayReader";
	public static final String USE_2CAN_READER = "use2CanReader";

	/**
	 * Gets message 0 on any Zello key change; while null, nobody is told.
	 */
	private static Handler zelloPrefWasChangedHandler = null;
	private static Handler parkPrefWasChangedHandler = null;

	/** Held here: SharedPreferences keeps its listeners only weakly. */
	private static final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// A null key gets no handling, so no handler fires for it.
					if (key == null) return;
					// Lower-casing lets "useZello" match too, so all four Zello keys fire the
					// handler.
					if (key.toLowerCase().contains("zello") && zelloPrefWasChangedHandler != null)
						zelloPrefWasChangedHandler.sendEmptyMessage(0);
					// Only the four grid keys; any other key leaves the park handler alone.
					if ((key.equals(PORT_PARK_ROWS) || key.equals(PORT_PARK_COLS) || key.equals(LAND_PARK_ROWS)
							|| key.equals(LAND_PARK_COLS)) && parkPrefWasChangedHandler != null)
						parkPrefWasChangedHandler.sendEmptyMessage(0);
				}
			};

	/** the preferences the change listener is registered on */
	private static SharedPreferences registered = null;

	private static SharedPreferences getPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Core.getApplication());
		// Registers the listener on first use, and again only when a different instance is
		// returned.
		if (prefs != registered) {
			prefs.registerOnSharedPreferenceChangeListener(changeListener);
			registered = prefs;
		}
		return prefs;
	}

	public static String getString(String key, String def) {
		return getPrefs().getString(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return getPrefs().getBoolean(key, def);
	}

	public static int getInt(String key, int def) {
		return getPrefs().getInt(key, def);
	}

	public static void setValue(String key, boolean value) {
		// apply writes in the background; reads made right after already see the new value.
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public static void setValue(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	public static void setValue(String key, String value) {
		getPrefs().edit().putString(key, value).apply();
	}

	/**
	 * One handler each: a new one replaces the old, and null stops the messages.
	 */
	public static void setZelloPrefWasChangedHandler(Handler handler) {
		zelloPrefWasChangedHandler = handler;
	}

	public static void setParkPrefWasChangedHandler(Handler handler) {
		parkPrefWasChangedHandler = handler;
	}

	// Соединение

	public static String getServerHost() {
		return getString(SERVER_HOST, "");
	}

	/** 0 while no port is set. */
	public static int getServerPort() {
		return getInt(SERVER_PORT, 0);
	}

	/** True while the server address or port is not filled in. */
	public static boolean isEmptyNetworkPreference() {
		// For example, a host of " " trims to empty, and a port of 0 is unset; either one makes
		// this true.
		return getServerHost().trim().length() == 0 || getServerPort() <= 0;
	}

	public static String getLogin() {
		return getString(LOGIN, "");
	}

	public static void setLogin(String login) {
		setValue(LOGIN, login);
	}

	public static String getPassword() {
		return getString(PASSWORD, "");
	}

	/** isCandidatePassword: the password is the one the server gave the driver candidate. */
	public static void setPassword(String password, boolean isCandidatePassword) {
		// One edit, so the password and its flag always change together.
		getPrefs().edit().putString(PASSWORD, password).putBoolean(IS_CANDIDATE_PASSWORD, isCandidatePassword).apply();
	}

	/** "0" while no car is set. */
	public static String getCarId() {
		return getString(CAR_ID, "0");
	}

	public static void setCarId(String carId) {
		setValue(CAR_ID, carId);
	}

	// Вход

	public static boolean getAuthBeforeStart() {
		// On unless it was turned off.
		return getBoolean(AUTH_BEFORE_START, true);
	}

	public static boolean getEditDriverIdBeforeStart() {
		return getBoolean(EDIT_DRIVER_ID_BEFORE_START, true);
	}

	public static boolean getEditCarIdBeforeStart() {
		return getBoolean(EDIT_CAR_ID_BEFORE_START, false);
	}

	public static boolean useDriverCandidate() {
		return getBoolean(USE_DRIVER_CANDIDATE, false);
	}

	/** The login screen as a candidate's: only while candidates are used at all. */
	public static boolean showDriverCandidateAuth() {
		// For example, the candidate login stays off while candidates are unused, even if the show
		// flag is true.
		return useDriverCandidate() && getBoolean(SHOW_DRIVER_CANDIDATE_AUTH, false);
	}

	public static boolean getAutoBeginEndShift() {
		return getBoolean(AUTO_BEGIN_END_SHIFT, false);
	}

	// Интерфейс

	public static boolean isDayTheme() {
		return getBoolean(DAY_THEME, true);
	}

	/** The style of the screens. */
	public static int getTheme() {
		// Day style by default, since the day theme defaults to true.
		return isDayTheme() ? R.style.NewDay : R.style.NewNight;
	}

	/** False: the large font. */
	public static boolean isNormFontTheme() {
		return getBoolean(NORM_FONT_THEME, true);
	}

	public static boolean getNoScreenTimeout() {
		return getBoolean(NO_SCREEN_TIMEOUT, false);
	}

	/** Seconds a free-order message stays; -1 = no message. */
	public static int getFreeOrderShowMessagePeriod() {
		// 10 seconds when unset.
		return getInt(FREE_ORDER_SHOW_MESSAGE_PERIOD, 10);
	}

	public static int getPortParkRows() {
		// Portrait defaults to 4 rows by 2 columns; landscape to 2 rows by 4 columns.
		return getInt(PORT_PARK_ROWS, 4);
	}

	public static int getPortParkCols() {
		return getInt(PORT_PARK_COLS, 2);
	}

	public static int getLandParkRows() {
		return getInt(LAND_PARK_ROWS, 2);
	}

	public static int getLandParkCols() {
		return getInt(LAND_PARK_COLS, 4);
	}

	// Устройства и приложения

	public static boolean isUseNavigator() {
		// On unless it was turned off.
		return getBoolean(USE_NAVIGATOR, true);
	}

	public static boolean useZello() {
		return getBoolean(USE_ZELLO, false);
	}

	public static String getZelloNetwork() {
		return getString(ZELLO_NETWORK, "");
	}

	public static String getZelloUserName() {
		return getString(ZELLO_USER_NAME, "");
	}

	public static String getZelloPassword() {
		return getString(ZELLO_PASSWORD, "");
	}

	public static boolean isUseOBD() {
		return getBoolean(USE_OBD, false);
	}

	public static void setUseOBD(boolean use) {
		setValue(USE_OBD, use);
	}

	public static boolean useLifePayReader() {
		return getBoolean(USE_LIFE_PAY_READER, false);
	}

	public static boolean use2CanReader() {
		return getBoolean(USE_2CAN_READER, false);
	}

	/** Any card reader is used. */
	public static boolean useMPosReader() {
		// True if either reader is on; when both are on, PaymentInfoStorage uses LifePay for
		// orders.
		return useLifePayReader() || use2CanReader();
	}
}
