/*
 * Holds one shift's server data and turns it into UI. It adds three detail lines (begin, end and
 * cost) into a given layout, and chooses a state label and color by the state constant. Plan and
 * history rows use the same details.
 */
package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * A shift of the day's plan or of the driver's history.
 */
public class Shift {
    /**
     * Values of state; any other number is shown as bought by getState and getStateColor.
     */
    public static final int STATE_BOUGHT = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_FINISHED = 2;

    public int shiftID = 0;
    public String name = "";
    public float cost = 0;
    /** Unix seconds. */
    public long beginTime = 0;
    public long endTime = 0;
    /** One of STATE_*; used by the history. */
    public int state = STATE_BOUGHT;
    /** The server lets the driver sell this shift back. */
    public boolean canSell = false;

    public void addDetailsPlan(Context context, LinearLayout layout) {
        addDetails(context, layout);
    }

    public void addDetailsHist(Context context, LinearLayout layout) {
        addDetails(context, layout);
    }

    /** Rows are recycled, so the layout is cleared before the lines are added. */
    private void addDetails(Context context, LinearLayout layout) {
        layout.removeAllViews();
        // Times are formatted by Utils.unixDate2Text and the cost by Utils.amnt2Str, so the
        // formats follow those helpers.
        addLine(context, layout, context.getString(R.string.shift_begin, Utils.unixDate2Text(context, beginTime)));
        addLine(context, layout, context.getString(R.string.shift_end, Utils.unixDate2Text(context, endTime)));
        addLine(context, layout, context.getString(R.string.shift_cost, Utils.amnt2Str(cost)));
    }

    private void addLine(Context context, LinearLayout layout, String text) {
        TextView line = new TextView(context);
        line.setText(text);
        layout.addView(line);
    }

    public String getState() {
        switch (state) {
            case STATE_ACTIVE:
                return Core.getString(R.string.shift_state_active);
            case STATE_FINISHED:
                return Core.getString(R.string.shift_state_finished);
            default:
                return Core.getString(R.string.shift_state_bought);
        }
    }

    /**
     * The text color reuses this color, so a state's label and marker always match.
     */
    public int getStateColor(Resources resources) {
        switch (state) {
            case STATE_ACTIVE:
                return resources.getColor(R.color.green_main);
            case STATE_FINISHED:
                return resources.getColor(R.color.gray);
            default:
                return resources.getColor(R.color.blue_main);
        }
    }

    public int getStateTextColor(Resources resources) {
        return getStateColor(resources);
    }

    /**
     * Selling back needs both the server's permission and the bought state; an active or finished
     * shift can't be sold even with canSell set.
     */
    public boolean isCanSellShiftHist() {
        return canSell && state == STATE_BOUGHT;
    }
}
