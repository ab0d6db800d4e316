/*
 * Lists the order history for one day with count and sum totals. Orders are sorted by finish time
 * in a direction the user toggles, and that direction is saved in Preferences. The previous day,
 * next day and date picker actions send requests through Orders with ordersHistoryHandler and open
 * a shared loading dialog. When the handler gets a message, it closes the dialog and calls
 * update(). update() reloads the list from Orders, sorts it, fills the date, count and sum header
 * and refreshes the base list. Each kind of navigation also picks its own animation.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class OrderHistListAct extends CommonListAct implements View.OnClickListener{

    /**
     * Preferences key for the sort direction.
     */
    private final String SORT_IN_ASCENDINGLY = "sortInAscendingly";

    private OrdersHistoryList list;
    /**
     * Ascending until onCreate loads the saved value.
     */
    private boolean sortInAscendingly = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.prevBtn).setOnClickListener(this);
        findViewById(R.id.nextBtn).setOnClickListener(this);
        findViewById(R.id.selectDateRow).setOnClickListener(this);
        findViewById(R.id.ib_sort).setOnClickListener(this);

        // Restores the saved direction and falls back to ascending when none is stored.
        sortInAscendingly = Preferences.getBoolean(SORT_IN_ASCENDINGLY, true);

        setAnimBlink();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the direction outlives this screen.
        Preferences.setValue(SORT_IN_ASCENDINGLY, sortInAscendingly);
    }

    @Override
    protected Object getListItem(final int position) {
        // list is null before the first update(), so this must only be called for positions below
        // getListCount().
        return list.getByIndex(position);
    }

    @Override
    protected void configureView(int position, View v) {
        final OrderListItem item = (OrderListItem) getListItem(position);
        if (item != null) {
            ((TextView) v.findViewById(R.id.tv_text)).setText(item.getRowInfoForHist());

            ((TextView) v.findViewById(R.id.tv_sum)).setText(Utils.amnt2Str(item.amount));

            final TextView tvBalanceChange = ((TextView) v.findViewById(R.id.tv_balance_change));
            // The balance change is shown only for orders that use it.
            setViewVisibility(tvBalanceChange, item.useBalanceChange);
            tvBalanceChange.setText(item.getBalanceChangeSumStr());
            // A negative change is red, and zero or positive is green.
            tvBalanceChange.setTextColor(getResources().getColor(item.balanceChangeSum < 0 ? R.color.c_red_text : R.color.c_green_price));

            // Rows alternate backgrounds: positions 0, 2, 4 are gray and 1, 3, 5 are plain.
            v.setBackgroundResource(position % 2 == 0? R.drawable.sel_row_gray: R.drawable.sel_row);
        }
    }

    @Override
    protected int getListCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    protected void onClickItem(final int position, final View v) {
        // The row position becomes the index that OrderHistAct uses to look up the order.
        Orders.showHistoryOrder(this, position);
    }

    @Override
    public void update() {
        list = Orders.getOrdersHistoryList();
        // The list is fetched again on each update, so the sort is applied every time.
        list.sortByFinishTime(sortInAscendingly);

        ((TextView) findViewById(R.id.select_date)).setText(list.getTimeOnString(this));
        ((TextView) findViewById(R.id.tv_count)).setText(list.getOrderCount(this));
        ((TextView) findViewById(R.id.tv_sum)).setText(list.getSum(this));

        super.update();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ib_sort: {
                // Toggling only re-sorts the current list and sends no request.
                sortInAscendingly = !sortInAscendingly;
                update();
                break;
            }
            case R.id.prevBtn: {
                // The request is sent first, then the loading dialog opens, and the reply arrives
                // through ordersHistoryHandler.
                Orders.sendOrdersHistoryReqPrevDay(ordersHistoryHandler);
                showLoadingDialog();
                setAnimInLeft();
                break;
            }
            case R.id.nextBtn: {
                Orders.sendOrdersHistoryReqNextDay(ordersHistoryHandler);
                showLoadingDialog();
                setAnimInRight();
                break;
            }
            case R.id.selectDateRow: {
                showDatePickerDialog();
                setAnimBlink();
                break;
            }
        }
    }

    private void showDatePickerDialog() {
        new DialogMsg(this).showDatePicker(R.string.s_select_date, new DialogMsg.IDialogDatePickerListener() {
            @Override
            public void onResult(boolean ok, int date) {
                // A cancelled picker sends nothing and opens no dialog.
                if (ok) {
                    Orders.sendOrdersHistoryReqDate(date, ordersHistoryHandler);
                    showLoadingDialog();
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the activity. Any message, whatever its content, closes the dialog and reloads the
     * list.
     */
    private Handler ordersHistoryHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            // This closes the same OrderHist dialog instance that showLoadingDialog() opened.
            LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).close();
            update();
        }
    };

    private void showLoadingDialog() {
        LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).show(this);
    }

    public static boolean show(final Context context) {
        try {
            Intent intent = new Intent(context, OrderHistListAct.class);
            // An open instance is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
        }
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.orders_history_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_order_hist;
    }

    @Override
    protected int getTextNotDataResource() {
        return R.string.no_orders;
    }
}
