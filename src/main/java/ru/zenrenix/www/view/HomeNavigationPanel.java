/*
 * Shows a horizontal bar of four equal-width buttons built in code: park, free, prior and alarm. A
 * click highlights that button through setSelected and then forwards to the OnPanelClickListener.
 * Highlighting first resets all four buttons to gray text and gray-tinted top icons, then recolors
 * the chosen one in blue_main. selectedItem starts as FREE, and only setEnabled changes it; clicks
 * and setSelected do not. The click handlers call the listener directly, so
 * setOnPanelClickListener must be called before the user can tap.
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

public class HomeNavigationPanel extends LinearLayout {
    /**
     * These ids are accepted by setEnabled and setSelected. Any other value falls into their
     * default branches and changes nothing.
     */
    public static final int PARK = 1;
    public static final int FREE = 2;
    public static final int PRIOR = 3;
    public static final int ALARM = 4;

    int selectedItem = FREE;
    Button buttonPark;
    Button buttonFree;
    Button buttonPrior;
    Button buttonAlarm;
    Context context;

    private OnPanelClickListener onPanelClickListener;

    public interface OnPanelClickListener{
        void onClickPark();
        void onClickFree();
        void onClickPrior();
        void onClickAlarm();
    }

    public boolean isShow(){
        return getVisibility() == VISIBLE;
    }

    public void setOnPanelClickListener(OnPanelClickListener onPanelClickListener) {
        this.onPanelClickListener = onPanelClickListener;
    }

    public HomeNavigationPanel(Context context) {
        super(context);
        create(context);
    }

    public HomeNavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public HomeNavigationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create(context);
    }

    /**
     * mutate gives this drawable its own state, so tinting it does not recolor other uses of the
     * same resource. It reads the context field, so create must already have run.
     */
    private Drawable setDrawableTintColor(int drawableId, int colorId) {
        Drawable drawableIcon = AppCompatResources.getDrawable(context, drawableId).mutate();
        Drawable wrappedDrawable = DrawableCompat.wrap(drawableIcon);
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(Core.getApplication(), colorId));
        return wrappedDrawable;
    }

    private void makeAllInactive() {
        buttonPark.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonFree.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonPrior.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonAlarm.setTextColor(ContextCompat.getColor(Core.getApplication(), android.R.color.darker_gray));
        buttonPark.setCompoundDrawablesWithIntrinsicBounds(null,
                setDrawableTintColor(R.drawable.ic_local_parking, android.R.color.darker_gray), null, null);
        buttonFree.setCompoundDrawablesWithIntrinsicBounds(null,
                setDrawableTintColor(R.drawable.ic_format_list_bulleted_black_24dp, android.R.color.darker_gray), null, null);
        buttonPrior.setCompoundDrawablesWithIntrinsicBounds(null,
                setDrawableTintColor(R.drawable.ic_access_time, android.R.color.darker_gray), null, null);
        buttonAlarm.setCompoundDrawablesWithIntrinsicBounds(null,
                setDrawableTintColor(R.drawable.ic_alarm, android.R.color.darker_gray), null, null);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Also sets selectedItem to that id, whatever the enabled value. For example, setEnabled(PARK,
     * false) makes getSelectedItem return PARK, and the highlight does not change.
     */
    public void setEnabled(int bntId, boolean enabled) {
        switch (bntId) {
            case PARK:
                buttonPark.setEnabled(enabled);
                selectedItem = PARK;
                break;
            case FREE:
                buttonFree.setEnabled(enabled);
                selectedItem = FREE;
                break;
            case PRIOR:
                buttonPrior.setEnabled(enabled);
                selectedItem = PRIOR;
                break;
            case ALARM:
                buttonAlarm.setEnabled(enabled);
                selectedItem = ALARM;
                break;
            default:
                break;
        }
    }

    /**
     * Changes only colors. selectedItem keeps its value.
     */
    public void setSelected(int bntId) {
        makeAllInactive();

        switch (bntId) {
            case PARK:
                buttonPark.setCompoundDrawablesWithIntrinsicBounds(null,
                        setDrawableTintColor(R.drawable.ic_local_parking, R.color.blue_main), null, null);
                buttonPark.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case FREE:
                buttonFree.setCompoundDrawablesWithIntrinsicBounds(null,
                        setDrawableTintColor(R.drawable.ic_format_list_bulleted_black_24dp, R.color.blue_main), null, null);
                buttonFree.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case PRIOR:
                buttonPrior.setCompoundDrawablesWithIntrinsicBounds(null,
                        setDrawableTintColor(R.drawable.ic_access_time, R.color.blue_main), null, null);
                buttonPrior.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            case ALARM:
                buttonAlarm.setCompoundDrawablesWithIntrinsicBounds(null,
                        setDrawableTintColor(R.drawable.ic_alarm, R.color.blue_main), null, null);
                buttonAlarm.setTextColor(ContextCompat.getColor(Core.getApplication(), R.color.blue_main));
                break;
            default:
                break;
        }
    }

    private void create(Context context) {
        this.context = context;

        // All four buttons share this one params object with weight 0.25, so they split the width
        // evenly.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f);
        buttonPark = new Button(context);
        buttonPark.setAllCaps(false);
        buttonPark.setTextSize(12);
        buttonPark.setLayoutParams(params);
        buttonPark.setBackgroundResource(R.color.white);
        buttonPark.setText(R.string.btn_parks);
        buttonPark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(PARK);
                // Highlights first, then notifies the listener. The other three buttons follow the
                // same order.
                onPanelClickListener.onClickPark();
            }
        });

        buttonFree = new Button(context);
        buttonFree.setAllCaps(false);
        buttonFree.setTextSize(12);
        buttonFree.setLayoutParams(params);
        buttonFree.setBackgroundResource(R.color.white);
        buttonFree.setText(R.string.free);
        buttonFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(FREE);
                onPanelClickListener.onClickFree();
            }
        });

        buttonPrior = new Button(context);
        buttonPrior.setAllCaps(false);
        buttonPrior.setTextSize(12);
        buttonPrior.setLayoutParams(params);
        buttonPrior.setBackgroundResource(R.color.white);
        buttonPrior.setText(R.string.prior);
        buttonPrior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(PRIOR);
                onPanelClickListener.onClickPrior();
            }
        });

        buttonAlarm = new Button(context);
        buttonAlarm.setAllCaps(false);
        buttonAlarm.setTextSize(12);
        buttonAlarm.setLayoutParams(params);
        buttonAlarm.setBackgroundResource(R.color.white);
        buttonAlarm.setText(R.string.btn_alarm);
        buttonAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(ALARM);
                onPanelClickListener.onClickAlarm();
            }
        });



        // The order of these addView calls gives the left-to-right order of the buttons.
        addView(buttonPark);
        addView(buttonFree);
        addView(buttonPrior);
        addView(buttonAlarm);
        // Every button starts gray. None is highlighted until setSelected is called, even though
        // selectedItem starts as FREE.
        makeAllInactive();
    }
}
