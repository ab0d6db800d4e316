/*
 * Builds a bar of four equally weighted buttons in code: back, queue, prior, alarm. Every
 * constructor calls create() to build them. A click on a button first calls setSelected(), which
 * greys all four through makeAllInactive() and tints the clicked one blue. It then forwards the
 * click to the single OnPanelClickListener. The click handlers call the listener without a null
 * check, so setOnPanelClickListener() must run before the user can tap.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class OrderHomeNavigationPanel extends LinearLayout {
    /**
     * Item ids accepted by setEnabled() and setSelected().
     */
    public static final int BACK = 1;
    public static final int QUEUE = 2;
    public static final int PRIOR = 3;
    public static final int ALARM = 4;
    Button buttonQueue;
    Button buttonPrior;
    Button buttonAlarm;
    Button buttonBack;
    /**
     * Used to load drawables; colours are resolved against Core.getApplication() instead.
     */
    Context context;
    /**
     * Starts as BACK even though create() leaves every button grey, so getSelectedItem() reports
     * BACK before any setSelected() call.
     */
    int selectedItem = BACK;
    /**
     * Null until setOnPanelClickListener(); each button click dereferences it.
     */
    private OnPanelClickListener onPanelClickListener;

    public OrderHomeNavigationPanel(Context context) {
        super(context);
        create(context);
    }

    public OrderHomeNavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public OrderHomeNavigationPanel(Context context, AttributeSet attrs, int defStyle) {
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
     * Both arguments are resource ids. mutate() keeps the tint off other drawables loaded from the
     * same resource, and wrap() makes the compat tint work on older API levels. Each call returns
     * a new Drawable.
     */
    private Drawable setDrawableTintColor(int res, int color) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, res).mutate());
        DrawableCompat.setTint(drawable, (ContextCompat.getColor(Core.getApplication(), color)));
        return drawable;
    }

    /**
     * Sets grey text and a grey top icon on all four buttons, so none looks selected. It runs
     * before every highlight and once at the end of create().
     */
    private void makeAllInactive() {
        buttonBack.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonQueue.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonPrior.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonAlarm.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonBack.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_arrow_back, android.R.color.darker_gray), null, null);
        buttonQueue.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_format_list_bulleted_black_24dp, android.R.color.darker_gray), null, null);
        buttonPrior.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_access_time, android.R.color.darker_gray), null, null);
        buttonAlarm.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_alarm, android.R.color.darker_gray), null, null);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Unrelated to View.setEnabled(boolean). It toggles one button's enabled state without
     * changing its colours, and ignores unknown ids.
     */
    public void setEnabled(int item, boolean enabled) {
        switch (item) {
            case BACK:
                buttonBack.setEnabled(enabled);
                break;
            case QUEUE:
                buttonQueue.setEnabled(enabled);
                break;
            case PRIOR:
                buttonPrior.setEnabled(enabled);
                break;
            case ALARM:
                buttonAlarm.setEnabled(enabled);
                break;
            default:
                break;
        }
    }

    /**
     * Overloads View.setSelected(boolean) with an item id and does not notify the listener.
     * Example: setSelected(PRIOR) greys all four, tints the clock icon and the prior text
     * blue_main, and sets selectedItem to 3.
     */
    public void setSelected(int item) {
        // Greying first keeps at most one button highlighted.
        makeAllInactive();
        switch (item) {
            case BACK:
                selectedItem = BACK;
                buttonBack.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_arrow_back, R.color.blue_main), null, null);
                buttonBack.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case QUEUE:
                selectedItem = QUEUE;
                buttonQueue.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_format_list_bulleted_black_24dp, R.color.blue_main), null, null);
                buttonQueue.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case PRIOR:
                selectedItem = PRIOR;
                buttonPrior.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_access_time, R.color.blue_main), null, null);
                buttonPrior.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case ALARM:
                selectedItem = ALARM;
                buttonAlarm.setCompoundDrawablesWithIntrinsicBounds(null, setDrawableTintColor(R.drawable.ic_alarm, R.color.blue_main), null, null);
                buttonAlarm.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            // An unknown id leaves every button grey and selectedItem unchanged.
            default:
                break;
        }
    }

    private void create(Context context) {
        this.context = context;
        // One params object is shared by all four buttons, each with weight 0.25, so they split
        // the bar's width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f);

        buttonBack = new Button(context);
        buttonBack.setAllCaps(false);
        buttonBack.setTextSize(12);
        buttonBack.setLayoutParams(layoutParams);
        buttonBack.setBackgroundResource(R.color.white);
        buttonBack.setText(R.string.btn_back);
        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The highlight is applied before onClickBack() runs, so the listener sees the bar
                // already updated.
                setSelected(BACK);
                onPanelClickListener.onClickBack();
            }
        });

        buttonQueue = new Button(context);
        buttonQueue.setAllCaps(false);
        buttonQueue.setTextSize(12);
        buttonQueue.setLayoutParams(layoutParams);
        buttonQueue.setBackgroundResource(R.color.white);
        buttonQueue.setText(R.string.menu_in_queue);
        buttonQueue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(QUEUE);
                onPanelClickListener.onClickQueue();
            }
        });

        buttonPrior = new Button(context);
        buttonPrior.setAllCaps(false);
        buttonPrior.setTextSize(12);
        buttonPrior.setLayoutParams(layoutParams);
        buttonPrior.setBackgroundResource(R.color.white);
        buttonPrior.setText(R.string.menu_my_prior);
        buttonPrior.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(PRIOR);
                onPanelClickListener.onClickPrior();
            }
        });

        buttonAlarm = new Button(context);
        buttonAlarm.setAllCaps(false);
        buttonAlarm.setTextSize(12);
        buttonAlarm.setLayoutParams(layoutParams);
        buttonAlarm.setBackgroundResource(R.color.white);
        buttonAlarm.setText(R.string.btn_alarm);
        buttonAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelected(ALARM);
                onPanelClickListener.onClickAlarm();
            }
        });

        // The add order fixes the on-screen order from first to last: back, queue, prior, alarm.
        this.addView(buttonBack);
        this.addView(buttonQueue);
        this.addView(buttonPrior);
        this.addView(buttonAlarm);
        // The bar starts with nothing highlighted, even though selectedItem holds BACK.
        makeAllInactive();
    }

    /**
     * One callback per button, each called from that button's click after setSelected() has
     * highlighted it; the methods are declared in a different order from the buttons.
     */
    public interface OnPanelClickListener {
        void onClickAlarm();

        void onClickBack();

        void onClickPrior();

        void onClickQueue();
    }

}
