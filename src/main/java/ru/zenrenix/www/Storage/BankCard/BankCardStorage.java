package ru.zenrenix.www.Storage.BankCard;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;

/**
 * The driver's bank cards registered at the pay gateway.
 */
public class BankCardStorage {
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
        throw new UnsupportedOperationException("gap");
    }

    public ArrayList<BankCard> getAuthBankCardList() {
        return authBankCards;
    }

    public boolean isCanAddCard() {
        return PayGateAPI.isCanUse();
    }

    /** The registered cards' numbers, one per line. */
    public String getCardStringList(Context context) {
        if (authBankCards.isEmpty()) return context.getString(R.string.s_no_bank_cards);
        return TextUtils.join("\n", authBankCards);
    }

    /** The listener is called at once and again whenever the list changes. */
    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        if (updateListener != null) updateListener.update();
    }
}
