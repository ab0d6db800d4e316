/*
 * Shows the finished shifts held by ShiftManager's history list in the list screen of
 * CommonListAct. While the activity is resumed, its handler is registered with ShiftManager, and
 * any message that reaches it reloads the list through update. Each row shows the shift's state,
 * name and history details. The row's button sells the shift on a long press and is shown only
 * when the shift allows it.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.view.SimpleButton;

/**
 * активити списка завершенных смен
 */
public class ShiftHistAct extends CommonListAct {
    private ShiftList shiftList;
    /**
     * Every message, whatever its content, only triggers a refresh. ShiftManager holds this
     * handler only between onResume and onPause.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            update();
        }
    };

    @Override
    protected Object getListItem(int i) {
        return shiftList.get(i);
    }

    @Override
    protected void configureView(int i, View v) {
        // Final so the long-click listener can capture the shift whose id it sells.
        final Shift sh = (Shift) getListItem(i);

        if (sh != null) {
            TextView tvState = (TextView) v.findViewById(R.id.state);

            tvState.setText(sh.getState());
            // Tints the routing_button drawable fetched from resources with the shift's state
            // color.
            getResources().getDrawable(R.drawable.routing_button).setColorFilter(
                    sh.getStateColor(
                            getResources()), PorterDuff.Mode.OVERLAY);
            tvState.setTextColor(sh.getStateTextColor(getResources()));

            TextView tvName = (TextView) v.findViewById(R.id.name);
            tvName.setText(sh.name);

            LinearLayout detailsLayout = (LinearLayout) v.findViewById(R.id.detailsLayout);
            sh.addDetailsHist(this, detailsLayout);

            SimpleButton simpleBtn = (SimpleButton) v.findViewById(R.id.button);
            simpleBtn.setAnimView(findViewById(R.id.topmostView));
            simpleBtn.setOnLongClickListener(
                    new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            ShiftManager.sellShift(sh.shiftID);
                            return true;
                        }
                    });
            // Hidden rather than removed, so the row layout keeps the same views for any shift.
            simpleBtn.setVisibility(sh.isCanSellShiftHist() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onClickItem(int position, View view) {

    }

    @Override
    protected int getListCount() {
        // Counts ShiftManager's current history list directly rather than the cached shiftList.
        return ShiftManager.getHistList().size();
    }

    @Override
    public void update() {
        // shiftList is refreshed before the base update, because getListItem reads from it.
        shiftList = ShiftManager.getHistList();
        super.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShiftManager.setUpdateHandlerHistAct(updateHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here stops refreshes while the screen is not in the foreground.
        ShiftManager.setUpdateHandlerHistAct(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        update();
    }

    public static boolean show(Context context) {
        try {
            Intent intent = new Intent(context, ShiftHistAct.class);
            // With REORDER_TO_FRONT an existing instance is brought forward, and onNewIntent then
            // refreshes it. show returns false only when the activity cannot be found.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.shifts_hist;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_hist_shift;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_shift;
    }
}
