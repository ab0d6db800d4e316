/*
 * Lists the planned shifts for one date, taken from ShiftManager, with previous-day, next-day and
 * date-picker controls. Each control asks ShiftManager for the shifts of a new date, passes the
 * shared handler and shows a loading dialog. When the handler receives a message it closes that
 * dialog and rebuilds the list and the date label. A row's button carries the shift id in its tag,
 * and pressing it closes this screen and starts buying that shift.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.view.SimpleButton;

/**
 * активити плановых смен
 */
public class ShiftPlanAct extends CommonListAct implements View.OnClickListener {
    private ShiftList shiftList;
    /**
     * Receives the reply to requestPlanShiftsByDate. It closes the ShiftPlan loading dialog that
     * showLoadingDialog opened, then reloads the list.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
            update();
        }
    };
    private View.OnClickListener buyOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The id is stored as the button's tag in configureView, so one listener serves every
            // row.
            int shiftID = (Integer) v.getTag();
            buy(shiftID);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.prevBtn).setOnClickListener(this);
        findViewById(R.id.nextBtn).setOnClickListener(this);
        findViewById(R.id.selectDateRow).setOnClickListener(this);

        setAnimBlink();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        update();
    }

    @Override
    protected Object getListItem(int i) {
        return shiftList.get(i);
    }

    @Override
    protected void configureView(int i, View v) {

        Shift sh = (Shift) getListItem(i);
        if (sh != null) {
            TextView tvName = (TextView) v.findViewById(R.id.name);
            tvName.setText(sh.name);

            LinearLayout detailsLayout = (LinearLayout) v.findViewById(R.id.detailsLayout);

            sh.addDetailsPlan(this, detailsLayout);

            SimpleButton simpleBtn = (SimpleButton) v.findViewById(R.id.button);
            // A shift with zero cost is offered as "get" rather than "buy".
            simpleBtn.setText(sh.cost == 0 ? R.string.get_shift : R.string.s_buy);
            simpleBtn.setTag(sh.shiftID);
            simpleBtn.setOnClickListener(buyOnClickListener);

            // Even rows and odd rows get different backgrounds, so neighboring rows can be told
            // apart.
            v.setBackgroundResource(i % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);
        }
    }

    @Override
    protected void onClickItem(int position, View view) {

    }

    @Override
    protected int getListCount() {
        return ShiftManager.getPlanShifts().size();
    }

    @Override
    public void update() {
        // Refreshed first, because getListItem and the date label read this list; the label shows
        // the date that the list holds.
        shiftList = ShiftManager.getPlanShifts();
        super.update();
        ((TextView) findViewById(R.id.select_date)).setText(shiftList.getPlanDateText(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prevBtn:
                // The previous and next days are computed from the list now shown, so update must
                // have run at least once before these buttons are pressed.
                ShiftManager.requestPlanShiftsByDate(shiftList.getPrevDay(), handler);
                showLoadingDialog();
                setAnimInLeft();
                break;
            case R.id.nextBtn:
                ShiftManager.requestPlanShiftsByDate(shiftList.getNextDay(), handler);
                showLoadingDialog();
                setAnimInRight();
                break;
            case R.id.selectDateRow:
                showDatePickerDialog();
                setAnimBlink();
                break;
        }
    }

    private void showDatePickerDialog() {
        DialogMsg dialogMsg = new DialogMsg(this);
        dialogMsg.showDatePicker(R.string.s_select_date, new DialogMsg.IDialogDatePickerListener() {

            @Override
            public void onResult(boolean ok, int timestamp) {
                // A cancelled picker sends no request and shows no dialog.
                if (ok) {
                    ShiftManager.requestPlanShiftsByDate(timestamp, handler);
                    showLoadingDialog();
                }
            }
        });
    }

    private void buy(int shiftID) {
        // The screen closes first, then ShiftManager is asked to buy the shift and open the
        // current-shift screen, and the pending id is recorded after that.
        finish(); // закрываем окно
        ShiftManager.buyShiftAndOpenCurrentShiftAct(shiftID);
        ShiftManager.setPlanShiftBuyingId(shiftID);
    }

    private void showLoadingDialog() {
        LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).show(this);
    }

    public static boolean show(Context context) {
        try {
            Intent intent = new Intent(context, ShiftPlanAct.class);
            // Brings an existing instance forward, whose onNewIntent then refreshes it. Returns
            // false only if the activity cannot be found.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.shifts_plan;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_plan_shift;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.s_not_shift;
    }
}
