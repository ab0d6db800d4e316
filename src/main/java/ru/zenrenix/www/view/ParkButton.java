/*
 * Draws a parking button whose background tint and two text lines reflect one ParkingItem. The
 * item constructor records whether this is the current parking, stores the item, and
 * setParkingItem picks the name, status text and colour through setParkColor. onDraw paints the
 * name in the upper part and the larger bold status below, shrinking either until it fits. init
 * prepares the text paint and a mutated background so tinting one button leaves others sharing the
 * drawable untouched. Clicks are throttled through a static timestamp.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;

/**
 * Class represents a single parking button.
 */
public class ParkButton extends AppCompatButton {

    private String parkName = "";
    private String parkStat = "";
    private Paint paint;
    private boolean currentParkingItem = false;

    /**
     * Static, so the 500 ms window is shared by every ParkButton: a click on one blocks clicks on
     * all others for that time.
     */
    private static long lastClickTime;

    /**
     * Returned by getParkingItem; setParkingItem also stores the same object as the view tag.
     */
    private ParkingItem parkingItem;

    public ParkButton(Context context) {
        super(context);
        init();
    }

    public ParkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A constructor.
     *
     * @param context      - context of application
     * @param parkingItem  - an object with information about parking
     * @param isCurrentPos - is the current parking position
     */
    public ParkButton(Context context, ParkingItem parkingItem, boolean isCurrentPos) {
        this(context);
        init();

        // Must be set before setParkingItem, which branches on it.
        currentParkingItem = isCurrentPos;
        this.parkingItem = parkingItem;
        setParkingItem(parkingItem);
    }

    /**
     * Set the parking parameters and their colors.
     *
     * @param item is a parking object
     */
    private void setParkingItem(ParkingItem item) {

        setTag(item);
        parkName = item.name;

        if (currentParkingItem) {
            // -1 is treated as no position; otherwise the status is prefixed with it, so position
            // 2 and text X give "2#X".
            if (Core.getInstance().getMyParkingPosition() != -1) {
                parkStat = Core.getInstance().getMyParkingPosition() + "#" + item.getTextForParkButton();
                setParkColor(Enums.ParkColor.CurrentPark);
            } else {
                parkStat = item.getTextForParkButton();
                setParkColor(Enums.ParkColor.HasOrdersAndCars);
            }
        } else {
            parkStat = item.getTextForParkButton();
            // Orders without cars give green, orders with cars yellow, no orders transparent; 2
            // orders and 0 cars is green.
            if (item.orders.length > 0 && item.carsCount == 0) {
                setParkColor(Enums.ParkColor.HasOrdersNoCars);
            } else
                if (item.orders.length > 0) {
                    setParkColor(Enums.ParkColor.HasOrdersAndCars);
                } else {
                    setParkColor(Enums.ParkColor.NoOrders);
                }
        }
    }

    /**
     * Set park button color.
     *
     * @param color is color type
     */
    public void setParkColor(Enums.ParkColor color) {
        // Applied as an OVERLAY filter on the background; any colour not listed, such as
        // CurrentPark, falls to blue.
        switch (color) {
            case NoOrders:
            case NoParking:
                getBackground().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.OVERLAY);
                break;
            case HasOrdersNoCars:
                getBackground().setColorFilter(getResources().getColor(R.color.green_button), PorterDuff.Mode.OVERLAY);
                break;
            case HasOrdersAndCars:
                getBackground().setColorFilter(getResources().getColor(R.color.yellow_button), PorterDuff.Mode.OVERLAY);
                break;
            default:
                getBackground().setColorFilter(getResources().getColor(R.color.blue_button), PorterDuff.Mode.OVERLAY);
                break;
        }
        this.refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // draw text
        canvas.save();

        Rect bounds = canvas.getClipBounds();
        // Trims a twentieth of the width from the left, then a twentieth of the remaining width
        // from the right: 200 px loses 10 then 9 px, leaving 181 px for text.
        bounds.left += bounds.width() / 20;
        bounds.right -= bounds.width() / 20;
        canvas.clipRect(bounds);

        paint.setTextSize(height / 4);
        paint.setTypeface(Typeface.DEFAULT);
        // In portrait, names over 12 characters become 10 plus ".."; in landscape only names over
        // 20 become 18 plus "..". The field keeps the shortened name.
        if (parkName.length() > 12)
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                parkName = parkName.substring(0, 10) + "..";
            } else if (parkName.length() > 20 &&
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                parkName = parkName.substring(0, 18) + "..";
            }

        if (paint.measureText(parkName) >= bounds.width()) {
            // Shrinks in steps of the starting size divided by 11.3 until the text fits, the size
            // is 10 or less, or the next step would reach zero; height 80 starts at 20 with steps
            // of about 1.77.
            float decrement = paint.getTextSize() / 11.3f;
            while (paint.measureText(parkName) >= bounds.width() && paint.getTextSize() > 10f
                    && !(paint.getTextSize() - decrement <= 0)) {
                paint.setTextSize(paint.getTextSize() - decrement);
            }
        }
        // Centered horizontally by Align.CENTER, baseline at height/2 - height/5, so y 24 for an
        // 80 px button.
        canvas.drawText(parkName, width / 2, height / 2 - height / 5, paint);

        paint.setTextSize(height / 2);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        if (paint.measureText(parkStat) >= bounds.width()) {

            float decrement = paint.getTextSize() / 11.3f;
            while (paint.measureText(parkStat) >= bounds.width() && paint.getTextSize() > 10f
                    && !(paint.getTextSize() - decrement <= 0)) {
                paint.setTextSize(paint.getTextSize() - decrement);
            }
        }
        // Baseline at height - height/5, so y 64 for an 80 px button.
        canvas.drawText(parkStat, width / 2, height - height / 5, paint);

        canvas.restore();
    }

    /**
     * Initialize text paint and background.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Dark text in the day theme, light text otherwise.
        paint.setColor(Preferences.isDayTheme() ? 0xFF323232 : 0xFFFBFBFB);

        // set button background, with a state of its own for the park colour
        setBackgroundResource(R.drawable.sel_park_button);
        // Mutating gives this button its own drawable state, so its colour filter affects no other
        // view.
        getBackground().mutate();
    }

    @Override
    public boolean performClick() {
        // ignore repeated clicks within 500 ms
        if (SystemClock.uptimeMillis() - lastClickTime > 500) {
            lastClickTime = SystemClock.uptimeMillis();
            return super.performClick();
        }
        return false;
    }

    public ParkingItem getParkingItem() {
        return parkingItem;
    }
}
