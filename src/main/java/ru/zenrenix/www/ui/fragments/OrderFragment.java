/*
 * Shows one order card whose target is kept in static fields set by setData. getOrder finds the
 * order each time it is asked: the part order, the current order, or the list entry by type, park
 * and index. update redraws the order info, and updateButtons picks the buttons for the card type
 * and the taximeter state. A one-second timer calls update when the order or the state has
 * changed, and only updateButtons otherwise. While resumed, the card is registered as Orders'
 * shown view and as shownFragment, so setData refreshes it at once; on pause it hands the current
 * order's countdown back to Orders.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MinutePopupPanel;
import ru.zenrenix.www.view.OrderInfoView;

/**
 * The order card: a park, queue, prior or request order, the current order, or a part of a
 * combined order. Below the order info it offers the next step for the order's state and the
 * refusal.
 */
public class OrderFragment extends CommonFragment implements Orders.IOrderView, Orders.IOnTick {
    /**
     * Static like BillFragment.orderId: MainActivity hands the data to a new instance even while
     * another card is shown, and the shown card then takes it.
     */
    private static int index = -1;
    /**
     * The current order until setOrderData is called.
     */
    private static Enums.OrderViewActEnum type = Enums.OrderViewActEnum.CurrentOrder;
    private static int parkId = 0;
    /**
     * When set, it wins over every other lookup in getOrder.
     */
    private static OrderListItem partOrder = null;
    /**
     * Set only between onResume and onPause, so setData refreshes a card only while it is on
     * screen.
     */
    private static OrderFragment shownFragment = null;

    private MinutePopupPanel minutePanel;
    /**
     * What update last drew; each tick compares these by identity to choose between a full redraw
     * and a button refresh.
     */
    private OrderListItem shownOrder;
    private Enums.OrderState shownState;

    /**
     * Example: when the taximeter moves from Accepted to AtPlace, the state no longer matches and
     * update runs, which also restarts the countdown; otherwise only the buttons refresh, such as
     * the queue refusal countdown.
     */
    private EverySecTimer refreshTimer = new EverySecTimer() {
        @Override
        public void onTick() {
            if (getOrder() != shownOrder || getOrderState() != shownState) {
                update();
            } else {
                updateButtons();
            }
        }
    };

    /** index -1 with CurrentOrder shows the current order; parkId 0 looks the order up by type. */
    public void setOrderData(int index, Enums.OrderViewActEnum type, int parkId) {
        // Passing null clears a part order left from an earlier call, which would otherwise win in
        // getOrder.
        setData(index, type, parkId, null);
    }

    /** A part of a combined order, given as it is. */
    public void setOrderData(int index, Enums.OrderViewActEnum type, OrderListItem orderListItem) {
        // parkId goes back to 0; getOrder returns the part first, so index, type and park still
        // matter for the buttons and for the combined-orders button.
        setData(index, type, 0, orderListItem);
    }

    private static void setData(int index, Enums.OrderViewActEnum type, int parkId, OrderListItem partOrder) {
        OrderFragment.index = index;
        OrderFragment.type = type;
        OrderFragment.parkId = parkId;
        OrderFragment.partOrder = partOrder;
        // The statics are set first, so the shown card reads the new data in its update.
        if (shownFragment != null) {
            shownFragment.update();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_fast).setOnClickListener(this);
        view.findViewById(R.id.btn_minutes).setOnClickListener(this);
        view.findViewById(R.id.btn_refuse).setOnClickListener(this);
        view.findViewById(R.id.btn_combined).setOnClickListener(this);

        minutePanel = view.findViewById(R.id.minute_panel);
        minutePanel.setResultListener(new MinutePopupPanel.ResultListener() {
            @Override
            public void onClick(byte minute) {
                // The panel closes before the order is checked, so a tap with no order found still
                // closes it.
                minutePanel.hide();
                OrderListItem order = getOrder();
                if (order == null) {
                    return;
                }
                // A new current order is confirmed with the chosen minutes; every other card asks
                // for the order with them.
                if (isCurrent() && getOrderState().isNewOrder()) {
                    Orders.confirmOrder(getActivity(), minute, order);
                } else {
                    Orders.getOrder(getActivity(), minute, order);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before update, so a setData call from now on reaches this card.
        shownFragment = this;
        Orders.setCurrentShowOrderView(this);
        // Only combined-order cards listen for changes to the combined orders.
        if (type == Enums.OrderViewActEnum.CombinedOrder) {
            Core.setUpdateCombinedOrderListener(this);
        }
        update();
        // Started after update, so the first tick compares with the values just drawn.
        refreshTimer.start();
    }

    @Override
    public void onPause() {
        // Stopped first, so no tick runs on a card that is pausing.
        refreshTimer.stop();
        // Another card may already have taken the slot in its own onResume; only our own is
        // cleared.
        if (shownFragment == this) {
            shownFragment = null;
        }
        Orders.setCurrentShowOrderView(null);
        // Cleared whatever the type, since only combined cards set it.
        Core.setUpdateCombinedOrderListener(null);
        // The order's timer goes on without the card.
        if (isCurrent() && Orders.getCurrentOrder() != null) {
            Orders.startTimerByOrderState(getOrderState());
        }
        super.onPause();
    }

    /** The countdown of the current order's state, ticking into this card: as Orders.startTimerByOrderState. */
    private void startOrderTimer() {
        // Hidden first; onTick shows it again when a timer for this order's id ticks.
        setViewVisibility(R.id.tv_timer, false);
        OrderListItem order = Orders.getCurrentOrder();
        if (!isCurrent() || order == null) {
            return;
        }
        // Other states get no countdown, e.g. Inside leaves the timer hidden.
        switch (getOrderState()) {
            case NewOrder:
                // A timeout of 0 means no confirm countdown.
                if (Orders.getTimeoutNewOrder() != 0) {
                    Orders.setConfirmTimerSettings(this);
                }
                break;
            case Accepted:
                // Example: an accepted order that is not prior and has no recorded accept time
                // gets no timer.
                if (Orders.getLastAcceptOrderTime(order.id) != 0 || order.isPrior) {
                    Orders.setAcceptTimerSettings(this);
                }
                break;
            case AtPlace:
                if (Orders.getLastAcceptOrderTime(order.id) != 0 || order.preTimeMsec != 0) {
                    Orders.setAtPlaceTimerSettings(this);
                }
                break;
        }
    }

    private boolean isCurrent() {
        // Cards whose type reports inside also count as current, so they follow
        // Orders.getCurrentOrder and the taximeter state.
        return type.isCurrentOrder() || type.isInside();
    }

    /** The state the order is shown in: the taximeter's for the order being driven, else none. */
    private Enums.OrderState getOrderState() {
        // List, queue, prior and history cards get None, and their buttons never depend on the
        // taximeter.
        if (isCurrent() || type == Enums.OrderViewActEnum.CombinedOrder) {
            return Core.getTaximeterData().getOrderState();
        }
        return Enums.OrderState.None;
    }

    @Override
    public Enums.OrderViewActEnum getType() {
        return type;
    }

    @Override
    public OrderListItem getOrder() {
        if (partOrder != null) {
            return partOrder;
        }
        if (isCurrent()) {
            return Orders.getCurrentOrder();
        }
        // Looked up on every call, not cached, so the card follows the order lists as they change.
        return parkId == 0 ? Orders.getOrderByTypeAndIndex(type, index) : Orders.getOrderByParkIdAndIndex(parkId, index);
    }

    @Override
    public int getOrderId() {
        OrderListItem order = getOrder();
        // 0 when no order is found.
        return order != null ? order.id : 0;
    }

    @Override
    public int getParkId() {
        return parkId;
    }

    /** Goes back through the back-key listener, else to the order tab. */
    @Override
    public void finish() {
        // Runs only inside MainActivity while the card is visible; when backKeyDown reports true,
        // nothing more is done.
        if (getActivity() instanceof MainActivity && isVisible() && !backKeyDown()) {
            ((MainActivity) getActivity()).setNavigationToOrder(true);
            MainActivity.order();
        }
    }

    @Override
    public void onTick(int orderID, int time) {
        View view = getView();
        // Ticks for any order other than the one shown are dropped.
        if (view == null || orderID != getOrderId()) {
            return;
        }
        TextView tvTimer = view.findViewById(R.id.tv_timer);
        tvTimer.setVisibility(View.VISIBLE);
        // Past the deadline the time counts up in red.
        tvTimer.setText(Utils.sec2String(Math.abs(time)));
        // Example: times of -75 and 75 give the same text, red for the first and green for the
        // second.
        tvTimer.setTextColor(getResources().getColor(time < 0 ? R.color.c_red_text : R.color.c_green_price));
    }

    @Override
    public void update() {
        View view = getView();
        if (view == null) {
            return;
        }
        shownOrder = getOrder();
        shownState = getOrderState();
        // The content is hidden when no order is found, e.g. after it left the list.
        setViewVisibility(R.id.order_content, shownOrder != null);
        if (shownOrder != null) {
            OrderInfoView infoView = view.findViewById(R.id.order_info);
            infoView.setActivity(getActivity());
            infoView.setOrder(shownOrder, shownState, true);

            setViewVisibility(R.id.tv_oec_tariff, shownOrder.isOECOrder());
            if (shownOrder.isOECOrder()) {
                setTextInTextView(R.id.tv_oec_tariff, Orders.getOECTariffText(shownOrder, getContext()));
            }
        }
        updateButtons();
        // The countdown is attached only while resumed, because setData can call update at other
        // times and onPause hands the timer back to Orders.
        if (isResumed()) {
            startOrderTimer();
        }
    }

    /** The next step for the order's state and the refusal, with its countdown. */
    private void updateButtons() {
        View view = getView();
        OrderListItem order = getOrder();
        // Without the order the whole content is hidden.
        if (view == null || order == null) {
            return;
        }
        Enums.OrderState state = getOrderState();
        // null hides the main button; the minutes and refusal buttons also start out hidden.
        String fastText = null;
        boolean isMinutes = false;
        boolean isRefuse = false;
        int refuseSec = 0;

        if (isCurrent()) {
            switch (state) {
                case NewOrder:
                    fastText = Orders.getFastGetOrderButtonText(getContext(), order);
                    // Prior orders offer no choice of minutes.
                    isMinutes = !order.isPrior;
                    isRefuse = true;
                    break;
                case Confirmed:
                    isRefuse = true;
                    break;
                case Accepted:
                    if (ServerSettings.isUseDriverAtPlace()) {
                        fastText = getString(R.string.s_im_here);
                    }
                    isRefuse = true;
                    break;
                case AtPlace:
                    fastText = getString(R.string.btn_client_inside);
                    isRefuse = true;
                    break;
                case Inside:
                    fastText = getString(R.string.s_taximeter);
                    break;
            }
            // Any refusal of the current order also needs Orders to allow refusing after
            // confirmation and for this order id.
            isRefuse = isRefuse && Orders.getEnableRefuseAfterConfirm(order) && Orders.isCanRefuse(order.id);
        } else if (type == Enums.OrderViewActEnum.InQueueOrder) {
            // Queue card: an unconfirmed order offers confirming, and a confirmed one offers
            // taking only while the driver has no order.
            if (!order.isConfirmed()) {
                fastText = getString(R.string.s_confirm);
            } else if (Core.isNotOnOrder()) {
                fastText = getString(R.string.s_get_order);
            }
            isRefuse = true;
            // Only confirmed queue orders get a refusal countdown; every other card passes 0 to
            // timeSecToStrForRefuse.
            refuseSec = order.isConfirmed() ? Orders.calcOrderInQueueTimer(order) : 0;
        } else if (type == Enums.OrderViewActEnum.MyPreOrder) {
            isRefuse = true;
        } else if (type == Enums.OrderViewActEnum.CombinedOrder) {
            // getTextForNextButton gives a string resource, with 0 for none; the next step isn't
            // offered while the state is None or NewOrder.
            if (order.getTextForNextButton() > 0 && !state.isNone() && !state.isNewOrder()) {
                fastText = getString(order.getTextForNextButton());
            }
        } else if (type != Enums.OrderViewActEnum.OrderHistory) {
            fastText = Orders.getFastGetOrderButtonText(getContext(), order);
            isMinutes = !order.isPrior;
        }

        setViewVisibility(R.id.btn_fast, fastText != null);
        if (fastText != null) {
            ((Button) view.findViewById(R.id.btn_fast)).setText(fastText);
        }
        setViewVisibility(R.id.btn_minutes, isMinutes);
        if (!isMinutes) {
            // The minute panel closes with its button, so it never stays open without it.
            minutePanel.hide();
        }
        setViewVisibility(R.id.btn_refuse, isRefuse);
        setTextInTextView(R.id.btn_refuse, Orders.timeSecToStrForRefuse(getContext(), refuseSec));
        // A part card never offers the combined list again.
        setViewVisibility(R.id.btn_combined, order.isCombinedOrders && !order.combinedOrders.isEmpty()
                && type != Enums.OrderViewActEnum.CombinedOrder);
    }

    @Override
    public void onClick(View v) {
        OrderListItem order = getOrder();
        // A click when no order is found does nothing.
        if (order == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_fast:
                onClickFast(order);
                break;
            case R.id.btn_minutes:
                minutePanel.showOrHide(!order.isPrior);
                break;
            case R.id.btn_refuse:
                if (type == Enums.OrderViewActEnum.InQueueOrder) {
                    // Queue refusals pass false and true as the last two flags; other cards pass
                    // the order's prior flag and false.
                    Core.cancelOrder(getActivity(), order.id, false, true);
                } else {
                    Core.cancelOrder(getActivity(), order.id, order.isPrior, false);
                }
                break;
            case R.id.btn_combined:
                // Passes the same index, type and park this card finds its order with.
                Orders.showCombinedOrders(index, type, parkId);
                break;
        }
    }

    private void onClickFast(OrderListItem order) {
        if (isCurrent()) {
            switch (getOrderState()) {
                case NewOrder:
                    Orders.onClickFastConfirmOrderButton(getActivity(), order);
                    break;
                case Accepted:
                    Orders.atPlace(getActivity());
                    break;
                case AtPlace:
                    Core.insideOrder(false);
                    break;
                case Inside:
                    Core.showTaximeter(getActivity());
                    break;
            }
        } else if (type == Enums.OrderViewActEnum.InQueueOrder) {
            Orders.getOrderInQueue(order.isConfirmed(), order);
        } else if (type == Enums.OrderViewActEnum.CombinedOrder) {
            Orders.nextCombinedPart(getActivity(), order, true);
        } else {
            Orders.onClickFastGetOrderButton(getActivity(), order);
        }
        // The buttons refresh right after the action instead of waiting for the next tick.
        updateButtons();
    }
}
