/*
 * Keeps all message chains in one static list, which is saved to a file whenever it changes and
 * read back by loadMessages. send adds the driver's message to its chain and hands it to Network.
 * The server's acknowledgement reaches setDelivered, and incoming messages arrive through receive.
 * Each of these changes goes through update(), which saves and then notifies the chain-list
 * listener and the chat listener; each is a single slot that the next set replaces. Marking a
 * chain read only saves and notifies no one.
 */
package ru.zenrenix.www.Storage.DriverMessage;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * The driver's message chains, one per opponent, kept in a file between starts.
 */
public class DrvMessages {
    private static final String FILE_NAME = "driver_messages.dat";
    private static final ArrayList<MessageChain> chains = new ArrayList<>();
    /** Ready texts the driver can insert into a message, as the server sent them. */
    private static final ArrayList<String> templates = new ArrayList<>();
    private static UpdateListener updateChainListener;
    private static UpdateListener updatePersonalListener;
    /** id of the driver's last message; the server's acknowledgement names it */
    private static long lastId = 0;

    @SuppressWarnings("unchecked")
    public static void loadMessages(Context context) {
        // Cleared first, so an unreadable file or one holding another type leaves no chains
        // instead of stale ones.
        chains.clear();
        try {
            Object stored = Utils.loadFileBySerializable(FILE_NAME);
            // Anything other than an ArrayList, null included, is ignored.
            if (stored instanceof ArrayList) {
                chains.addAll((ArrayList<MessageChain>) stored);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void save() {
        try {
            // A copy of the list is written, so the file gets the chains as they are at this
            // moment.
            Utils.saveFileBySerializable(FILE_NAME, new ArrayList<>(chains));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The chains that have no fixed row: all but the dispatcher "0" and the system "@".
     */
    public static ArrayList<MessageChain> getMessageChains() {
        ArrayList<MessageChain> result = new ArrayList<>();
        for (MessageChain chain : chains) {
            if (!chain.isDisp() && !chain.isSystem()) result.add(chain);
        }
        return result;
    }

    public static MessageChain getMessageChainOrCreate(String opponent) {
        for (MessageChain chain : chains) {
            // Opponents match by exact string. A chain created here joins the list at once, but it
            // reaches the file only through a later save.
            if (chain.opponent.equals(opponent)) return chain;
        }
        MessageChain chain = new MessageChain(opponent);
        chains.add(chain);
        return chain;
    }

    public static ArrayList<String> getTemplates() {
        return templates;
    }

    public static void setTemplates(ArrayList<String> list) {
        templates.clear();
        // The list object stays the same, so callers holding getTemplates() see the new texts.
        templates.addAll(list);
    }

    public static int getUnreadMessageCount() {
        int count = 0;
        for (MessageChain chain : chains) {
            count += chain.getNewCount();
        }
        return count;
    }

    public static void showPersonalMessages(Context ctx, String opponent) {
        PersonalMessagesAct.show(ctx, opponent);
    }

    public static void setUpdateChainListener(UpdateListener listener) {
        updateChainListener = listener;
    }

    /** The chat screen leaving (null) keeps its chain's read state and mute flag in the file. */
    public static void setUpdatePersonalListener(UpdateListener listener) {
        updatePersonalListener = listener;
        if (listener == null) save();
    }

    private static void update() {
        save();
        if (updateChainListener != null) updateChainListener.update();
        if (updatePersonalListener != null) updatePersonalListener.update();
    }

    /**
     * Marks the chain read. Nothing changes for a null chain or one with nothing unread.
     */
    public static void removeUnreadedMessages(MessageChain chain) {
        // Returns early only when neither the chain flag nor getNewCount shows anything new.
        if (chain == null || (!chain.hasNew && chain.getNewCount() == 0)) return;
        for (PersonalMessage message : chain) {
            message.isNew = false;
        }
        chain.hasNew = false;
        // Only saves; the listeners are not notified here.
        save();
    }

    /** The driver's message goes to the server; it is delivered once the server acknowledges it. */
    public static void send(Context context, String opponent, String text) {
        PersonalMessage message = new PersonalMessage();
        // Ids always increase: if the clock reads 1000 and lastId is already 1000, the id becomes
        // 1001, so two sends in the same millisecond still get distinct ids for the
        // acknowledgement.
        message.id = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        message.text = text;
        // Time comes from the server's clock, divided by 1000 to get seconds, the same unit
        // receive gets.
        message.timeStr = Utils.unixDate2Text(context, Core.getServerCurrentTimeMillis() / 1000);
        getMessageChainOrCreate(opponent).add(message);
        update();
        // Sent after the local save and notification, so the message appears undelivered right
        // away.
        Network.getInstance().sendDriverMessage(message.id, opponent, text);
    }

    public static void setDelivered(long id) {
        for (MessageChain chain : chains) {
            for (PersonalMessage message : chain) {
                // Incoming messages are skipped, so only the driver's own message with that id is
                // marked.
                if (message.id == id && !message.incoming) message.delivered = true;
            }
        }
        // update runs even when no message matched the id.
        update();
    }

    /** A message from the opponent; the driver hears of it unless the chain is muted. */
    public static void receive(String opponent, String text, long timeSec) {
        PersonalMessage message = new PersonalMessage();
        message.text = text;
        message.timeStr = Utils.unixDate2Text(Core.getApplication(), timeSec);
        message.incoming = true;
        message.isNew = true;
        message.delivered = true;
        MessageChain chain = getMessageChainOrCreate(opponent);
        chain.add(message);
        chain.hasNew = true;
        update();
        // The mute check comes after update, so a muted chain still stores the message and is
        // marked hasNew.
        if (!chain.isMute()) {
            Core.showToastNewMessage(text);
            SoundWrapper.getInstance().playEvent(SoundEvents.InternalMessage);
        }
    }

    /**
     * Deletes the whole chain, or only its messages marked del. An emptied chain is dropped.
     */
    public static void deleteMessageInChain(MessageChain chain, boolean all) {
        if (all) {
            chain.clear();
        } else {
            Iterator<PersonalMessage> iterator = chain.iterator();
            while (iterator.hasNext()) {
                // Removing through the iterator keeps the loop valid while messages are deleted.
                if (iterator.next().del) iterator.remove();
            }
        }
        // The chain leaves the list and, once update has saved, the file as well.
        if (chain.isEmpty()) chains.remove(chain);
        update();
    }
}
