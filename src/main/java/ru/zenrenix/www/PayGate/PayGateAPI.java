/*
 * Sends gateway requests one at a time on a single background thread and delivers the answers on
 * the main thread. marketCrewId and settings are shared static state. setMarketCrewId must be
 * called before loadSettings, which clears the settings and refills them only when the gateway
 * answers. Until then isCanUse is false. Loading the cards and the purse follows only after the
 * settings are in place.
 */
package ru.zenrenix.www.PayGate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Client of the pay gateway: bank cards, balance top-up and the driver's purse. The gateway knows
 * the driver by the crew's market id. Each request is a POST of a JSON object with that id to the
 * gateway's address (Preferences.PAY_GATE_URL) plus the method's name; the answer is a JSON
 * object, {"error": text} when the gateway refuses.
 */
public class PayGateAPI {
    /**
     * Used both as the connect timeout and the read timeout: ten seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    private static String marketCrewId = null;
    private static PayGateSettings settings = null;

    /**
     * A single thread, so requests go out in call order, one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Answers are posted to the main thread, so listeners and toasts may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The gateway's answer, on the main thread. */
    public interface IAnswerListener {
        void onAnswer(JsonObject answer);
    }

    /** Null until the settings are loaded from the gateway. */
    public static PayGateSettings getSettings() {
        return settings;
    }

    public static void setMarketCrewId(String id) {
        marketCrewId = id;
    }

    /** The crew's settings, then its cards and purse. */
    public static void loadSettings(Activity activity) {
        // Cleared first, so isCanUse stays false until a new answer arrives; without a crew id the
        // settings remain null.
        settings = null;
        if (TextUtils.isEmpty(marketCrewId))
            return;
        // Empty parameters; request adds the crew id.
        request("settings", new JsonObject(), new IAnswerListener() {
            @Override
            public void onAnswer(JsonObject answer) {
                // Gson fills fields by name; keys missing from the answer keep the defaults that
                // PayGateSettings declares.
                settings = new Gson().fromJson(answer, PayGateSettings.class);
                // Runs only after the settings are set, so the card and purse loads can already
                // read them.
                BankCardStorage.getInstance().load();
                PurseManager.getInstance().load();
            }
        });
    }

    public static boolean isCanUse() {
        return !TextUtils.isEmpty(marketCrewId) && settings != null;
    }

    /** The listener gets the answer; a refusal or no answer is shown to the driver instead. */
    public static void request(String method, final JsonObject params, final IAnswerListener listener) {
        // Changes the caller's object in place.
        params.addProperty("marketCrewId", marketCrewId);
        // The method name is appended directly, so the stored address must end with its own
        // separator; an address ending in "/" plus "settings" gives ".../settings".
        final String url = Preferences.getString(Preferences.PAY_GATE_URL, "").trim() + method;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Enabling output makes HttpURLConnection send a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Closing the writer finishes the body before the answer is read.
                    try (Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                        out.write(params.toString());
                    }
                    // getInputStream throws IOException for an HTTP error status, and a body that
                    // is not a JSON object throws a RuntimeException. Both end in a null answer.
                    answer = JsonParser.parseString(Utils.convertStreamToString(connection.getInputStream())).getAsJsonObject();
                } catch (IOException | RuntimeException e) {
                    Logger.error(e);
                }
                // A final copy of the answer for the main-thread task.
                final JsonObject result = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No answer gives the generic toast, and an "error" key shows the
                        // gateway's text. In either case the listener is never called.
                        if (result == null)
                            Core.showToast(R.string.err_pay_gate);
                        else if (result.has("error"))
                            Core.showToast(result.get("error").getAsString());
                        else
                            listener.onAnswer(result);
                    }
                });
            }
        });
    }
}
