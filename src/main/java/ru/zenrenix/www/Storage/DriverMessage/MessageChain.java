/*
 * Models one chat thread as a list of messages plus per-thread flags. Builds what a chat list row
 * shows from that list: a title and icon chosen by the special opponent codes, the last message's
 * text and time, and the unread count. List order matters, because the last element is taken as
 * the latest message.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;

import java.util.ArrayList;

import ru.zenrenix.www.R;

/**
 * One conversation, oldest message first. The opponent "0" is the dispatcher, "@" the system,
 * "*" all drivers; any other opponent is a driver.
 */
public class MessageChain extends ArrayList<PersonalMessage> {
    /**
     * Compared against the special codes below; any other value is shown as the name itself.
     */
    public String opponent;
    public boolean mute = false;
    public boolean hasNew = false;

    public MessageChain(String opponent) {
        this.opponent = opponent;
    }

    public boolean isDisp() {
        return "0".equals(opponent);
    }

    public boolean isSystem() {
        return "@".equals(opponent);
    }

    public boolean isAll() {
        return "*".equals(opponent);
    }

    public boolean isMute() {
        return mute;
    }

    public String getOpponentName(Context context) {
        if (isDisp()) return context.getString(R.string.opponent_name_disp);
        if (isAll()) return context.getString(R.string.opponent_name_all);
        if (isSystem()) return context.getString(R.string.opponent_name_system);
        return opponent;
    }

    public String getTitleRow(Context context) {
        return getOpponentName(context);
    }

    /**
     * Returns an empty string for an empty chain, so a row can be bound before any message
     * arrives.
     */
    public String getLastText() {
        return isEmpty() ? "" : get(size() - 1).text;
    }

    public String getLastTimeStr() {
        return isEmpty() ? "" : get(size() - 1).timeStr;
    }

    /**
     * Counts every message still flagged isNew, not only the trailing ones; for example, flags
     * new, read, new give 2.
     */
    int getNewCount() {
        int count = 0;
        for (PersonalMessage message : this) {
            if (message.isNew) count++;
        }
        return count;
    }

    /** Empty when nothing is unread, which hides the badge. */
    public String getNewCountStr() {
        int count = getNewCount();
        return count > 0 ? "" + count : "";
    }

    public int getIconByOpponent() {
        if (isDisp()) return R.drawable.ic_disp;
        if (isAll()) return R.drawable.ic_all_driver;
        if (isSystem()) return R.drawable.ic_about;
        return R.drawable.ic_nav_driver;
    }
}
