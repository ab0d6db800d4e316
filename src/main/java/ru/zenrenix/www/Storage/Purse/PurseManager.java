/*
 * Keeps a cached copy of the driver's purse state in one lazily created instance. Every operation
 * (create, delete, load) goes through request, whose answer overwrites the exist, balance and hint
 * fields and then notifies the single update listener. Setting a listener shows the cached state
 * at once and starts a fresh load when the gateway can be used. Deletion runs only after the user
 * confirms the dialog.
 */
package ru.zenrenix.www.Storage.Purse;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * The driver's purse at the pay gateway, which receives the card payments for orders. The gateway
 * answers each purse request with the purse's state: {"exist", "balance", "hint"}.
 */
public class PurseManager {
    private static volatile PurseManager instance;

    /**
     * Cached values, shown until the first gateway answer replaces them.
     */
    private boolean existPurse = false;
    private float balance = 0;
    private String hint = null;
    private UpdateListener updateListener;

    public static PurseManager getInstance() {
        if (instance == null) {
            synchronized (PurseManager.class) {
                if (instance == null) instance = new PurseManager();
            }
        }
        return instance;
    }

    /** Creates the purse at the pay gateway. */
    public void create(String phone, String email) {
        // Phone and email are sent as the createPurse params; the answer updates the cached state
        // like any other request.
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("email", email);
        request("createPurse", params);
    }

    /** Deletes the purse at the pay gateway. */
    private void delete() {
        request("deletePurse", new JsonObject());
    }

    /** Reads the purse's state from the pay gateway. */
    public void load() {
        request("purse", new JsonObject());
    }

    private void request(String method, JsonObject params) {
        PayGateAPI.request(method, params, new PayGateAPI.IAnswerListener() {
            @Override
            public void onAnswer(JsonObject answer) {
                // All three fields are replaced on every answer. A missing hint becomes null,
                // which isUseHint reports as no hint.
                existPurse = answer.get("exist").getAsBoolean();
                balance = answer.get("balance").getAsFloat();
                hint = answer.has("hint") ? answer.get("hint").getAsString() : null;
                if (updateListener != null) updateListener.update();
            }
        });
    }

    public boolean isUseHint() {
        return !TextUtils.isEmpty(hint);
    }

    /** The gateway's note shown on the purse registration form. */
    public String getHint() {
        return hint;
    }

    public boolean isExistPurse() {
        return existPurse;
    }

    public float getBalance() {
        return balance;
    }

    /**
     * The listener is called at once and again whenever the purse changes; the state is read
     * again from the gateway, where the order payments come to the balance.
     */
    public void setUpdateListener(UpdateListener listener) {
        // The listener runs first with the cached state, then again when the load answer arrives;
        // null just detaches it.
        updateListener = listener;
        if (updateListener != null) {
            updateListener.update();
            if (PayGateAPI.isCanUse()) load();
        }
    }

    public void showPurseDeleteDialog(Activity activity) {
        // Only a confirmed answer sends deletePurse; cancelling leaves the purse as it is.
        new DialogMsg(activity).showMessageWithOkAndCancel(R.string.purse, activity.getString(R.string.s_purse_delete_question),
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) delete();
                    }
                });
    }
}
