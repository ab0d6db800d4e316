/*
 * Hosts the order area: a bottom navigation bar and a vertical panel mirroring it, both choosing
 * which child fragment fills fragment_order_home_container. When no tab is forced,
 * setFirstFragment picks the screen from Core's TaximeterData: bill, combined order list,
 * hand-sum, taximeter, order, border button or a no-order text. Children are swapped with
 * replaceFragment under fixed tags, and tag lookups decide whether to replace a child or just
 * update it. While resumed the fragment registers with Orders so update() can redraw from outside,
 * and prevItemIdAlarm keeps the tab in use before the alarm so resume and back can return to it.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.OrderHomeNavigationPanel;

public class OrderHomeFragment extends CommonFragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Tags under which each child is put in the container; the lookups below use them to find what
     * is already shown.
     */
    private static final String TAG_ONE_BUTTON = "FRAGMENT_ONE_BUTTON";
    private static final String TAG_ORDER_LIST_QUEUE = "FRAGMENT_ORDER_LIST_MY_QUEUE";
    private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_MY_PRIOR";

    private static final String TAG_MY_ORDER = "FRAGMENT_MY_ORDER";
    private static final String TAG_HAND_SUM_ORDER = "FRAGMENT_HAND_SUM";
    private static final String TAG_TAXIMETER = "FRAGMENT_TAXIMETER";
    private static final String TAG_COMBINED_ORDERS = "FRAGMENT_COMBINED_ORDERS";
    private static final String TAG_BILL = "FRAGMENT_BILL";
    /**
     * Passed to setParkId of the prior list fragment and the queue list fragment respectively.
     */
    private static final int my_prior_code = -3;
    private static final int queue_code = -4;

    private BottomNavigationView navigation;

    /**
     * Reused for both the border button and the no-order text; its setButton or setText call
     * happens before it is put in the container.
     */
    private OneButtonFragment oneButtonFragment;
    private OrderFragment orderFragment;
    private OrderListFragment orderListFragmentQueue;
    private OrderListFragment orderListFragmentPrior;
    private CombinedOrdersFragment combinedOrdersFragment;
    OrderHomeNavigationPanel verticalPanel;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Item selections on this bar are routed to onNavigationItemSelected below.
        navigation = view.findViewById(R.id.home_navigator);
        navigation.setOnNavigationItemSelectedListener(this);

        // The list fragments are the ones the manager still holds under their tag, else new ones.
        // They are put in the container only when no fragment with their tag is there yet.
        orderListFragmentQueue = (OrderListFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_QUEUE);
        if (orderListFragmentQueue == null)
            orderListFragmentQueue = new OrderListFragment();
        // The park id is set again on each view creation, also on a fragment found by tag.
        orderListFragmentQueue.setParkId(queue_code);

        orderListFragmentPrior = (OrderListFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if (orderListFragmentPrior == null)
            orderListFragmentPrior = new OrderListFragment();
        orderListFragmentPrior.setParkId(my_prior_code);

        // Unlike the lists, a new instance is made on each view creation rather than looked up by
        // tag.
        oneButtonFragment = new OneButtonFragment();

        verticalPanel = view.findViewById(R.id.nav_panel);

        // Panel taps are mirrored onto the bottom bar; setSelectedItemId runs
        // onNavigationItemSelected, which then does the work and updates the panel.
        verticalPanel.setOnPanelClickListener(new OrderHomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickBack() {
                navigation.setSelectedItemId(R.id.navigation_back);
            }

            @Override
            public void onClickQueue() {
                queueOrders();
                navigation.setSelectedItemId(R.id.navigation_queue);
            }

            @Override
            public void onClickPrior() {
                prior();
                navigation.setSelectedItemId(R.id.navigation_my_prior);
            }

            // The panel's current item is saved as the tab to return to, unless the alarm is
            // already selected, so repeated alarm taps keep the earlier tab; the bottom bar
            // selection is not changed here.
            @Override
            public void onClickAlarm() {
                if (verticalPanel.getSelectedItem() != OrderHomeNavigationPanel.ALARM) {
                    switch (verticalPanel.getSelectedItem()) {
                        case OrderHomeNavigationPanel.BACK:
                            prevItemIdAlarm = R.id.navigation_back;
                            break;
                        case OrderHomeNavigationPanel.QUEUE:
                            prevItemIdAlarm = R.id.navigation_queue;
                            break;
                        case OrderHomeNavigationPanel.PRIOR:
                            prevItemIdAlarm = R.id.navigation_my_prior;
                            break;
                        case OrderHomeNavigationPanel.ALARM:
                            prevItemIdAlarm = R.id.navigation_alarm;
                            break;
                    }
                }
                Core.alarm();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Detaching and reattaching the current child rebuilds its view so it shows current data
        // after the pause.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_order_home_container);
        if (fragment != null) {
            myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
        }

        // A non-zero prevItemIdAlarm means the alarm was used. That tab is restored once instead of
        // picking a screen from the order state.
        if (prevItemIdAlarm != 0) {
            navigation.setSelectedItemId(prevItemIdAlarm);
            setSelectedItemVerticalPanel(prevItemIdAlarm);
            prevItemIdAlarm = 0;
        } else {
            setFirstFragment();
        }

        // From here until onPause, Orders can reach this fragment and trigger update().
        Orders.setOrderHomeFragment(this);
    }


    @Override
    public void onPause() {
        Logger.info("OHF OnPause()");
        super.onPause();
        Orders.setOrderHomeFragment(null);
    }

    /**
     * Each item also moves the vertical panel to match. The return value tells the bar whether to
     * mark the item selected: back returns backKeyDown's result, the others what their action
     * returns. Any exception is logged and false is returned, so the selection does not change.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.navigation_back:
                    verticalPanel.setSelected(OrderHomeNavigationPanel.BACK);
                    return backKeyDown();
                case R.id.navigation_queue:
                    verticalPanel.setSelected(OrderHomeNavigationPanel.QUEUE);
                    return queueOrders();
                case R.id.navigation_my_prior:
                    verticalPanel.setSelected(OrderHomeNavigationPanel.PRIOR);
                    return prior();
                case R.id.navigation_alarm:
                    verticalPanel.setSelected(OrderHomeNavigationPanel.ALARM);
                    // The bar's selection still points to the earlier tab at this point; it is
                    // saved unless that tab was already the alarm.
                    if (navigation.getSelectedItemId() != R.id.navigation_alarm) {
                        prevItemIdAlarm = navigation.getSelectedItemId();
                    }
                    return Core.alarm();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    @Override
    public void update() {
        // Skipped until the fragment manager and taximeter data both exist, since setFirstFragment
        // uses them.
        if (myFragmentManager != null && Core.getTaximeterData() != null) {
            setFirstFragment();
        }
    }

    /**
     * Handles back in a fixed order: the base class, then the current child; then, from the order
     * view of a combined order, the combined list; then the tab held before the alarm; then, with
     * an order, from a list or the combined view, or from the order view while the state is
     * Inside, the screen setFirstFragment picks. If none of these apply, finish() leaves for the
     * home screen. A true result means back was consumed.
     */
    @Override
    public boolean backKeyDown() {
        TaximeterData taximeterData = Core.getTaximeterData();
        if (!super.backKeyDown() && !backKeyDownCurrentFragment()) {
            if (orderFragment != null && orderFragment.isVisible()
                    && taximeterData.getOrderData().isCombinedOrders && !taximeterData.getOrderData().combinedOrders.isEmpty()) {
                combinedOrderList();
                return true;
            } else if (prevItemIdAlarm != 0) {
                // The tab before the alarm is checked again, as setFirstFragment does, without
                // running onNavigationItemSelected: for the back item that would call this again.
                navigation.getMenu().findItem(prevItemIdAlarm).setChecked(true);
                setSelectedItemVerticalPanel(prevItemIdAlarm);
                prevItemIdAlarm = 0;
                return true;
            } else if (isExistOrder() && (isVisiblePriorOrQueue() ||
                    (combinedOrdersFragment != null && combinedOrdersFragment.isVisible()))) {
                prevItemIdAlarm = 0;
                setFirstFragment();
                return true;
            } else if (isExistOrder() && orderFragment != null && orderFragment.isVisible()
                    && taximeterData.getOrderState() == Enums.OrderState.Inside) {
                prevItemIdAlarm = 0;
                setFirstFragment();
                return true;
            } else {
                return finish();
            }
        } else {
            return true;
        }
    }


    /**
     * Bottom bar item id chosen before the alarm was used; 0 means none is pending.
     */
    private int prevItemIdAlarm = 0;

    /**
     * Saves both selections so onActivityCreated can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("bottomPanelId", navigation.getSelectedItemId());
        out.putInt("verticalPanel", verticalPanel.getSelectedItem());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            int verticalPanelId = savedInstanceState.getInt("verticalPanel");
            verticalPanel.setSelected(verticalPanelId);

            int bottomPanelId = savedInstanceState.getInt("bottomPanelId");
            // setSelectedItemId also runs onNavigationItemSelected, so the saved tab's screen is
            // shown again, not just highlighted.
            navigation.setSelectedItemId(bottomPanelId);
        }
    }

    /**
     * Maps a bottom bar item id to the matching panel item; any other id leaves the panel
     * unchanged.
     */
    private void setSelectedItemVerticalPanel(int itemId) {
        switch (itemId) {
            case R.id.navigation_back:
                verticalPanel.setSelected(OrderHomeNavigationPanel.BACK);
                break;
            case R.id.navigation_queue:
                verticalPanel.setSelected(OrderHomeNavigationPanel.QUEUE);
                break;
            case R.id.navigation_my_prior:
                verticalPanel.setSelected(OrderHomeNavigationPanel.PRIOR);
                break;
            case R.id.navigation_alarm:
                verticalPanel.setSelected(OrderHomeNavigationPanel.ALARM);
                break;
        }
    }

    /**
     * Example: with an order in state Inside, taximeter not terminated, not combined and handSum
     * false, the taximeter is shown; with no order and border disabled in ServerSettings, the
     * no-order text is shown. A terminated taximeter inside or at the border shows the bill; any
     * other order state shows the order view.
     */
    private void setFirstFragment() {
        if (isExistOrder()) {
            TaximeterData taximeterData = Core.getTaximeterData();
            Logger.info("");
            if (taximeterData.getOrderState().isInside() || taximeterData.getOrderState().isBorder()) {
                if (taximeterData.getState().isTerminated()) {
                    bill();
                } else {
                    if (taximeterData.getOrderData().isCombinedOrders && !taximeterData.getOrderData().combinedOrders.isEmpty()
                            && (combinedOrdersFragment == null || !combinedOrdersFragment.isVisible())) {
                        combinedOrderList();
                    } else {
                        if (taximeterData.getOrderData().handSum) {
                            handSumOrder();
                        } else {
                            Logger.info("taximeter");
                            taximeter();
                        }
                    }
                }
            } else {
                order();
            }
        } else {
            if (ServerSettings.isUseBorder()) {
                border();
            } else {
                showNotOrderText();
            }
        }

        // The back item is marked checked through its MenuItem, not setSelectedItemId, so
        // onNavigationItemSelected does not run and call backKeyDown.
        if (navigation.getSelectedItemId() != R.id.navigation_back) {
            MenuItem item = navigation.getMenu().findItem(R.id.navigation_back);
            if (item != null)
                item.setChecked(true);
        }
    }

    private boolean isExistOrder() {
        TaximeterData taximeterData = Core.getTaximeterData();
        // False when Core has no taximeter data yet.
        return taximeterData != null && taximeterData.isExistOrder();
    }

    public boolean isTaximeterVisible() {
        CommonFragment taximeterFragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_TAXIMETER);
        CommonFragment handSumFragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_HAND_SUM_ORDER);
        // True only with taximeter data present and the taximeter or hand-sum child currently
        // visible.
        return Core.getTaximeterData() != null
                && ((taximeterFragment != null && taximeterFragment.isVisible()) ||
                (handSumFragment != null && handSumFragment.isVisible()));
    }

    private boolean isVisiblePriorOrQueue() {
        return (orderListFragmentQueue != null && orderListFragmentQueue.isVisible()) ||
                (orderListFragmentPrior != null && orderListFragmentPrior.isVisible());
    }

    public boolean finish() {
        // Works only while attached to an activity and visible; otherwise returns false and back
        // is not consumed.
        if (getActivity() != null && isVisible()) {
            ((MainActivity) getActivity()).setNavigationToHome();
            ((MainActivity) getActivity()).home();
            return true;
        }
        return false;
    }

    private boolean queueOrders() {
        // The list is put in the container only when no fragment with its tag exists; it always
        // returns true so the bar marks the item selected.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_QUEUE);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderListFragmentQueue, TAG_ORDER_LIST_QUEUE);
        }
        return true;
    }

    private boolean prior() {
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);
        }
        return true;
    }

    public void combinedOrderList() {
        combinedOrderList(0, Enums.OrderViewActEnum.CurrentOrder, 0);
    }

    public void combinedOrderList(int position, Enums.OrderViewActEnum act, int parkId) {
        // The same instance is kept for later calls; setData runs on each call, including when the
        // list is already in place.
        if (combinedOrdersFragment == null) {
            combinedOrdersFragment = new CombinedOrdersFragment();
        }
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_COMBINED_ORDERS);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, combinedOrdersFragment, TAG_COMBINED_ORDERS);
        }
        combinedOrdersFragment.setData(position, act, parkId);
    }

    public boolean order(int position, Enums.OrderViewActEnum act, OrderListItem item) {
        if (orderFragment == null) {
            orderFragment = new OrderFragment();
        }
        // The order view is added only when no fragment has its tag; setOrderData then loads the
        // given item into it either way.
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_MY_ORDER);
        if (fragment == null) {
            replaceFragment(R.id.fragment_order_home_container, orderFragment, TAG_MY_ORDER);
        }
        orderFragment.setOrderData(position, act, item);
        return true;
    }

    public boolean order() {
        CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_MY_ORDER);
        // A visible fragment under the tag that is not the one held in orderFragment is adopted
        // instead of being replaced.
        if (fragment != null && fragment.isVisible() && (orderFragment == null || !orderFragment.isVisible())) {
            orderFragment = (OrderFragment) fragment;
        } else if (orderFragment == null) {
            orderFragment = new OrderFragment();
            replaceFragment(R.id.fragment_order_home_container, orderFragment, TAG_MY_ORDER);
        } else {
            replaceFragment(R.id.fragment_order_home_container, orderFragment, TAG_MY_ORDER);
        }
        // Shows the current order, with position -1 and park id 0.
        orderFragment.setOrderData(-1, Enums.OrderViewActEnum.CurrentOrder, 0);
        return true;
    }

    public void handSumOrder() {
        // The new instance is used only when no visible hand-sum child exists; otherwise the
        // existing one is updated.
        replaceOrUpdate(TAG_HAND_SUM_ORDER, new HandSumFragment());
    }

    private void border() {
        // The button opens the border type choice in the current activity.
        oneButtonFragment.setButton(getString(R.string.menu_border), R.color.green_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Core.showSelectBorderType(getActivity());
                    }
                });
        replaceOrUpdate(TAG_ONE_BUTTON, oneButtonFragment);
    }

    private void showNotOrderText() {
        Logger.info("MainActivity showNotOrderText");
        oneButtonFragment.setText(getString(R.string.not_order));
        replaceOrUpdate(TAG_ONE_BUTTON, oneButtonFragment);
    }

    public void taximeter() {
        replaceOrUpdate(TAG_TAXIMETER, new TaximeterFragment());
    }

    public void bill() {
        replaceOrUpdate(TAG_BILL, new BillFragment());
    }

    /**
     * A visible child with the tag is updated in place and the passed instance is dropped. The
     * one-button child is always replaced, so its view is rebuilt and its onViewCreated applies
     * the values just set. Errors are logged rather than thrown.
     */
    private void replaceOrUpdate(String TAG, CommonFragment fragment) {
        Logger.info("replaceOrUpdate OHF " + TAG + " " + fragment + " " + myFragmentManager.getFragments());
        try {
            CommonFragment f = (CommonFragment) myFragmentManager.findFragmentByTag(TAG);

            if (f != null && !TAG.equals(TAG_ONE_BUTTON) && f.isVisible()) {
                f.update();
            } else {
                replaceFragment(R.id.fragment_order_home_container, fragment, TAG);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
