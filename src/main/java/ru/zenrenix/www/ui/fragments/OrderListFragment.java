/*
 * Shows one park's orders in a list, keeping an OrderListAdapter bound to the current parkId and
 * polling through Orders with the fragment's handler. register() builds and attaches a fresh
 * adapter, then either shows the loading dialog or refreshes the list, and starts polling;
 * unregister() stops polling and removes the park's handler. The lifecycle pairs them: onResume
 * registers when needed, onPause unregisters and drops the adapter, and the park id survives
 * recreation through the saved instance state.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.utils.Logger;

public class OrderListFragment extends CommonFragment {
    private OrderListAdapter orderListAdapter;
    /**
     * Zero means no park is chosen; update() does nothing while it stays zero, and a missing saved
     * value also restores as zero.
     */
    private int parkId = 0;
    private TextView noData;
    private ListView listView;
    private ProgressDialog indicator;
    /**
     * Set only in showLoadingDialog and never cleared, so the loading dialog can appear at most
     * once for this fragment instance.
     */
    private boolean isShowedDialog = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message tagged with the current park id refreshes the list; any other message
            // sends a new order request for the current park with this same handler.
            if (msg.what == parkId)
                update();
            else
                Orders.startRequestOrder(parkId, this);
        }
    };

    public void setParkId(int parkId) {
        // unregister() acts on this.parkId, so it must run before the field changes in order to
        // stop polling the old park. Without an adapter, or when the adapter already serves the
        // new park, only the field changes and the next onResume or update() registers as needed.
        if (orderListAdapter != null && orderListAdapter.getParkId() != parkId) {
            unregister();
            this.parkId = parkId;
            register();
        } else this.parkId = parkId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noData = (TextView)view.findViewById(R.id.tv_no_data);
        listView = (ListView)view.findViewById(R.id.lv_orders);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause drops the adapter, so every resume builds a fresh one, and register() then shows
        // the list or the loading dialog. It is also rebuilt when the park changed while the
        // fragment was paused.
        if (orderListAdapter == null || orderListAdapter.getParkId() != parkId)
            register();
        else if (orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId))
            showLoadingDialog();
        else {
            closeLoadingDialog();
            update();
        }

        Orders.startRequestOrder(parkId, handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while paused; register() on the next resume or update starts it again.
        unregister();
        orderListAdapter = null;
    }

    @Override
    public void update() {
        Logger.info("update " + parkId + " " + orderListAdapter);
        if (parkId == 0)
            return;
        // register() may itself call update() in its else branch; that nested call finds the
        // adapter's park matching and skips registering again.
        if (orderListAdapter == null || orderListAdapter.getParkId() != parkId)
            register();
        closeLoadingDialog();

        orderListAdapter.notifyDataSetChanged();

        // The empty-state text shows only when the adapter has no rows: a count of 0 shows it, a
        // count of 3 hides it.
        noData.setVisibility(orderListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.info("onDetach ");
        // Failures while unregistering are logged instead of escaping from onDetach.
        try {
            unregister();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("parkId", parkId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // On a fresh instance the adapter is still null here, so this only stores the id;
            // getInt yields 0 when the key is absent.
            setParkId(savedInstanceState.getInt("parkId"));
        }
    }

    private void register() {
        Logger.info("register " + parkId);
        // Needs listView from onViewCreated; the new adapter replaces any previous one on the
        // list.
        orderListAdapter = new OrderListAdapter(parkId, getActivity());
        listView.setAdapter(orderListAdapter);
        if (orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId))
            showLoadingDialog();
        else {
            closeLoadingDialog();
            update();
        }

        Orders.startRequestOrder(parkId, handler);
    }

    private void unregister() {
        Logger.info("unregister " + parkId);
        Orders.stopRequestOrder(parkId);
        Core.setOrdersListAct(null);
        Orders.deletParkOrdersHandler(parkId);
    }

    private void showLoadingDialog() {
        indicator = new ProgressDialog(getActivity());
        indicator.setMessage(getResources().getString(R.string.s_load_settings));
        indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        indicator.show();
        isShowedDialog = true;
    }

    private void closeLoadingDialog() {
        if (indicator != null) {
            try {
                // Dismiss may throw IllegalArgumentException; it is logged, and the field is
                // cleared either way so later calls do nothing.
                indicator.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
            indicator = null;
        }
    }
}
