/*
 * Drives the driver's home screen, which shows either a flip list of parkings or, when the server
 * hides parks, a list of free orders for park id -1 with a my-priority button. Around it sit
 * buttons for free priority orders, the current order, shift, photos, filters and distribution
 * orders. onCreate wires the buttons and adapter once; onResume registers a connection status
 * listener and handlers with Core and Preferences and calls refreshParkings, which those handlers
 * call again on updates. refreshParkings picks visible views through setVisibilityView, then fills
 * order counts only when the driver is on shift, authenticated and not blocked. Tapping a park
 * opens DialogMenuAct, whose chosen item onActivityResult acts on by its text.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Distrib.DistribCollection;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.ImgButton;
import ru.zenrenix.www.view.MenuPanel;
import ru.zenrenix.www.view.ParkingFlipList;

public class ParkListAct extends CommonAct {
    private static ProgressDialog pDialog;

    /**
     * Request code passed to DialogMenuAct and checked in onActivityResult to recognise the park
     * menu result.
     */
    private static final int REQUEST_PARKS = 1;
    private Button mFreeOrderBtn;
    private Button mMyPriorBtn;
    private OrderListAdapter orderListAdapter;
    /**
     * Receives replies to the request refreshParkings starts for park id -1; only messages whose
     * what is -1 trigger a refresh, following the park-id-in-what convention also used by
     * OrdersListAct.
     */
    private Handler updateFreeOrdersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) refreshParkings();
        }
    };
    /**
     * Code 0 means connected, any other code not connected; msg is cast to String, so senders must
     * pass a String as the message, which is shown below the status line.
     */
    private ResultListener statusUpdateListener = new ResultListener() {
        public void onResult(final int code, final Object msg) {

            TextView tv = (TextView) findViewById(R.id.loadingText);
            String strMsg = (String) msg;

            tv.setText((code == 0 ? getString(R.string.connected) : getString(R.string.no_connecting)) + "\n" + strMsg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.parks);
        setDefaultDataControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Cleared again in onPause, so status updates reach this screen's views only while it
            // is in front.
            Core.setConnectStatusListener(statusUpdateListener);

            // A change in park preferences rebuilds the flip list.
            Preferences.setParkPrefWasChangedHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ((ParkingFlipList) findViewById(R.id.parksList)).create();
                }
            });

            refreshParkings();
            if (Core.getDriverBlock()) updateBlockTimer();

            Core.checkTaskOnShowActivity(this, false);
            // what 1 only rewrites the block countdown text; any other value does a full
            // refreshParkings.
            Core.setRefreshParkingHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        updateBlockTimer();
                    } else {
                        refreshParkings();
                    }
                }
            });

            // анимируем кнопку текущего заказа
            if (Core.isTaximeterNotNull() && !Core.getTaximeterData().isTerminated()) {
                // Makes the current-order button blink while the taximeter holds an order that
                // isn't terminated.
                setBlinkedInImgButton(findViewById(R.id.orderBtn));
            }

        } catch (Exception e) {
            // Any failure during setup is logged, and the registrations after the failing step are
            // skipped.
            Logger.error(e);
        }
    }

    @Override
    protected void onPause() {
        Core.setConnectStatusListener(null);
        // The free-orders request is stopped on every pause when parks are hidden; refreshParkings
        // restarts it on the next resume.
        if (ServerSettings.isDontShowParks()) Orders.stopRequestOrder(-1);
        // The refresh handler stays registered across ordinary pauses and is dropped only when the
        // activity finishes.
        if (isFinishing()) Core.setRefreshParkingHandler(null);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MenuPanel menu = (MenuPanel) findViewById(R.id.menuPanel);
        switch (keyCode) {
            // Back first closes an open menu; otherwise it returns to the current order when the
            // taximeter's order state is set, and only then hands off to Core.exit.
            case KeyEvent.KEYCODE_BACK:
                if (menu.isShow()) menu.hide();
                else if (Core.isTaximeterNotNull() && !Core.getTaximeterData().getOrderState().isNone()) Core.showCurrentOrder();
                else Core.exit(this);
                return true;

            case KeyEvent.KEYCODE_MENU:
                menu.showOrHide();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs once from onCreate; initBtn must come first because checkPrefOnEmpty hides
     * mFreeOrderBtn and mMyPriorBtn through invisibleAllCommonView. The embedded list uses park id
     * -1, the orders without a park.
     */
    private void setDefaultDataControl() {
        initBtn();

        orderListAdapter = new OrderListAdapter(-1, this);
        ListView listView = (ListView) findViewById(R.id.linearLayout);
        listView.setAdapter(orderListAdapter);

        checkPrefOnEmpty();
        Core.setIsShowHomeFragment(true);

        Utils.setButtonColor(findViewById(R.id.btn_photo), Enums.ButtonColorEnum.yellow);
        Utils.setButtonColor(findViewById(R.id.btn_start_shift), Enums.ButtonColorEnum.yellow);

        DistribOrdersParamsStorage.getInstance().createDefault();
        OrderFilterStorage.getInstance().createDefault();
    }

    /**
     * Without taximeter data nothing is refreshed, since the steps below read
     * Core.getTaximeterData().
     */
    private void refreshParkings() {
        if (!Core.isTaximeterNotNull()) return;

        if (ServerSettings.isDontShowParks()) Orders.startRequestOrder(-1, updateFreeOrdersHandler);

        setVisibilityView();
        configureAlarmButton();

        setCurrentCrewState(Core.getCurrentCrewStateText());
        findViewById(R.id.orderBtn).setEnabled(Core.getTaximeterData().isExistOrder());

        // Counts are filled only in the state where setVisibilityView shows the order views: on
        // shift, authenticated and not blocked.
        if (!ShiftManager.getOnShift() || !Core.getSuccessAuth() || Core.getDriverBlock()) {
            return;
        }

        if (ServerSettings.isDontShowParks()) {
            orderListAdapter.notifyDataSetChanged();

            // For example, 3 priority orders give the text "…\n(3)" on green; with 0 the colour is
            // plain and the button stays hidden unless the server lets the driver see priority
            // orders.
            int cnt = Orders.getMyPriorOrdersList().size();
            mMyPriorBtn.setText(getString(R.string.menu_my_prior) + String.format("\n(%s)", cnt));
            Utils.setButtonColor(mMyPriorBtn, cnt > 0 ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
            setViewVisibility(mMyPriorBtn, ServerSettings.isCanSeePriorOrders() || cnt > 0);

        } else {
            ParkingFlipList parkList = (ParkingFlipList) findViewById(R.id.parksList);
            parkList.setParkingList(Core.getParkingList(), parkButtonListener);
            parkList.setCurrentParkingItemId(Core.getCurrentParkingId());

            // Orders without a park; when the item or its orders are null the button keeps its
            // previous text and colour.
            ParkingItem pi = Core.ordersWOParkParking;
            if (pi != null && pi.orders != null) {
                int cnt;
                cnt = pi.orders.length;
                mFreeOrderBtn.setText(getString(R.string.s_no_parks) + String.format("\n(%s)", cnt));
                Utils.setButtonColor(mFreeOrderBtn, cnt > 0 ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
            }
        }//Приоритетные свободные
        // Free priority orders are counted in both the parks and no-parks modes.
        Button freePriorBtn = (Button) findViewById(R.id.free_prior_btn);
        ParkingItem pi = Core.freePriorOrdersParking;


        if (pi != null && pi.orders != null) {
            int cnt;
            cnt = pi.orders.length;

            freePriorBtn.setText(getString(R.string.s_free_prior) + String.format("\n(%s)", cnt));
            Utils.setButtonColor(freePriorBtn, cnt > 0 ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
        }
    }

    /**
     * The clicked view's tag must hold a ParkingItem; every menu item carries the park id, and the
     * register entry reads "leave" instead when this park is already the current one.
     */
    private View.OnClickListener parkButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();

                ParkingItem pi = (ParkingItem) view.getTag();
                items.add(new TMDriverClasses.ListItem(pi.id, pi.name));
                items.add(new TMDriverClasses.ListItem(pi.id, getString(R.string.btn_orders)));
                items.add(new TMDriverClasses.ListItem(pi.id, getString(R.string.btn_cars)));
                if (ServerSettings.isUseRegisterPark()) {
                    items.add(new TMDriverClasses.ListItem(ServerSettings.isLongPressRegisterOnPark(), pi.id, getString(pi.id != Core.getCurrentParkingId() ? R.string.btn_reg : R.string.btn_leavefrompark)));
                }

                DialogMenuAct.show(ParkListAct.this, items, REQUEST_PARKS);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chosen action is recognised by comparing the item's name with the localized button
        // strings, so the menu items must use exactly these texts.
        if ((data != null) && (resultCode == RESULT_OK)) {
            if (requestCode == REQUEST_PARKS) {
                TMDriverClasses.ListItem li = (TMDriverClasses.ListItem) data.getExtras().get("DialogMenuAct");
                if (li.name.equals(getString(R.string.btn_orders))) {
                    Core.openOrdersListAct(li.id);
                } else if (li.name.equals(getString(R.string.btn_cars))) {
                    // The crews list opens only when the network layer calls the handler set just
                    // below, after the park info request is sent.
                    Network.getInstance().sendParkInfoReq(li.id);

                    Network.getInstance().setParkingCrewsHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            CrewsListAct.show(ParkListAct.this);
                        }
                    });
                }

                // Registering sends this park's id; leaving sends -1 instead of an id.
                if (li.name.equals(getString(R.string.btn_reg))) Network.getInstance().sendParkingRegister(li.id);
                else if (li.name.equals(getString(R.string.btn_leavefrompark))) Network.getInstance().sendParkingRegister(-1);
            }
        }
    }

    /**
     * The crew state label is hidden when the state text is empty.
     */
    private void setCurrentCrewState(String state) {
        setViewVisibility(R.id.currentCrewStateLabel, !Utils.isEmpty(state));
        setTextInTextView(R.id.currentCrewStateLabel, state);
    }

    /**
     * The radio and messages buttons are mutually exclusive. All state views are then hidden and
     * the first matching case shows its own: blocked, not authenticated, photos needed, off shift,
     * else the normal order views. A blocked driver who is also off shift therefore sees only the
     * block text.
     */
    private void setVisibilityView() {
        // отображаем кнопку радио
        findViewById(R.id.radioBtn).setVisibility(Preferences.useZello() ? View.VISIBLE : View.GONE);
        findViewById(R.id.messagesBtn).setVisibility(!Preferences.useZello() ? View.VISIBLE : View.GONE);

        invisibleAllCommonView();

        if (Core.getDriverBlock()) {
            findViewById(R.id.blockText).setVisibility(View.VISIBLE);
            updateBlockTimer();
        } else if (!Core.getSuccessAuth()) {
            findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
        } else if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
            findViewById(R.id.relativeLayout_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
            findViewById(R.id.photoStateLabel).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.photoStateLabel)).setText(PhotoStorage.getInstance().getTextForWarning(this));
        } else if (!ShiftManager.getOnShift()) {
            findViewById(R.id.noShiftText).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayout_btn).setVisibility(View.VISIBLE);
            setViewVisibility(R.id.btn_start_shift, ServerSettings.isCanStartShift());
        } else {
            setViewVisibility(R.id.currentCrewStateLabel, true);

            // In no-parks mode the free-orders list and my-priority button show; otherwise the
            // flip list, queue and no-parks button do.
            setViewVisibility(R.id.linearLayout, ServerSettings.isDontShowParks());
            setViewVisibility(R.id.parksList, !ServerSettings.isDontShowParks());
            setViewVisibility(R.id.my_queue, !ServerSettings.isDontShowParks());
            setViewVisibility(R.id.free_prior_btn, ServerSettings.isCanSeePriorOrders());
            setViewVisibility(mFreeOrderBtn, !ServerSettings.isDontShowParks());
            setViewVisibility(mMyPriorBtn, ServerSettings.isDontShowParks());

            configureFilterBtn();
            configureDistribBtn();
        }

        enableStartShiftButton();
    }

    /**
     * Resets every state-dependent view to GONE, so setVisibilityView only has to switch on what
     * applies to the current state.
     */
    private void invisibleAllCommonView() {
        findViewById(R.id.currentCrewStateLabel).setVisibility(View.GONE);
        findViewById(R.id.loadingText).setVisibility(View.GONE);
        findViewById(R.id.noShiftText).setVisibility(View.GONE);
        findViewById(R.id.blockText).setVisibility(View.GONE);
        findViewById(R.id.parksList).setVisibility(View.GONE);
        findViewById(R.id.my_queue).setVisibility(View.GONE);
        findViewById(R.id.linearLayout).setVisibility(View.GONE);
        findViewById(R.id.photoStateLabel).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout_btn).setVisibility(View.GONE);
        findViewById(R.id.btn_photo).setVisibility(View.GONE);
        findViewById(R.id.btn_start_shift).setVisibility(View.GONE);
        findViewById(R.id.btn_order_filters).setVisibility(View.GONE);
        findViewById(R.id.btn_distribs).setVisibility(View.GONE);

        mFreeOrderBtn.setVisibility(View.GONE);
        mMyPriorBtn.setVisibility(View.GONE);
        findViewById(R.id.free_prior_btn).setVisibility(View.GONE);
    }

    /**
     * With empty network settings the driver is sent to the preferences screen with a toast.
     */
    private void checkPrefOnEmpty() {
        invisibleAllCommonView();
        if (Preferences.isEmptyNetworkPreference()) {
            Core.showToast(getString(R.string.fill_data_for_connection));
            PreferencesAct.show(ParkListAct.this, true);
        }
    }

    /**
     * Converts the remaining block seconds with Utils.sec2String into the lockout text; re-run on
     * each what 1 message from Core.
     */
    private void updateBlockTimer() {
        setTextInTextView(R.id.blockText, Core.getString(R.string.s_until_lockout, Utils.sec2String(Core.getDriverBlockRemainderSec())));
    }

    private void initBtn() {
        // Ids -1 and -3 match OrdersListAct's captions for orders without a park and my priority
        // orders.
        mFreeOrderBtn = (Button) findViewById(R.id.no_parks_btn);
        mFreeOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.openOrdersListAct(-1);
            }
        });
        mMyPriorBtn = (Button) findViewById(R.id.my_prior_btn);
        mMyPriorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.openOrdersListAct(-3);
            }
        });


        // Enabled only when an order exists; refreshParkings re-evaluates this on each refresh.
        findViewById(R.id.orderBtn).setEnabled(Core.isTaximeterNotNull() && Core.getTaximeterData().isExistOrder());
        findViewById(R.id.orderBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.showCurrentOrder();
            }
        });

        findViewById(R.id.messagesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageChainsAct.show(ParkListAct.this);
            }
        });

        findViewById(R.id.radioBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZelloAct.show(ParkListAct.this);
            }
        });

        findViewById(R.id.moreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuPanel m = (MenuPanel) findViewById(R.id.menuPanel);
                m.showOrHide();
            }
        });

        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoListAct.show(ParkListAct.this);
            }
        });

        findViewById(R.id.btn_start_shift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShiftManager.startOrSelectShift();
            }
        });

        // Фильтр
        ImgButton btnOrderFilter = (ImgButton) findViewById(R.id.btn_order_filters);
        btnOrderFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderFilterStorage.getInstance().showCollections();
            }
        });
        // Long press switches filters on or off and redraws the button at once; returning true
        // consumes the press, so no click follows.
        btnOrderFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                OrderFilterStorage.getInstance().onOffOrderFilters();
                configureFilterBtn();
                return true;
            }
        });

        // Раздаточная
        ImgButton btn = (ImgButton) findViewById(R.id.btn_distribs);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistribOrdersParamsStorage.getInstance().showCollections();
            }
        });

        // Long press toggles distribution orders; configureDistribBtn enables long clicks only
        // when the driver may turn them off.
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                switchDistribButton(false);
                return true;
            }
        });
    }

    private ImgButton findAndConfigureBtnById(int id) {
        ImgButton btn = (ImgButton) findViewById(id);

        btn.setSingleLine(false);
        btn.setVisibility(View.GONE);
        btn.setAnimView(findViewById(R.id.topmostView));

        return btn;
    }

    /**
     * Настройка кнопки фильтра
     */
    private void configureFilterBtn() {
        // Shown only when filter collections are visible; in use it is yellow with the current
        // collection's name, otherwise plain with the default text.
        ImgButton btnOrderFilters = (ImgButton) findViewById(R.id.btn_order_filters);

        setViewVisibility(btnOrderFilters, OrderFilterStorage.getInstance().isVisibleCollection());

        if (OrderFilterStorage.getInstance().isVisibleCollection()) {
            btnOrderFilters.setButtonColor(OrderFilterStorage.getInstance().isUse() ? Enums.ButtonColorEnum.yellow : Enums.ButtonColorEnum.simple);

            if (OrderFilterStorage.getInstance().isUse()) {
                FiltersCollection fC = OrderFilterStorage.getInstance().getCurrentCollection();
                btnOrderFilters.setText(getString(R.string.filter) + ":\n" + fC.getName());
            } else {
                btnOrderFilters.setText(R.string.btn_order_filters);
            }
        }
    }

    /**
     * Действие для отключения раздаточных заказов (можно и включить, если отключено)
     */
    private void switchDistribButton(boolean turnOnList) {
        // true selects index 1 instead of toggling. configureDistribBtn calls back here, so the
        // repeated pass ends only once the storage state no longer meets its condition, e.g. after
        // setCurrentIndex(1) the check getCurrentIndex() > 1 is false.
        if (turnOnList) {
            DistribOrdersParamsStorage.getInstance().setCurrentIndex(1);
        } else {
            DistribOrdersParamsStorage.getInstance().onOffDistribOrders();
        }

        configureDistribBtn();
    }

    /**
     * Настройка кнопки с раздатками
     */
    private void configureDistribBtn() {
        ImgButton btn = (ImgButton) findViewById(R.id.btn_distribs);

        setViewVisibility(btn, DistribOrdersParamsStorage.getInstance().isCanSetDistrib());

        // If the driver may turn distribution off and the collection choice is hidden, an index
        // above 1 is forced back to 1; if the driver may not, index 0 is switched through
        // onOffDistribOrders.
        if (DistribOrdersParamsStorage.getInstance().isCanTurnOffDistrib()) {
            btn.setLongClickable(true);

            if (!DistribOrdersParamsStorage.getInstance().isVisibleCollection() && DistribOrdersParamsStorage.getInstance().getCurrentIndex() > 1) {
                switchDistribButton(true);
            }

        } else {
            btn.setLongClickable(false);

            if (DistribOrdersParamsStorage.getInstance().getCurrentIndex() == 0) {
                switchDistribButton(false);
            }
        }

        // Green when the default is in use, yellow when another collection is in use, red when
        // unused; the text reads off unless in use, then the collection name, or nothing when
        // there is no current collection.
        if (DistribOrdersParamsStorage.getInstance().isCanSetDistrib()) {
            boolean isUse = DistribOrdersParamsStorage.getInstance().isUse();

            if (DistribOrdersParamsStorage.getInstance().isUseDefault()) {
                btn.setButtonColor(Enums.ButtonColorEnum.green);
            } else {
                btn.setButtonColor(isUse ? Enums.ButtonColorEnum.yellow : Enums.ButtonColorEnum.red);
            }
            String text = getString(R.string.distrib) + ":\n" + getString(R.string.s_off);

            if (isUse) {
                DistribCollection dC = DistribOrdersParamsStorage.getInstance().getCurrentCollection();
                text = getString(R.string.distrib) + ":\n" + (dC != null ? dC.getName() : "");
            }

            btn.setText(text);
        }
    }

    /**
     * Takes any Context and, like OrdersListAct.show, returns false when the activity can't be
     * started.
     */
    public static boolean show(Context owner) {
        try {
            Intent intent = new Intent(owner, ParkListAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            owner.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void enableStartShiftButton() {
    }

    public static void disableStartShiftButton() {
    }
}
