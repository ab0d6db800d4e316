/*
 * Shows the driver's message conversations: fixed rows for news, the system chain "@" and the
 * dispatcher chain "0", above a ListView of every chain that DrvMessages returns. onViewCreated
 * builds the adapter and wires click handlers that open the news list, a new-message screen or a
 * personal conversation by opponent key. While resumed the fragment is DrvMessages' chain update
 * listener, and it clears that on pause; update() runs on resume and whenever that listener is
 * invoked. configureChain and setChatRow fill both the fixed rows and the adapter rows, so both
 * layouts must share the same child view ids.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.DriverMessage.MessageChain;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.ui.NewMessageAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Utils;

public class ChatsFragment extends CommonFragment implements UpdateListener {

    /**
     * Created in onViewCreated and null before it, which is why update() checks it.
     */
    private ChatsAdapter chatsAdapter;


    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.lv_chats);
        chatsAdapter = new ChatsAdapter(getActivity(), DrvMessages.getMessageChains());
        listView.setAdapter(chatsAdapter);
        view.findViewById(R.id.simpleButtonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without driver messaging, the button opens a conversation directly: "*" when
                // all-drivers messages are enabled, otherwise "0", the same key the dispatcher row
                // opens.
                if (ServerSettings.isDriverMessages()) {
                    NewMessageAct.show(getActivity());
                } else if (ServerSettings.isAllDriversMessages()) {
                    //всем
                    DrvMessages.showPersonalMessages(getActivity(), "*");
                } else {
                    //диспетчер
                    DrvMessages.showPersonalMessages(getActivity(), "0");
                }
            }
        });

        view.findViewById(R.id.message_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsListAct.show(getActivity());
            }
        });

        view.findViewById(R.id.message_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrvMessages.showPersonalMessages(getActivity(), "@");
            }
        });

        view.findViewById(R.id.message_disp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrvMessages.showPersonalMessages(getActivity(), "0");
            }
        });

        // getActivity() is null when the fragment is not attached, so the title is only set when
        // an activity exists.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.btn_messages);
        }

    }

    public void onResume() {
        super.onResume();
        // Registering before update() means changes made while paused are shown at once and later
        // changes arrive through the listener.
        DrvMessages.setUpdateChainListener(this);
        update();
    }

    public void onPause() {
        super.onPause();
        // Clearing the listener stops DrvMessages from calling update() on a fragment that is no
        // longer in the foreground.
        DrvMessages.setUpdateChainListener(null);
    }

    public void update() {

        if (chatsAdapter != null) {
            // The adapter keeps only a reference, so it is pointed at whatever list DrvMessages
            // returns now before the ListView is told to redraw.
            chatsAdapter.chains = DrvMessages.getMessageChains();
            chatsAdapter.notifyDataSetChanged();
        }

        final View view = getView();
        if (view != null) {
            // The add button is shown only when one of the two messaging settings is on, matching
            // the first two branches of its click handler.
            view.findViewById(R.id.simpleButtonAdd).setVisibility(ServerSettings.isDriverMessages() || ServerSettings.isAllDriversMessages() ? View.VISIBLE : View.GONE);

            String time = "";
            String label = getString(R.string.news);
            String info = "";
            // With no news, info and time stay empty. The badge string is the unread count as
            // text, for example 3 unread gives "3", and an empty string when there are none, which
            // hides the badge.
            NewsItem newsItem = News.getLastNews();
            if (newsItem != null) {
                info = newsItem.header;
                time = Utils.unixDate2Text(getContext(), newsItem.changeTimeSec);
            }

            setChatRow(view.findViewById(R.id.message_news), label, info, time, News.getUnreadCount() > 0 ? "" + News.getUnreadCount() : "", R.drawable.ic_news);

            // getMessageChainOrCreate gives these two rows a chain to render even before any
            // message exists for "@" or "0".
            final MessageChain systemMsg = DrvMessages.getMessageChainOrCreate("@");
            configureChain(view.findViewById(R.id.message_system), systemMsg);

            final MessageChain dispMsg = DrvMessages.getMessageChainOrCreate("0");
            configureChain(view.findViewById(R.id.message_disp), dispMsg);
        }

    }

    private void configureChain(View view, MessageChain chain) {
        setChatRow(view, chain.getTitleRow(getContext()), chain.getLastText(), chain.getLastTimeStr(), chain.getNewCountStr(), chain.getIconByOpponent());
    }

    /**
     * The row must contain tv_text, tv_info, tv_time, badge_text and imageView. The badge shows
     * Utils.getBigCounterStr(count), but whether it is visible depends on the raw count being
     * empty.
     */
    private void setChatRow(View view, String label, String info, String time, String count, int icon) {
        ((TextView) view.findViewById(R.id.tv_text)).setText(label);
        ((TextView) view.findViewById(R.id.tv_info)).setText(info);
        ((TextView) view.findViewById(R.id.tv_time)).setText(time);

        ((TextView) view.findViewById(R.id.badge_text)).setText(Utils.getBigCounterStr(count));
        view.findViewById(R.id.badge_text).setVisibility(count.isEmpty() ? View.GONE : View.VISIBLE);
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource(icon);
    }


    /**
     * Renders each chain with the outer fragment's configureChain, so list rows look like the
     * fixed system and dispatcher rows.
     */
    private class ChatsAdapter extends BaseAdapter {

        private ArrayList<MessageChain> chains;
        private Activity activity;

        ChatsAdapter(Activity act, ArrayList<MessageChain> chains) {
            super();
            this.activity = act;
            this.chains = chains;
        }

        public Object getItem(int position) {
            return chains.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            // A null list is shown as zero rows instead of failing.
            return chains != null ? chains.size() : 0;
        }

        /**
         * Recycles convertView when given. The click listener is replaced on every bind, so a
         * reused row opens the chain now at its position, not the one it showed before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = activity.getLayoutInflater().inflate(R.layout.row_chat, null);

            final MessageChain chain = (MessageChain) getItem(position);
            // When the chain is null, the view is returned without being filled or given a new
            // listener.
            if (chain != null) {
                configureChain(v, chain);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrvMessages.showPersonalMessages(activity, chain.opponent);
                    }
                });

            }
            return v;
        }
    }
}
