/*
 * Keeps the card list the pay gateway last returned and tells one UpdateListener when it changes.
 * addBankCards and load both go through request(), which sends the call through PayGateAPI. The
 * answer either opens the gateway's card form in the browser or replaces the whole list with the
 * cards it contains. setUpdateListener shows the cached list first, then reloads it when the
 * gateway can be used.
 */
package ru.zenrenix.www.Storage.BankCard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The driver's bank cards registered at the pay gateway. The gateway answers each card request
 * with the authorised cards, {"cards": [{"cardNumber": masked number}]}; to register in WebForm
 * mode it gives the address of its own card form instead ("formUrl"), opened in the browser.
 */
public class BankCardStorage {
    /**
     * volatile, so that the double-checked getInstance sees a fully built instance.
     */
    private static volatile BankCardStorage instance;

    private ArrayList<BankCard> authBankCards = new ArrayList<>();
    private UpdateListener updateListener;

    public static BankCardStorage getInstance() {
        if (instance == null) {
            synchronized (BankCardStorage.class) {
                if (instance == null) instance = new BankCardStorage();
            }
        }
        return instance;
    }

    /** Registers the card at the pay gateway. */
    public void addBankCards(BankCard card) {
        // Gson turns the card's fields into a JSON object keyed by field name, and that object
        // becomes the request's parameters.
        request("addCard", (JsonObject) new Gson().toJsonTree(card));
    }

    /** Reads the authorised cards from the pay gateway. */
    public void load() {
        request("cards", new JsonObject());
    }

    private void request(final String method, JsonObject params) {
        PayGateAPI.request(method, params, new PayGateAPI.IAnswerListener() {
            @Override
            public void onAnswer(JsonObject answer) {
                // A formUrl answer carries no card list; returning here leaves the list and the
                // listener untouched.
                if (answer.has("formUrl")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(answer.get("formUrl").getAsString()));
                    // Outside an Activity, startActivity needs FLAG_ACTIVITY_NEW_TASK.
                    Core.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                }
                // The list is replaced, not merged, so a card the gateway no longer returns
                // disappears here too.
                authBankCards = new Gson().fromJson(answer.get("cards"), new TypeToken<ArrayList<BankCard>>() {}.getType());
                if (method.equals("addCard"))
                    Core.showToast(R.string.s_card_added);
                if (updateListener != null) updateListener.update();
            }
        });
    }

    public ArrayList<BankCard> getAuthBankCardList() {
        return authBankCards;
    }

    public boolean isCanAddCard() {
        return PayGateAPI.isCanUse();
    }

    /** The registered cards' numbers, one per line. */
    public String getCardStringList(Context context) {
        // An empty list gives a ready-made text instead of an empty string. Otherwise
        // TextUtils.join calls each card's toString, so two cards give their two numbers on two
        // lines.
        if (authBankCards.isEmpty()) return context.getString(R.string.s_no_bank_cards);
        return TextUtils.join("\n", authBankCards);
    }

    /**
     * The listener is called at once and again whenever the list changes; the list is read again
     * from the gateway, where a card registered on its form appears.
     */
    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        if (updateListener != null) {
            updateListener.update();
            if (PayGateAPI.isCanUse()) load();
        }
    }
}
