package ru.zenrenix.www.PayGate;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Client of the pay gateway: bank cards, balance top-up and the driver's purse. The gateway knows
 * the driver by the crew's market id.
 */
public class PayGateAPI {
    private static String marketCrewId = null;
    private static PayGateSettings settings = null;

    /** Null until the settings are loaded from the gateway. */
    public static PayGateSettings getSettings() {
        return settings;
    }

    public static void setMarketCrewId(String id) {
        marketCrewId = id;
    }

    public static void loadSettings(Activity activity) {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean isCanUse() {
        return !TextUtils.isEmpty(marketCrewId) && settings != null;
    }
}
