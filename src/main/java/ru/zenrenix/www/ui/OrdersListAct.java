/*
 * Shows the orders of one park id as a list screen. The park id arrives as the "parkId" extra from
 * show, and onCreate binds an OrderListAdapter for it and picks a caption, or finishes at once
 * when the id is 0. onResume registers the activity with Core and either shows a spinner or
 * redraws the list, then starts an order request whose replies arrive at handler. handler redraws
 * on replies for this park and re-requests otherwise. Only a finishing pause stops the requests
 * and unregisters the screen.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.utils.Logger;

public class OrdersListAct extends CommonAct {
    private OrderListAdapter orderListAdapter;
    private int parkId = 0;

    private ProgressDialog indicator;
    private boolean isShowedDialog = false;

    /**
     * Returns false instead of throwing when the activity can't be started; REORDER_TO_FRONT
     * brings a running instance forward rather than stacking another one.
     */
    public static boolean show(Activity ownerAct, int parkId) {
        try {
            Intent intent = new Intent(ownerAct, OrdersListAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("parkId", parkId);
            ownerAct.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_list);

        Bundle b = getIntent().getExtras();
        parkId = b.getInt("parkId", 0);

        // A missing extra reads as 0, which means there is no park to list, so the screen closes
        // without building the adapter.
        if (parkId != 0) {
            orderListAdapter = new OrderListAdapter(parkId, this);
            ListView listView = (ListView) findViewById(R.id.linearLayout);
            listView.setAdapter(orderListAdapter);

            TextView caption = (TextView) findViewById(R.id.tv_caption);
            caption.setText(getCaptionText());
        } else
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core.setOrdersListAct(this);

        // The spinner appears only when the list is still empty, this instance has never shown it
        // and Orders asks for it; on a later resume the list is redrawn straight away, so an empty
        // list shows the no-data label instead.
        if (orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId)) {
            showLoadingDialog();
        } else {
            closeLoadingDialog();
            update();
        }
        // Restarted on every resume; replies come back through handler.
        Orders.startRequestOrder(parkId, handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A pause for another screen does not stop the requests; only a finishing activity
            // stops them and drops its registrations.
            if (isFinishing()) {
                Orders.stopRequestOrder(parkId);
                Core.setOrdersListAct(null);
                Orders.deletParkOrdersHandler(parkId);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onDestroy() {
        // A loading dialog still shown would leak its window.
        closeLoadingDialog();
        super.onDestroy();
    }

    /**
     * msg.what carries the park id a reply was for; a reply for another park issues a fresh
     * request for this one instead of redrawing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (parkId == msg.what) {
                update();
            } else {
                Orders.startRequestOrder(parkId, this);
            }

        }
    };

    /**
     * Closing the spinner here means the first data reply removes it; tv_no_data is shown only
     * when the adapter has 0 rows.
     */
    public void update() {
        closeLoadingDialog();
        orderListAdapter.notifyDataSetChanged();
        findViewById(R.id.tv_no_data).setVisibility(orderListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Negative ids are special lists: -3, -2, -5, -4 and -1 each get their own caption, and every
     * other id uses the per-park caption.
     */
    private int getCaptionText() {
        switch (parkId) {
            case -3:
                return R.string.menu_my_prior;

            case -2:
                return R.string.s_free_prior;

            case -5:
                return R.string.s_free_orders;

            case -4:
                return R.string.menu_in_queue;

            case -1:
                return R.string.s_no_parks;

            default:
                return R.string.s_from_park;
        }
    }

    /**
     * Cancelling the spinner finishes the activity, since there is nothing else to show while
     * loading.
     */
    private void showLoadingDialog() {
        indicator = new ProgressDialog(this);

        indicator.setMessage(getResources().getString(R.string.s_load_settings));
        indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        indicator.show();

        isShowedDialog = true;
    }

    /**
     * A failed dismiss is logged, not propagated, and indicator is nulled either way, so repeated
     * calls do nothing.
     */
    private void closeLoadingDialog() {
        if (indicator != null) {
            try {
                indicator.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
            indicator = null;
        }
    }
}
