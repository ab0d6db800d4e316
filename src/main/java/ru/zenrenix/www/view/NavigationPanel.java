/*
 * Builds a bar of four buttons in code, plus a badge TextView placed right after the messages
 * button; every constructor calls create() to do this. A click on a button first restyles the bar
 * through setSelected() and then forwards the click to the one OnPanelClickListener. setSelected()
 * greys every button through makeAllInactive() and then tints only the chosen one blue.
 * selectedItem keeps the last known id passed to setSelected(). The click handlers call the
 * listener without a null check, so setOnPanelClickListener() has to run before the user can tap a
 * button.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class NavigationPanel extends LinearLayout {

    /**
     * Item ids accepted by setEnabled(), setSelected() and setBadgeText(); no constant is 0, so 0
     * in selectedItem means nothing has been selected yet.
     */
    public static final int MY_ORDERS = 1;
    public static final int HOME      = 2;
    public static final int MESSAGES  = 3;
    public static final int MORE      = 4;

    Button         buttonHome;
    Button         buttonOrders;
    Button         buttonMore;
    Button         buttonMessages;
    /**
     * Used to load drawables and to build the badge; text and tint colours are resolved against
     * Core.getApplication() instead.
     */
    Context        context;
    TextView       messageBadgeText;
    /**
     * Stays 0 after construction until setSelected() gets one of the four ids.
     */
    int            selectedItem;
    /**
     * Null until setOnPanelClickListener(); each button click dereferences it.
     */
    private OnPanelClickListener onPanelClickListener;

    public NavigationPanel(Context context) {
        super(context);
        create(context);
    }

    public NavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        create(context);
    }

    public boolean isShow() {
        return this.getVisibility() == View.VISIBLE;
    }

    public void setOnPanelClickListener(OnPanelClickListener listener) {
        onPanelClickListener = listener;
    }

    /**
     * Both arguments are resource ids, not colour values. mutate() gives this drawable its own
     * state, so the tint does not spread to other drawables loaded from the same resource. wrap()
     * lets the compat tint work on older API levels. Each call builds a new Drawable.
     */
    private Drawable setDrawableTintColor(int res, int color) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, res).mutate());
        DrawableCompat.setTint(drawable, (ContextCompat.getColor(Core.getApplication(), color)));
        return drawable;
    }

    /**
     * Sets grey text and a grey top icon on all four buttons, leaving none highlighted. Callers
     * run it before any highlight and at the end of create().
     */
    private void makeAllInactive() {
        buttonOrders.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonHome.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonMessages.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonMore.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonOrders.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_current_order_enable, android.R.color.darker_gray), null, null);
        buttonHome.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_home_black_24dp, android.R.color.darker_gray), null, null);
        buttonMessages.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_local_post_office, android.R.color.darker_gray), null, null);
        buttonMore.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_menu_more, android.R.color.darker_gray), null, null);
    }

    /**
     * A different signature from View.setEnabled(boolean), so it does not replace it. It only
     * toggles whether one button is enabled and does not change its colours. Unknown ids do
     * nothing.
     */
    public void setEnabled(int item, boolean enabled) {
        switch (item) {
            case MY_ORDERS:
                buttonOrders.setEnabled(enabled);
                break;
            case HOME:
                buttonHome.setEnabled(enabled);
                break;
            case MESSAGES:
                buttonMessages.setEnabled(enabled);
                break;
            case MORE:
                buttonMore.setEnabled(enabled);
                break;
            default:
                break;
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Takes an item id, so it sits alongside View.setSelected(boolean) rather than overriding it.
     * It does not notify the listener, so calling it from code only changes the look. Example:
     * setSelected(MESSAGES) greys all four, tints the messages icon and text blue_main, and sets
     * selectedItem to 3.
     */
    public void setSelected(int item) {
        // Greying everything first is what keeps at most one button highlighted.
        makeAllInactive();
        switch (item) {
            case MY_ORDERS:
                selectedItem = MY_ORDERS;
                buttonOrders.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_current_order_enable, R.color.blue_main), null, null);
                buttonOrders.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case HOME:
                selectedItem = HOME;
                buttonHome.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_home_black_24dp, R.color.blue_main), null, null);
                buttonHome.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case MESSAGES:
                selectedItem = MESSAGES;
                buttonMessages.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_local_post_office, R.color.blue_main), null, null);
                buttonMessages.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case MORE:
                selectedItem = MORE;
                buttonMore.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_menu_more, R.color.blue_main), null, null);
                buttonMore.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            // An unknown id leaves every button grey but keeps the previous selectedItem.
            default:
                break;
        }
    }

    private void create(Context context) {
        this.context = context;
        // One params object is shared by all four buttons, each with the same 0.25 weight, so they
        // get equal shares of the bar. The badge gets its own wrap-content params without weight.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f);

        buttonOrders = new Button(context);
        buttonOrders.setAllCaps(false);
        buttonOrders.setTextSize(12);
        buttonOrders.setLayoutParams(layoutParams);
        buttonOrders.setBackgroundResource(R.color.white);
        buttonOrders.setText(R.string.btn_my_order);
        buttonOrders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights before notifying the listener, so the bar has already changed when
                // onClickOrders() runs.
                setSelected(MY_ORDERS);
                onPanelClickListener.onClickOrders();
            }
        });

        buttonHome = new Button(context);
        buttonHome.setAllCaps(false);
        buttonHome.setTextSize(12);
        buttonHome.setLayoutParams(layoutParams);
        buttonHome.setBackgroundResource(R.color.white);
        buttonHome.setText(R.string.home);
        buttonHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(HOME);
                onPanelClickListener.onClickHome();
            }
        });

        buttonMessages = new Button(context);
        buttonMessages.setAllCaps(false);
        buttonMessages.setTextSize(12);
        buttonMessages.setLayoutParams(layoutParams);
        buttonMessages.setBackgroundResource(R.color.white);
        buttonMessages.setText(R.string.btn_messages);
        buttonMessages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(MESSAGES);
                onPanelClickListener.onClickMessages();
            }
        });

        buttonMore = new Button(context);
        buttonMore.setAllCaps(false);
        buttonMore.setTextSize(12);
        buttonMore.setLayoutParams(layoutParams);
        buttonMore.setBackgroundResource(R.color.white);
        buttonMore.setText(R.string.btn_more);
        buttonMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(MORE);
                onPanelClickListener.onClickMore();
            }
        });

        // The add order fixes the on-screen order: orders, home, messages, badge, more. This
        // places the badge right after the messages button.
        this.addView(buttonOrders);
        this.addView(buttonHome);
        this.addView(buttonMessages);
        // The badge is visible from the start and shows "!" until setBadgeText() or
        // setBadgeTextVisibility() changes it.
        messageBadgeText = createBadgeTextView();
        this.addView(messageBadgeText);
        this.addView(buttonMore);
        // The panel starts with every button grey and selectedItem still 0.
        makeAllInactive();
    }

    /**
     * Passes an Android visibility value straight to the badge. create() always assigns
     * messageBadgeText, so after construction the null guard does not skip the call.
     */
    public void setBadgeTextVisibility(int visibility) {
        if (null != messageBadgeText)
            messageBadgeText.setVisibility(visibility);
    }

    /**
     * Only MESSAGES has a badge; any other id leaves vName null and nothing happens. Non-empty
     * text makes the badge visible and replaces its text. Null or empty text neither clears nor
     * hides it. Use setBadgeTextVisibility() to hide it.
     */
    public void setBadgeText(int item, CharSequence text) {
        TextView vName = null;
        switch (item) {
            case MESSAGES:
                vName = messageBadgeText;
                break;
        }

        if (null != vName && !TextUtils.isEmpty(text)) {
            vName.setVisibility(VISIBLE);
            vName.setText(text);
        }
    }

    /**
     * White text on the notification_badge background, sized to its content so it takes no share
     * of the weighted width.
     */
    private TextView createBadgeTextView() {
        TextView vName = new TextView(context);
        vName.setTextSize(12);
        vName.setTextColor(ContextCompat.getColor(context, R.color.white));
        vName.setBackgroundResource(R.drawable.notification_badge);
        LinearLayout.LayoutParams linParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vName.setLayoutParams(linParam);
        vName.setText("!");
        return vName;
    }

    /**
     * One callback per button, each called from that button's click after setSelected() has
     * highlighted it.
     */
    public interface OnPanelClickListener {
        void onClickOrders();
        void onClickHome();
        void onClickMessages();
        void onClickMore();
    }

}
