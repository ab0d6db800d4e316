/*
 * Holds one day's shifts together with that day's Unix-seconds stamp, which ShiftManager sets when
 * the server's plan arrives; screens show the date from it and step a day back or forward.
 */
package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The shifts of one day, as the server sent them.
 */
public class ShiftList extends ArrayList<Shift> {
    private static final int DAY_SEC = 24 * 60 * 60;

    /** Unix seconds of the day; today until the server sends a day. */
    public int daySec = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

    /** Null outside the list, so a row asked for after the list changed shows nothing. */
    @Override
    public Shift get(int index) {
        return index >= 0 && index < size() ? super.get(index) : null;
    }

    public String getPlanDateText(Context context) {
        // The 1000L literal makes the multiplication run in long; in int, a daySec near
        // 1,700,000,000 times 1000 would overflow.
        return DateFormat.getDateFormat(context).format(daySec * 1000L);
    }

    public int getPrevDay() {
        // Steps exactly 86,400 seconds, e.g. 1,000,000 gives 913,600; getNextDay adds the same
        // amount.
        return daySec - DAY_SEC;
    }

    public int getNextDay() {
        return daySec + DAY_SEC;
    }
}
