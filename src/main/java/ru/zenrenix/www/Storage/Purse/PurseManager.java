package ru.zenrenix.www.Storage.Purse;

import android.app.Activity;
import android.text.TextUtils;

import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * The driver's purse at the pay gateway, which receives the card payments for orders.
 */
public class PurseManager {
    private static volatile PurseManager instance;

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
        throw new UnsupportedOperationException("gap");
    }

    /** Deletes the purse at the pay gateway. */
    private void delete() {
        throw new UnsupportedOperationException("gap");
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

    /** The listener is called at once and again whenever the purse changes. */
    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        if (updateListener != null) updateListener.update();
    }

    public void showPurseDeleteDialog(Activity activity) {
        new DialogMsg(activity).showMessageWithOkAndCancel(R.string.purse, activity.getString(R.string.s_purse_delete_question),
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) delete();
                    }
                });
    }
}
