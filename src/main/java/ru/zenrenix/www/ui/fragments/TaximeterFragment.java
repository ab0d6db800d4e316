/*
 * Drives the taximeter screen for the ride held in Core's TaximeterData: it shows the sum, trip
 * time, distance, speed, status and up to six extra lines, and offers start/pause, stoppage mode,
 * finishing the order, driver release, navigation, a tariff button list and order info.
 * onViewCreated and onResume first run checkTaximeterStateAndClose and stop when it reports true,
 * so the views are wired only for an existing, active taximeter. While resumed, TaximeterData gets
 * updateHandler and updateTarriffButton to push refreshes, and releaseTimer redraws the release
 * button; onPause saves the data and detaches. Finishing goes through calcOrder, which may wait on
 * calcRouteTimer for a route calculated in TM before showing the bill.
 */
package ru.zenrenix.www.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.SimpleButton;

public class TaximeterFragment extends CommonFragment implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Stays null when onViewCreated stops early; updateBtnRelease returns while it or btnRelease
     * is null.
     */
    private ConstraintLayout layoutBtnInfo = null;

    private SimpleButton btnStartAndPause;
    private SimpleButton btnStoppage;
    private SimpleButton btnRelease;
    private ImageView btnMap;
    private ImageView btnMore;
    private ImageView btnOrderInfo;

    public TaximeterFragment() {
    }

    /**
     * True while the taximeter is not started; written by updateByTaximeterState and read by
     * startAndPause to choose between starting and stopping.
     */
    private boolean _start;
    /**
     * Created only when onViewCreated gets past the state check, hence the null checks in onResume
     * and onPause.
     */
    private EverySecTimer releaseTimer = null;

    /**
     * Shown before finishing an order that has combined orders; calcOrder runs only when the user
     * confirms with OK.
     */
    public void showCombinedOrderWarnDialog(final TaximeterData taximeterData) {
        new DialogMsg(getContext())
                .showMessageWithOkAndCancel(R.string.warning,
                        getString(R.string.warning_close_combined_order),
                        R.string.btn_ok,
                        new DialogMsg.IDialogQuestionListener() {
                            @Override
                            public void onResult(boolean answer) {
                                if (answer) {
                                    calcOrder();
                                }
                            }
                        });
    }

    @Override
    public void onClick(View v) {
        // The release button reacts to both taps and long presses: a tap opens the release screen,
        // a long press goes through onLongClick.
        switch (v.getId()) {
            case R.id.btnStartPause: {
                startAndPause(v);
                break;
            }
            case R.id.btn_release: {
                Core.showDriverReleaseAct(getContext());
                break;
            }
            case R.id.btn_more: {
                openListTariffButton();
                break;
            }
            case R.id.btn_map: {
                NavigatorManager.startNavigatorWithOrderRoute(getActivity());
                break;
            }
            case R.id.btn_order_info: {
                Orders.showCurrentOrderInfo();
                break;
            }
        }
    }

    /**
     * Returns false only when there is no TaximeterData; in every other case it finishes the order
     * now or leaves finishing to calcRouteTimer, and returns true.
     */
    private boolean calcOrder() {
        final TaximeterData taximeterData = Core.getTaximeterData();
        if (taximeterData == null) {
            return false;
        }

        if (taximeterData.getUseCalcTMRoute()) {
            taximeterData.terminate();
            // Resets the countdown so the timer waits the full timeout from zero, and clears both
            // route flags left from an earlier finish.
            calcRouteTimerCounter = 0;
            taximeterData.setIsLastRouteWaiting(false);
            taximeterData.setIsLastRouteCalculated(false);

            // The non-cancelable dialog is created before the timer starts because onTick updates
            // and cancels pDialog.
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getContext().getString(R.string.waiting_calc_order));
            pDialog.setCancelable(false);
            pDialog.show();

            // If the timer is already running, no new route request is made and that running timer
            // finishes the order.
            if (calcRouteTimer != null && !calcRouteTimer.isLaunched()) {
                if (taximeterData.calcRouteInTM(false)) {
                    taximeterData.setIsLastRouteWaiting(true); // ставим то, что ждем посчитанного от TM маршрута
                    calcRouteTimer.startNow(); // и старартуем таймер
                }
            }
        } else {
            taximeterData.terminate();
        }

        // Whenever the route timer is not running, for example because calcRouteInTM returned
        // false, the order is finished here and the route's progress dialog closes. A running
        // timer finishes it itself in onTick.
        if (calcRouteTimer == null || !calcRouteTimer.isLaunched()) {
            // pDialog is null when no route dialog has been created yet.
            if (pDialog != null)
                pDialog.cancel();
            taximeterData.finishTaximeterWorking();
            // The bill is shown only after finishTaximeterWorking has run.
            billActShow();
        }

        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        TaximeterData taximeterData = Core.getTaximeterData();

        // Returning false leaves the long press unconsumed when there is no taximeter.
        if (taximeterData == null) {
            return false;
        }

        switch (v.getId()) {
            case R.id.btnStopping: {
                // Toggles stoppage mode only while its button is meant to be visible, then redraws
                // the buttons and price color and saves the data.
                if (taximeterData.getVisibilityStopingBtn()) {
                    taximeterData.startOrEndStoppingMode();
                    updateByTaximeterState();
                    Core.getTaximeterData().save();
                }
                return true;
            }
            case R.id.btnCalc: {
                // With combined orders the method returns true at once; finishing happens later in
                // the confirmation callback.
                if (!taximeterData.getOrderData().combinedOrders.isEmpty()) {
                    showCombinedOrderWarnDialog(taximeterData);
                    return true;
                } else {
                    return calcOrder();
                }
            }
            case R.id.btn_release:{
                // The release long press is consumed or not according to
                // Core.calcTimeForDriverRelease.
                return Core.calcTimeForDriverRelease(getActivity());
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_taximeter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning here leaves every view field and releaseTimer null; onResume repeats the check
        // before touching them.
        if (checkTaximeterStateAndClose()) return;

        btnMap = (ImageView)view.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);

        btnStartAndPause = (SimpleButton)view.findViewById(R.id.btnStartPause);
        btnStartAndPause.setOnClickListener(this);

        btnStoppage = (SimpleButton)view.findViewById(R.id.btnStopping);
        // The stoppage and finish buttons listen only for long presses; all three SimpleButtons
        // share topmostView as their anim view.
        btnStoppage.setAnimView(view.findViewById(R.id.topmostView));
        btnStoppage.setOnLongClickListener(this);

        SimpleButton btnCalc = (SimpleButton)view.findViewById(R.id.btnCalc);
        btnCalc.setAnimView(view.findViewById(R.id.topmostView));
        btnCalc.setOnLongClickListener(this);

        btnMore = (ImageView)view.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);

        btnOrderInfo = (ImageView)view.findViewById(R.id.btn_order_info);
        btnOrderInfo.setOnClickListener(this);
        // Order info is offered only while Orders has a current order; update() rechecks this on
        // every refresh.
        setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);


        btnRelease = (SimpleButton)view.findViewById(R.id.btn_release);
        btnRelease.setAnimView(view.findViewById(R.id.topmostView));
        btnRelease.setOnLongClickListener(this);
        btnRelease.setOnClickListener(this);

        layoutBtnInfo = (ConstraintLayout)view.findViewById(R.id.layoutBtnInfo);

        // Each tick redraws the release button; the timer runs between onResume and onPause.
        releaseTimer = new EverySecTimer(1000) {
            @Override
            public void onTick() {
                updateBtnRelease();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.info("TaximeterFragment onResume " + isVisible());

        // The same check runs again because the taximeter state may differ from when the view was
        // created.
        if (checkTaximeterStateAndClose()) return;

        update();
        updateBtnRelease();
        updateByTaximeterState();

        if (Core.isTaximeterNotNull()) {
            // Handlers are attached only after the first redraw; the update handler is detached
            // again in onPause.
            Core.getTaximeterData().setUpdateTaximeterHandler(updateHandler);
            Core.getTaximeterData().setUpdateTarriffButton(updateTarriffButton);
        }

        if (releaseTimer != null) {
            releaseTimer.start();
        }
    }

    @Override
    public void onPause() {
        Logger.info("onPause ");
        // Data is saved before the update handler is detached.
        if (Core.isTaximeterNotNull())
            Core.getTaximeterData().save();

        Core.setFinishTaximeterListener(null);
        if (Core.isTaximeterNotNull())
            Core.getTaximeterData().setUpdateTaximeterHandler(null);

        if (releaseTimer != null) {
            releaseTimer.stop();
        }

        super.onPause();
    }

    @Override
    public void update() {
        View view = getView();
        // Also guards refreshes that arrive through updateHandler when the view is gone.
        if (!Core.isTaximeterNotNull() || view == null)
            return;

        TaximeterData taximeterData = Core.getTaximeterData();
        setTextInTextView(R.id.tx_price, taximeterData.getSumStr());

        setTextInTextView(R.id.tx_way_time_value, taximeterData.getTripTimeSecInStr());
        setTextInTextView(R.id.tx_way_value, Core.getStringDist(taximeterData.getTripDistance()));
        setTextInTextView(R.id.tx_speed_value, Core.getStringSpeed(taximeterData.getSpeed()));

        setTextInTextView(R.id.tx_status, taximeterData.getCaption());

        // Extra lines fill slots 0 to 5 from getMoreString with the same index.
        setTextOrGoneInTextView(R.id.tx_more_string_0, taximeterData.getMoreString(0));
        setTextOrGoneInTextView(R.id.tx_more_string_1, taximeterData.getMoreString(1));
        setTextOrGoneInTextView(R.id.tx_more_string_2, taximeterData.getMoreString(2));
        setTextOrGoneInTextView(R.id.tx_more_string_3, taximeterData.getMoreString(3));
        setTextOrGoneInTextView(R.id.tx_more_string_4, taximeterData.getMoreString(4));
        setTextOrGoneInTextView(R.id.tx_more_string_5, taximeterData.getMoreString(5));

        btnMore.setVisibility(taximeterData.isVisibleTariffButton() ? View.VISIBLE : View.GONE);
        setViewVisibility(btnOrderInfo, Orders.getCurrentOrder() != null);
    }

    // Проверка состояния таксометра - если он в неактивном состоянии, то вернемся домой
    private boolean checkTaximeterStateAndClose() {
        if (!Core.isTaximeterNotNull()) {
            // если таксометра нет, то закрываем
            return true;
        }

        if (Core.getTaximeterData().isExistOrder()) {
            // если есть заказ, то ничего не делаем
            return false;
        }

        // Reached only when the taximeter has no order.
        TaximeterState taximeterState = Core.getTaximeterData().getState();

        if (taximeterState == null || !(taximeterState.isInited() || taximeterState.isStarted() || taximeterState.isStoped() || taximeterState.isWaiting())) {
            // если состояние неизвестно или неактивное, то закрываем
            if (getActivity() != null) {
                ((MainActivity) getActivity()).home();
                // True only after home() has been called; with no activity the method falls
                // through to false.
                return true;
            }
        }

        return false;
    }

    private void openListTariffButton() {
        if (!Core.isTaximeterNotNull()) {
            return;
        }

        // Clearing the changed flag first means updateTarriffButton reopens the list only after
        // TaximeterData marks the buttons changed again.
        Core.getTaximeterData().setTariffButtonsChanged(false);

        ArrayList<TMDriverClasses.ListItem> arrayList = Core.getTaximeterData().getScriptBtnsList();
        if (arrayList.size() > 0) {
            // The list is opened with id 1, the same id updateTarriffButton checks with
            // ListAct.isShowed; an empty button list opens nothing.
            ListAct.show(Core.getString(R.string.taximetr_select_button), R.drawable.ic_more, getActivity(), arrayList, 1);
        }
    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 refreshes the values; any other what redraws the state-dependent buttons and
            // price color.
            if (msg.what == 0) {
                update();
            } else {
                updateByTaximeterState();
            }
        }
    };

    private Handler updateTarriffButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reopens the tariff list only while that list is on screen and its buttons have
            // changed, so the shown entries follow the new set.
            if (ListAct.isShowed(1)) {
                if (Core.isTaximeterNotNull() && Core.getTaximeterData().getTariffButtonsChanged()) {
                    openListTariffButton();
                }
            }
        }
    };

    private void updateBtnRelease() {
        if (layoutBtnInfo == null || btnRelease == null) {
            return;
        }
        int txtColor = R.color.white;

        // Yellow text marks a non-empty order queue; otherwise the text stays white.
        if (!Orders.getQueueOrderList().isEmpty()) {
            txtColor = R.color.yellow;
        }
        int size = Math.round(getResources().getDimension(R.dimen.round_button_size));
        int margin = Math.round(getResources().getDimension(R.dimen.padding_standard));

        ConstraintLayout.LayoutParams btnParams = (ConstraintLayout.LayoutParams)btnRelease.getLayoutParams();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)layoutBtnInfo.getLayoutParams();
        // Default layout: the info block gets a top margin of padding_standard and the button
        // keeps that margin on all sides.
        layoutParams.setMargins(0, margin , 0, 0);

        // With release seconds left and distribution both settable and in use, the button grows to
        // round_button_free_size, loses its margins, and the info block's top margin becomes
        // bottom_btn_margin instead.
        if ((Core.getDriverRelease().getSecondsLeft() > 0 && DistribOrdersParamsStorage.getInstance().isCanSetDistrib())
                && DistribOrdersParamsStorage.getInstance().isUse()) {
            size = Math.round(getResources().getDimension(R.dimen.round_button_free_size));
            btnParams.setMargins(0, 0, 0, 0 );
            margin  = Math.round(getResources().getDimension(R.dimen.bottom_btn_margin));
            layoutParams.setMargins(0, margin , 0, 0);
        } else {
            btnParams.setMargins(margin, margin, margin, margin);
        }

        // меняем высоту и ширину круглой кнопки
        btnParams.height = size;
        btnParams.width = size;

        btnRelease.setLayoutParams(btnParams);  // применяем новые параметры
        btnRelease.setTextColor(getResources().getColor(txtColor));
        btnRelease.setText(Core.getReleaseBtnText()); // меняем текст на кнопке

        layoutBtnInfo.setLayoutParams(layoutParams);

    }

    private void billActShow() {
        // Showing the bill is delegated to MainActivity.order.
        MainActivity.order();
    }

    private void startAndPause(View view) {
        TaximeterData taximeterData = Core.getTaximeterData();
        // When _start is true the tap starts the taximeter; before that the button is hidden if
        // pausing is not allowed, so a started ride without pausing shows no button.
        if (_start) {
            setViewVisibility(view, taximeterData.getVisibilityPausingBtn());
            Core.getTaximeterData().start();
            update();
            updateByTaximeterState();
        } else {
            // A running taximeter stops only when pausing is allowed; otherwise the tap just hides
            // the button.
            if (taximeterData.getVisibilityPausingBtn()) {
                Core.getTaximeterData().stop();
                update();
                updateByTaximeterState();
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void updateByTaximeterState() {
        if (!Core.isTaximeterNotNull() || getView() == null) {
            return;
        }

        TaximeterData taximeterData = Core.getTaximeterData();
        TaximeterState taximeterState = Core.getTaximeterData().getState();
        // Pause label while started, start label otherwise; stoppage can be used only while the
        // taximeter is started.
        btnStartAndPause.setText(getString(taximeterState.isStarted() ? R.string.btn_pause : R.string.btn_start));
        btnStoppage.setEnabled(taximeterState.isStarted());
        _start = !taximeterState.isStarted();

       View priceView = getView().findViewById(R.id.tx_price);

        int color;
        // Price color: stoppage mode without a stop gives yellow, a stop gives red whatever the
        // mode, anything else gives blue.
        if (taximeterData.getStoppingMode() && !taximeterState.isStoped())
            color = R.color.c_yellow_price_day;
        else if (taximeterState.isStoped())
            color = R.color.c_red_price_day;
        else
            color = R.color.blue_main;

        ((TextView)(priceView)).setTextColor(getResources().getColor(color));

        setViewVisibility(btnStoppage, taximeterData.getVisibilityStopingBtn());
        setViewVisibility(btnMap, Preferences.isUseNavigator());
        // The start/pause button stays visible whenever starting is possible or pausing is
        // allowed.
        setViewVisibility(btnStartAndPause, _start || taximeterData.getVisibilityPausingBtn());
        setViewVisibility(btnRelease, ServerSettings.isUseDriverRelease());
    }

    /**
     * Shared between calcOrder, which creates it, and calcRouteTimer, which updates and cancels
     * it.
     */
    private ProgressDialog pDialog;
    /**
     * Seconds waited for the route; calcOrder resets it to 0 before starting the timer.
     */
    private int calcRouteTimerCounter = 0;
    private EverySecTimer calcRouteTimer = new EverySecTimer() {
        @Override
        public void onTick() {

            // While the counter has not passed the timeout and the route is not calculated, the
            // dialog shows the seconds left: with a timeout of 10 and counter 3 it appends 7. With
            // a timeout of 3 the ticks at counter 0 to 3 show 3, 2, 1 and 0, and the tick at
            // counter 4 finishes, unless the route arrives earlier.
            if ( (calcRouteTimerCounter <= Core.getTaximeterData().getCalcTMRouteFinishTimeout()) && Core.getTaximeterData().IsNotLastRouteCalculated() ) {
                pDialog.setMessage(getContext().getString(R.string.waiting_calc_order) + String.valueOf(Core.getTaximeterData().getCalcTMRouteFinishTimeout()-calcRouteTimerCounter));
            } else {
                // Both route flags are reset before finishing so the next calcOrder starts from a
                // clear state.
                Core.getTaximeterData().setIsLastRouteCalculated(false); // сбрасываем признак
                Core.getTaximeterData().setIsLastRouteWaiting(false); // сбрасываем признак
                pDialog.cancel();
                Core.getTaximeterData().finishTaximeterWorking();
                billActShow();
                // Stopping the timer makes isLaunched false, which lets a later calcOrder start it
                // again.
                stop();
            }

            calcRouteTimerCounter++;
        }
    };
}
