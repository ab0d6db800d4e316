/*
 * Hosts the driver's home screen: one container shows a park list, the free or the prior order
 * list, or a one-button fragment while the driver is blocked, not connected, owes a photo exam or
 * is off shift. A bottom navigation bar and a vertical panel both switch the container, and the
 * code keeps their selections in step. updateHomeFragment decides which of these states applies
 * and updates the park/navigation item, and update also refreshes the order-count badges. The
 * fragment registers itself with Core and PhotoStorage in onResume and removes itself in onPause.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.PhotoListAct;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.HomeNavigationPanel;

public class HomeFragment  extends CommonFragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    public static final String TAG_HOME = "FRAGMENT_HOME";

    private static final String TAG_ORDER_LIST_FREE = "FRAGMENT_ORDER_LIST_FREE";
    private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_PRIOR";
    private static final String TAG_PARK = "FRAGMENT_PARK";

    private static final String TAG_BLOCK = "TAG_BLOCK";
    private static final String TAG_WRONG_AUTH = "TAG_WRONG_AUTH";
    private static final String TAG_PHOTO_EXAM = "TAG_PHOTO_EXAM";
    private static final String TAG_START_SHIFT = "TAG_START_SHIFT";

    /**
     * Pseudo park ids that mark the free and prior lists; orders() sends these two values to the
     * home tabs and any other id to MainActivity.orderList.
     */
    private static final int free_code = -1;
    private static final int prior_code = -2;

    /**
     * Created anew in each onViewCreated and put into the container by freeOrders, prior and park,
     * but only when no fragment with their tag is found.
     */
    OrderListFragment orderListFragmentFree, orderListFragmentPrior;
    ParkFragment parkFragment;
    HomeNavigationPanel verticalPanel;

    private BottomNavigationView navigation;
    /**
     * Set by prepareOneButtonAndGetTag to the fragment for the current blocking state; it keeps
     * its old value when no such state holds.
     */
    OneButtonFragment oneButtonFragment;
    /**
     * Item ids to return to after the alarm or the external navigator. 0 means nothing to restore,
     * and onResume reselects a nonzero value once.
     */
    private int prevItemIdAlarm = 0;
    private int prevItemIdMap = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        navigation = (BottomNavigationView) view.findViewById(R.id.home_navigator);
        navigation.setOnNavigationItemSelectedListener(this);

        if (this.getActivity() == null) {
            Logger.error("Not found Main Activity: HomeFragment");
            return;
        }

        parkFragment = new ParkFragment();
        orderListFragmentFree = new OrderListFragment();
        orderListFragmentPrior = new OrderListFragment();

        // -1 and -2 mark these lists as the free and prior orders rather than a real park.
        orderListFragmentFree.setParkId(free_code);
        orderListFragmentPrior.setParkId(prior_code);

        CommonFragment currentFragment =
                (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);

        // After recreation the fragment manager restores whatever the container held, so content
        // is added only on first creation with an empty container.
        if (savedInstanceState == null) {

            if (currentFragment == null) {

                FragmentTransaction transaction = myFragmentManager.beginTransaction();

                // Selecting a bottom item runs onNavigationItemSelected, which fills the container
                // through freeOrders or park; in that branch the transaction below commits
                // nothing.
                if (ShiftManager.getOnShift() && Core.driverIsAvailable())
                {

                    if (ServerSettings.isDontShowParks())
                        navigation.setSelectedItemId(R.id.navigation_free_order);
                    else
                        navigation.setSelectedItemId(R.id.spec_item);

                } else {

                    String tag = prepareOneButtonAndGetTag();
                    transaction.add(R.id.fragment_home_container, oneButtonFragment, tag);
                }
                transaction.commit();

                // The tap opens PreferencesAct only while the fragment still has a context.
                if (Preferences.isEmptyNetworkPreference())
                    Core.showMessage(Core.getString(R.string.fill_data_for_connection), 10,
                            new IOnClickListener() {
                                @Override
                                public void onClick() {
                                    if (getContext() != null)
                                        PreferencesAct.show(getContext(), true);
                                }
                            });
            }
        }

        verticalPanel = (HomeNavigationPanel) view.findViewById(R.id.nav_panel);
        verticalPanel.setOnPanelClickListener(new HomeNavigationPanel.OnPanelClickListener() {
            @Override
            public void onClickPark() {
                // With parks hidden this item starts the external navigator, so only the tab to
                // come back to is stored; storing the spec item itself would make onResume select
                // it and start the navigator again.
                if (ServerSettings.isDontShowParks()){
                    if (navigation.getSelectedItemId() != R.id.spec_item)
                        prevItemIdMap = navigation.getSelectedItemId();

                } else {
                    park();
                }
                // Selecting the item also runs onNavigationItemSelected for it, which launches the
                // navigator when parks are hidden.
                navigation.setSelectedItemId(R.id.spec_item);
            }

            @Override
            public void onClickFree() {
                freeOrders();
                navigation.setSelectedItemId(R.id.navigation_free_order);
            }

            @Override
            public void onClickPrior() {
                prior();
                navigation.setSelectedItemId(R.id.navigation_prior);
            }

            @Override
            public void onClickAlarm() {
                // panel items: 1 - map/parks, 2 - free, 3 - prior, 4 - alarm
                if (verticalPanel.getSelectedItem() != HomeNavigationPanel.ALARM) {
                    switch (verticalPanel.getSelectedItem()) {
                        case HomeNavigationPanel.PARK:
                            prevItemIdAlarm = R.id.spec_item;
                            break;
                        case HomeNavigationPanel.FREE:
                            prevItemIdAlarm = R.id.navigation_free_order;
                            break;
                        case HomeNavigationPanel.PRIOR:
                            prevItemIdAlarm = R.id.navigation_prior;
                            break;
                        case HomeNavigationPanel.ALARM:
                            prevItemIdAlarm = R.id.navigation_alarm;
                            break;
                    }
                }
                Core.alarm();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bottomPanelId", navigation.getSelectedItemId());
    }

    public MainActivity getMainActivity() {
        return (MainActivity) super.getActivity();
    }

    @Override
    public boolean backKeyDown() {
        // The base class gets the back key first; the current child fragment sees it only when the
        // base class returns false.
        return super.backKeyDown() || backKeyDownCurrentFragment();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.spec_item:
                // With parks hidden the item starts the external navigator instead of showing a
                // fragment, and the current tab is stored so onResume can select it again on
                // return.
                if (ServerSettings.isDontShowParks()) {
                    if (navigation.getSelectedItemId() != R.id.spec_item)
                        prevItemIdMap = navigation.getSelectedItemId();
                    NavigatorManager.startNavigator(getActivity(), null, false, Enums.OrderState.None);
                    return true;
                }
                return park();
            case R.id.navigation_free_order:
                return freeOrders();
            case R.id.navigation_prior:
                return prior();
            case R.id.navigation_alarm:
                // The tab shown before the alarm is stored so onResume can select it again.
                if (navigation.getSelectedItemId() != R.id.navigation_alarm)
                    prevItemIdAlarm = navigation.getSelectedItemId();
                return Core.alarm();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        CommonFragment fragment =
                (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        Logger.info("onResume Home " + myFragmentManager.getFragments() + " " + fragment);

        if (fragment != null) {
            // Detaching and reattaching makes the manager destroy and rebuild the child's view, so
            // it is drawn again before update() runs on it.
            myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
            fragment.update();
        }
        // Both stored items are tried in turn; when both are set, the map one is selected last and
        // stays selected.
        if (prevItemIdAlarm != 0){
            navigation.setSelectedItemId(prevItemIdAlarm);
            setSelectedItemVerticalPanel(prevItemIdAlarm);
        }

        if (prevItemIdMap != 0){
            navigation.setSelectedItemId(prevItemIdMap);
            setSelectedItemVerticalPanel(prevItemIdMap);
        }
        // Cleared after both, so what the reselection stores again is not restored on the next resume.
        prevItemIdAlarm = 0;
        prevItemIdMap = 0;

        Core.setUpdateHomeListener(this);
        PhotoStorage.getInstance().setListener(this, null);
        Logger.info("onResume HOME ok ");

        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        Core.setUpdateHomeListener(null);
        PhotoStorage.getInstance().setListener(null, null);
    }

    @Override
    public void update() {
        updateHomeFragment();
        Logger.info("update Home");

        //Free and prior
        final ParkingItem freeParking = Core.ordersWOParkParking;
        final TextView freeBadge = getBadge(navigation, R.id.navigation_free_order);
        // Example: 3 free orders gives the badge Utils.getBigCounterStr("3"); a missing parking, a
        // null list or an empty list hides the badge.
        if (freeParking != null && freeParking.orders != null && freeParking.orders.length > 0) {
            setTextInTextView(freeBadge, Utils.getBigCounterStr(String.valueOf(freeParking.orders.length)));
            setViewVisibility(freeBadge, true);
        } else {
            setViewVisibility(freeBadge, false);
        }

        final ParkingItem priorParking = Core.freePriorOrdersParking;
        final TextView priorBadge = getBadge(navigation, R.id.navigation_prior);
        // The prior badge gets its text whenever the list exists, even for 0 orders, but is shown
        // only for a count above zero.
        if (priorParking != null && priorParking.orders != null) {
            setTextInTextView(priorBadge, Utils.getBigCounterStr(String.valueOf(priorParking.orders.length)));
            setViewVisibility(priorBadge, priorParking.orders.length>0);
        } else {
            setViewVisibility(priorBadge, false);
        }
    }

    private void updateHomeFragment() {

        // Any blocking condition (pending photo exam, off shift, driver unavailable) hides both
        // navigation controls and puts the one-button fragment in the container.
        if (PhotoStorage.getInstance().isNeedPlanOrExpress() || !ShiftManager.getOnShift() || !Core.driverIsAvailable()) {

            navigation.setVisibility(View.INVISIBLE);
            setViewVisibility(verticalPanel, false);

            updateOneButtonFragment();

        } else  if (ShiftManager.getOnShift()) {
            //Is visible navigator - Map/free/prior; the vertical panel tells it, as landscape hides the bar
            if (verticalPanel.getVisibility() != View.VISIBLE) {
                setViewVisibility(navigation, true);
                setViewVisibility(verticalPanel, true);
                // The container gets the default tab: free orders when parks are hidden, parks
                // otherwise. The listener and the direct call reach the same method, and its tag
                // check stops the fragment from being replaced twice.
                if (ServerSettings.isDontShowParks()) {
                    navigation.setSelectedItemId(R.id.navigation_free_order);
                    freeOrders();
                } else {
                    navigation.setSelectedItemId(R.id.spec_item);
                    park();
                }
            }

            updateSpecItem();
        }

        // In landscape the bottom bar is GONE, whatever visibility the branches above gave it.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            navigation.setVisibility(View.GONE);
        }
        getMainActivity().updateMenuButtons();

        getMainActivity().setNavigationToOrderIfNeed();
    }

    private void updateSpecItem(){
        MenuItem mi = navigation.getMenu().findItem(R.id.spec_item);
        if (ServerSettings.isDontShowParks()) {
            // A selected spec item still titled as parks means parks were hidden while the park
            // list was showing, so the selection moves to free orders.
            if (navigation.getSelectedItemId() == R.id.spec_item &&
                mi.getTitle().equals(Core.getString(R.string.btn_parks)) ) {
                navigation.setSelectedItemId(R.id.navigation_free_order);
            }

            // Icon and title change only when the title differs, so repeated updates leave the
            // item as it is.
            if (!mi.getTitle().equals(getString(R.string.menu_navigation))) {
                mi.setIcon(R.drawable.ic_navigation);
                mi.setTitle(R.string.menu_navigation);
            }
        } else {
            if (!mi.getTitle().equals(getString(R.string.btn_parks))) {
                mi.setIcon(R.drawable.ic_local_parking);
                mi.setTitle(R.string.btn_parks);
            }
        }


    }

    /**
     * Checks the blocking states in a fixed order: driver block, failed authorisation, pending
     * photo exam, off shift. The first match sets up oneButtonFragment and returns its tag. When
     * none holds, it returns an empty string and oneButtonFragment stays as it was.
     */
    private String prepareOneButtonAndGetTag(){
        // нужно установить соответствующий текст в oneButtonFragment
        // и вернуть тег фрагмента

        if (Core.getDriverBlock()){
            // The block message carries the remaining block time, formatted by Utils.sec2String.
            getMainActivity().updateMenuButtons();
            oneButtonFragment = getOneButtonFragmentByTag(TAG_BLOCK);
            oneButtonFragment.setText(getString(R.string.s_until_lockout,
                    Utils.sec2String(Core.getDriverBlockRemainderSec())));

            return TAG_BLOCK;
        }

        if (!Core.getSuccessAuth()) {
            //изменить в oneButtonFragment
            oneButtonFragment = getOneButtonFragmentByTag(TAG_WRONG_AUTH);
            oneButtonFragment.setText(getString(R.string.no_connecting));
            return TAG_WRONG_AUTH;
        }

        if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
            // установить нужные свойства в oneButtonFragment
            oneButtonFragment = getOneButtonFragmentByTag(TAG_PHOTO_EXAM);
            oneButtonFragment.setButton(getString(R.string.s_start_photo), R.color.blue_main,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhotoListAct.show(getContext());
                        }
                    });
            return TAG_PHOTO_EXAM;
        }

        if (!ShiftManager.getOnShift()) {
            // изменить нужные свойства в oneButtonFragment
            oneButtonFragment = getOneButtonFragmentByTag(TAG_START_SHIFT);
            oneButtonFragment.setButton(getString(R.string.menu_start_shift), R.color.blue_main,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ShiftManager.startOrSelectShift();
                        }
                    });
            return TAG_START_SHIFT;
        }

        return "";
    }

    /**
     * Reuses the fragment already registered under the tag, so setting its text or button changes
     * the one on screen; otherwise returns a new instance that is not yet added.
     */
    private OneButtonFragment getOneButtonFragmentByTag(String tag) {
        OneButtonFragment fragment =
                (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new OneButtonFragment();
        }

        return fragment;
    }

    /**
     * Keeps the vertical panel in step with a bottom-bar item id; ids other than the four items
     * are ignored.
     */
    private void setSelectedItemVerticalPanel(int id){
        // panel items: 1 - map/parks, 2 - free, 3 - prior, 4 - alarm
        switch (id){
            case R.id.navigation_alarm:
                verticalPanel.setSelected(HomeNavigationPanel.ALARM);
                break;
            case R.id.navigation_free_order:
                verticalPanel.setSelected(HomeNavigationPanel.FREE);
                break;
            case R.id.navigation_prior:
                verticalPanel.setSelected(HomeNavigationPanel.PRIOR);
                break;
            case R.id.spec_item:
                verticalPanel.setSelected(HomeNavigationPanel.PARK);
                break;

        }
    }

    /**
     * The local shadows the field, and the replacement uses the field's instance. Thanks to the
     * tag lookup, selecting the same tab again does not replace the shown fragment, and true lets
     * the bar mark the item selected.
     */
    private boolean park() {
        Logger.info("park");
        final CommonFragment parkFragment =
                (CommonFragment) myFragmentManager.findFragmentByTag(TAG_PARK);
        if (parkFragment == null) {
            replaceFragment(R.id.fragment_home_container, this.parkFragment, TAG_PARK);
        }
        return true;
    }

    /**
     * An empty tag means no blocking state, so the container is left alone. A fragment already
     * under the tag is the instance prepareOneButtonAndGetTag just set up, so it only needs
     * update(); otherwise it replaces the container content.
     */
    private void updateOneButtonFragment() {

        String tag = prepareOneButtonAndGetTag();
        if (tag.equals(""))
            return;

        OneButtonFragment fragment =
                (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, oneButtonFragment, tag);
        } else {
            oneButtonFragment.update();
        }
    }

    private boolean freeOrders() {
        Logger.info("freeOrders");
        final CommonFragment fragment =
                (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_FREE);
        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentFree, TAG_ORDER_LIST_FREE);
        }
        return true;
    }

    private boolean prior() {
        Logger.info("prior");
        final CommonFragment fragment =
                (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
        if (fragment == null) {
            replaceFragment(R.id.fragment_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);
        }
        return true;
    }

    /**
     * Example: orders(-2) shows the prior list in this fragment, while a real park id is passed to
     * MainActivity.orderList.
     */
    public boolean orders(int parkId) {
        if (parkId == free_code) {
            return freeOrders();
        } else if (parkId == prior_code) {
            return prior();
        }
        return getMainActivity().orderList(parkId);
    }

    /**
     * Relies on the bottom bar's first child being its menu view and on each item view carrying
     * its menu item's id. The badge is inflated and added to an item once; later calls find it
     * through R.id.badge_text.
     */
    private TextView getBadge(BottomNavigationView bottomNavigationView, int menuItemId) {
        BottomNavigationMenuView bottomNavigationMenuView =
                (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        BottomNavigationItemView itemView =
                (BottomNavigationItemView) bottomNavigationMenuView.findViewById(menuItemId);

        if (itemView.findViewById(R.id.badge_text) != null)
            return (TextView) itemView.findViewById(R.id.badge_text);

        View badge =
                LayoutInflater.from(getActivity()).
                        inflate(R.layout.notification_badge, bottomNavigationMenuView, false);
        itemView.addView(badge);

        return (TextView) badge.findViewById(R.id.badge_text);

    }
}
