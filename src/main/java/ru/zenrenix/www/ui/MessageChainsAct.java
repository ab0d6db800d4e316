/*
 * Lists the driver's message conversations above three fixed rows: news, the system chain "@" and
 * the dispatcher chain "0". update() reloads the chains from DrvMessages, refreshes the list
 * through CommonListAct, and fills the news caption and the two fixed rows. While resumed, the
 * screen registers itself with DrvMessages as the chain update listener, and it drops that
 * registration only when it finishes. The floating add button chooses how a new conversation
 * starts from the server settings. Rows, caption and layouts reach CommonListAct through the
 * overridden hooks.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.utils.Logger;

public class MessageChainsAct extends CommonListAct {

    /**
     * Null until the first update(); getListCount() counts null as empty.
     */
    private ArrayList<MessageChain> chains;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected Object getListItem(final int position) {
        // No bounds or null check, so callers must pass positions below getListCount().
        return chains.get(position);
    }

    @Override
    protected int getListCount() {
        return chains != null? chains.size(): 0;
    }

    @Override
    protected void onClickItem(final int position, View v) {
        MessageChain item = (MessageChain) getListItem(position);
        // Opens the conversation with the chain's opponent id.
        if (item != null) DrvMessages.showPersonalMessages(this, item.opponent);
    }

    @Override
    protected void configureView(final int position, final View v) {
        final MessageChain item = (MessageChain) getListItem(position);
        if (item != null) configureChain(item, v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so this screen is the current chain listener.
        DrvMessages.setUpdateChainListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only when finishing, so a screen that is merely covered stays registered.
        if (isFinishing()) DrvMessages.setUpdateChainListener(null);
    }

    @Override
    public void update() {
        try {
            // The chains are reloaded first, so the base list update that follows works with the
            // new data.
            chains = DrvMessages.getMessageChains();
            super.update();

            {
                final TextView tv = ((TextView) findViewById(R.id.message_news));
                final int unreadCount = News.getUnreadCount();
                // With 3 unread items the caption is the news string followed by "(3)" on a blue
                // row; with none it is the plain string on the normal row.
                final String newsText = getString(R.string.news) + (unreadCount > 0 ? "(" + unreadCount + ")" : "");
                tv.setBackgroundResource(unreadCount > 0 ? R.drawable.sel_row_blue : R.drawable.sel_row);
                tv.setText(newsText);
            }

            {
                final View chainSys = findViewById(R.id.message_system);
                // The "@" and "0" chains sit in fixed rows outside the list, and they are created
                // when missing so these rows always have a chain to show.
                configureChain(DrvMessages.getMessageChainOrCreate("@"), chainSys);

                final View chainDisp = findViewById(R.id.message_disp);
                configureChain(DrvMessages.getMessageChainOrCreate("0"), chainDisp);
            }
        } catch (Exception e) {
            // Any failure during the refresh is only logged, so the screen can be left partly
            // updated.
            Logger.error(e);
        }
    }

    private void init() {
        setViewVisibility(R.id.fab_add_button, isAddButtonVisible());
        findViewById(R.id.fab_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If personal driver messages are allowed, the picker screen opens to choose a
                // recipient. Otherwise, if all-driver messages are allowed, the "*" conversation
                // opens directly. In any other case the dispatcher conversation "0" opens.
                if (ServerSettings.isDriverMessages()) NewMessageAct.show(MessageChainsAct.this);
                else if (ServerSettings.isAllDriversMessages()) DrvMessages.showPersonalMessages(MessageChainsAct.this, "*");
                else DrvMessages.showPersonalMessages(MessageChainsAct.this, "0");
            }
        });
        findViewById(R.id.message_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsListAct.show(MessageChainsAct.this);
            }
        });
        findViewById(R.id.message_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrvMessages.showPersonalMessages(MessageChainsAct.this, "@");
            }
        });
        findViewById(R.id.message_disp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrvMessages.showPersonalMessages(MessageChainsAct.this, "0");
            }
        });
    }

    private boolean isAddButtonVisible() {
        // Uses the same two settings as the first two branches of the add button handler.
        return ServerSettings.isDriverMessages() || ServerSettings.isAllDriversMessages();
    }


    /**
     * Fills a row's title, last text and last time, and rows of chains with new messages get the
     * blue background.
     */
    private void configureChain(final MessageChain chain, final View v) {
        final TextView textView = (TextView) v.findViewById(R.id.tv_text);
        textView.setText(chain.getTitleRow(this));

        final TextView info = (TextView) v.findViewById(R.id.tv_info);
        info.setText(chain.getLastText());

        final TextView time = (TextView) v.findViewById(R.id.tv_time);
        time.setText(chain.getLastTimeStr());

        v.setBackgroundResource(chain.hasNew ? R.drawable.sel_row_blue : R.drawable.sel_row);
    }

    /**
     * Unlike the other show methods, this one catches every Exception and logs it before returning
     * false.
     */
    public static boolean show(final Context ctx) {
        try {
            Intent intent = new Intent(ctx, MessageChainsAct.class);
            // An existing instance is brought forward instead of a second one being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }

        return false;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.btn_messages;
    }

    @Override
    protected int getContentView() {
        return R.layout.message_chains;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.simple_list_row;
    }
}
