/*
 * Lets the driver set a release: the minutes until they are free, plus either a parking spot or a
 * map point with an address. update() picks the park or map layout from the "view" extra and a
 * server flag, wires the buttons and loads the stored release from Core into driverRelease, which
 * every handler then edits. A popup offers minute templates, and in map mode also a route-based
 * estimate. Values go back to Core on pause and on finish, and finish also sends them through
 * Network. Switching modes restarts this activity with REORDER_TO_FRONT, which arrives in
 * onNewIntent and runs update again.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.RouteManager;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.GeoInfo;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.ParkButton;
import ru.zenrenix.www.view.ParkingFlipList;
import ru.zenrenix.www.view.SimpleButton;
import ru.zenrenix.www.view.TMNavigatorView;

public class DriverReleaseTimeAct extends CommonAct {
    /**
     * Working copy of the release, taken from Core.getDriverRelease in loadAndSetDefautValue; it
     * is null until update has run, and every handler relies on that having happened.
     */
    private TMDriverClasses.DriverRelease driverRelease;

    /**
     * Layout modes; the names travel as the "view" intent extra and are parsed back with valueOf.
     */
    public enum DriverReleaseActEnum {
        parkAct,
        mapAct;
    }

    /**
     * Used when the intent carries no extras; update may change it to mapAct.
     */
    private DriverReleaseActEnum viewType = DriverReleaseActEnum.parkAct;
    private EditText addressEdit;
    private TMNavigatorView tmNavigator;
    /**
     * Tracks the minutes popup; showOrHideMinutes toggles on it, so callers that must show the
     * popup set it to false first.
     */
    private boolean isMinutesVisible = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on start, even though the map layout has an address
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because getIntent otherwise keeps returning the intent that first
        // created the activity, and update would read the old "view" extra.
        setIntent(intent);
        update();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // update runs before driverRelease is read; the map is centred on the saved point only
        // when it has coordinates.
        update();
        if (viewType == DriverReleaseActEnum.mapAct && !driverRelease.routePoint.isEmptyCoords())
            tmNavigator.goToLocation(driverRelease.routePoint.getGeoPoint());
    }

    @Override
    protected void onPause() {
        // Writes the edits to Core on every pause, not only on finish.
        saveValue();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open minutes popup; otherwise it goes through finish so the
        // save-and-send runs, and the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMinutesVisible)
                showOrHideMinutes();
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Saves to Core, then sends the release; the back key also ends here, so both exits send
        // the current values.
        saveValue();
        Network.getInstance().sendDriverRelease(driverRelease);
        super.finish();
    }

    private void update() {

        if (getIntent().getExtras() != null) {
            // The extra must hold one of the enum names, because valueOf accepts nothing else.
            viewType = DriverReleaseActEnum.valueOf(getIntent().getExtras().getString("view"));
        }

        // The park layout is used only when the server allows parks. Otherwise the map is shown,
        // in map mode, whatever type was requested.
        if (viewType == DriverReleaseActEnum.parkAct && ServerSettings.isUseDriverReleasePark())
            setContentParksView();
        else {
            viewType = DriverReleaseActEnum.mapAct;
            setContentMapView();
        }

        // The mode toggle is shown only when parks are enabled, and it always names and opens the
        // other mode; in park mode it reads as map and restarts this activity in mapAct.
        if (ServerSettings.isUseDriverReleasePark()) {
            final SimpleButton changeBtn = (SimpleButton) findViewById(R.id.changeBtn);
            changeBtn.setVisibility(View.VISIBLE);
            if (viewType == DriverReleaseActEnum.parkAct) {
                changeBtn.setText(R.string.btn_map);
                changeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(DriverReleaseTimeAct.this, DriverReleaseActEnum.mapAct);
                    }
                });
            } else {
                changeBtn.setText(R.string.btn_parks);
                changeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show(DriverReleaseTimeAct.this, DriverReleaseActEnum.parkAct);
                    }
                });
            }
        } else
            findViewById(R.id.changeBtn).setVisibility(View.GONE);

        findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDriverRelease();
            }
        });

        // The time button shows the chosen minutes and opens or closes the template popup.
        Button btn_time = (Button) findViewById(R.id.btn_time);
        btn_time.setBackgroundColor(getResources().getColor(R.color.test_white));
        btn_time.setTextColor(getResources().getColor(R.color.black));
        btn_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideMinutes();
            }
        });

        // Steps the minutes shown on the time button by five; see addTimeEdit.
        findViewById(R.id.btn_plus_five_minute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimeEdit(5);
            }
        });

        findViewById(R.id.btn_minus_five_minute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTimeEdit(-5);
            }
        });

        // Runs after the layout is set, since it fills views looked up in the new content view.
        loadAndSetDefautValue();
    }

    private void clearDriverRelease() {
        // Replaces the stored release with a fresh object, then reloads it so every view is reset.
        Core.setDriverRelease(new TMDriverClasses.DriverRelease());
        loadAndSetDefautValue();
    }

    private void loadAndSetDefautValue() {
        driverRelease = Core.getDriverRelease();
        // Remaining seconds are rounded up to whole minutes: 61 s gives ceil(1.0167) = 2, and 120
        // s gives 2. Because setTimeEdit stores minute * 60, the release is rewritten as 120 s; a
        // time of 0 or less becomes 0 and a blank button.
        if (driverRelease.time > 0)
            setTimeEdit((int) Math.ceil((int) driverRelease.getSecondsLeft() / 60.0));
        else
            setTimeEdit(0);

        // addressEdit and tmNavigator are assigned only in setContentMapView, so these steps apply
        // only once the map layout has been built.
        if (addressEdit != null && driverRelease.routePoint != null)
            addressEdit.setText(driverRelease.routePoint.name);

        if (tmNavigator != null) {
            if (driverRelease.routePoint != null)
                setPointInMap(driverRelease.routePoint.getGeoPoint(), driverRelease.routePoint.name);
            tmNavigator.clearRoutePath();
        }
        // This is a no-op unless the parks list view is in the current layout.
        refreshParking();
    }

    private void saveValue() {
        // The typed address is copied into the point's name before storing; routePoint must be
        // non-null here.
        if (addressEdit != null)
            driverRelease.routePoint.name = addressEdit.getText().toString();
        Core.setDriverRelease(driverRelease);
    }

    private void setContentMapView() {
        setContentView(R.layout.driver_release_map);
        try {
            // A long tap moves the release point. It clears the old route, places the marker,
            // starts a reverse address lookup, stores the coordinates and opens the popup. Setting
            // isMinutesVisible to false makes showOrHideMinutes always show the popup instead of
            // closing it.
            IOsmMapListener listener = new IOsmMapListener() {
                @Override
                public void onLongTap(GeoPoint geoPoint) {
                    tmNavigator.clearRoutePath();
                    setPointInMap(geoPoint, "");
                    findAddressByGeoPoint(geoPoint);
                    driverRelease.setCoords(geoPoint.getLatitude(), geoPoint.getLongitude());
                    if (isMinutesVisible)
                        isMinutesVisible = false;
                    showOrHideMinutes();
                }

                @Override
                public boolean onItemSingleTapUp(int i, OverlayItem overlayItem) {
                    Core.showToast(getString(R.string.nav_release) + driverRelease.routePoint.name);
                    return true;
                }

                @Override
                public boolean onItemLongPress(int i, OverlayItem overlayItem) {
                    tmNavigator.createRoutingTaskTo(0);
                    return true;
                }
            };

            tmNavigator = (TMNavigatorView) findViewById(R.id.map);
            tmNavigator.setOsmMapListener(listener);
            addressEdit = (EditText) findViewById(R.id.addressEditText);
            findViewById(R.id.findBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (addressEdit != null) {
                        // The typed text becomes the point's name before the geocoding search, so
                        // it is kept even if nothing is found.
                        driverRelease.routePoint.name = addressEdit.getText().toString();
                        findGeoPointByAddress(addressEdit.getText().toString());
                    }
                }
            });

            tmNavigator.setHelpText(getString(R.string.nav_release_help));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void setContentParksView() {
        setContentView(R.layout.driver_release_park);
        final ParkingFlipList parksList = (ParkingFlipList) findViewById(R.id.parksList);
        parksList.create();
    }

    private void setTimeEdit(int minute) {
        // Minutes are stored as seconds; zero or negative values show a blank button. For example,
        // an empty button minus 5 stores -300 s and still shows blank.
        driverRelease.setSecondsLeft(minute * 60);
        Button btn_time = (Button) findViewById(R.id.btn_time);
        if (btn_time != null)
            btn_time.setText(minute <= 0 ? "" : "" + minute);

    }

    private void addTimeEdit(int dMinute) {
        Button btn_time = (Button) findViewById(R.id.btn_time);
        if (btn_time != null) {
            // The current minutes are parsed from the button text, with an empty or non-numeric
            // text counting as 0; for example, "10" plus 5 gives 15.
            int minute = Utils.str2Int(btn_time.getText().toString(), 0) + dMinute;
            setTimeEdit(minute);
        }

    }

    private void findGeoPointByAddress(String address) {
        // The search is centred on the navigator's current point, falling back to GPS. Without
        // either, or with a latitude of exactly 0.0 (no fix), the search is silently skipped.
        RoutePoint current = tmNavigator.getCurrentPoint();
        GeoPoint p = current != null ? current.getGeoPoint() : null;
        if (p == null && Core.getTMService() != null)
            p = Core.getTMService().getGPSLocationManager().getGeoPoint();
        if (p == null || p.getLatitude() == 0.0)
            return;
        // Results arrive in a callback and are handled on the UI thread: none shows a toast, one
        // is applied directly, and several are offered in a selection dialog.
        RouteManager.getInstance().getAddressLike(this, p, address, new RouteManager.IGeoInfoListener() {
            @Override
            public void onResult(final List<GeoInfo> list) {
                DriverReleaseTimeAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list == null || list.size() == 0)
                            Core.showToast(R.string.warn_address_not_find);
                        else if (list.size() == 1)
                            setAddress(list.get(0));
                        else
                            showDialogSelectAddress(list);
                    }
                });
            }
        });
    }

    private void showDialogSelectAddress(final List<GeoInfo> list) {
        // Dialog items follow list order, so the chosen position indexes the same GeoInfo; the
        // first entry is preselected.
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = list.get(i).getAddress();
        new DialogMsg(this).showSpinner(R.string.release_address_hint, items, 0, new DialogMsg.IDialogSpinnerListener() {
            @Override
            public boolean onResult(boolean isPositive, int position) {
                if (isPositive)
                    setAddress(list.get(position));
                return isPositive;
            }
        });
    }

    private void setAddress(GeoInfo address) {
        // Updates both the address text and the marker; setPointInMap also stores the coordinates
        // in the release.
        setTextInAddressEdit(address.getAddress());
        setPointInMap(address.getGeoPoint(), address.getAddress());
    }

    private void calcTime() {
        // An estimate needs a known current position and a release point with coordinates;
        // otherwise nothing happens.
        if (tmNavigator == null || tmNavigator.getCurrentPoint() == null || driverRelease.routePoint.isEmptyCoords())
            return;

        RoutePoints route = new RoutePoints();
        route.add(tmNavigator.getCurrentPoint());
        route.add(driverRelease.routePoint);

        tmNavigator.createRoutingTask(route, new RouteManager.IRouteReceiver() {

            @Override
            public void success(final RoutePoints route) {
                DriverReleaseTimeAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tmNavigator.showRoutePath(route);
                        // Route time is rounded up to whole minutes, so 12.3 becomes 13; on
                        // failure only a toast is shown and the minutes stay unchanged.
                        setTimeEdit((int) Math.ceil(route.timeInMinute));
                    }
                });
            }

            @Override
            public void failed() {
                DriverReleaseTimeAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Core.showToast(R.string.route_request_error);
                    }
                });
            }
        });
    }

    private void findAddressByGeoPoint(final GeoPoint geoPoint) {
        RouteManager.getInstance().findNearestAddress(this, geoPoint, new RouteManager.IAddressListener() {
            @Override
            public void onResult(final String address) {
                // A lookup result is dropped if the release point has moved since the request, by
                // comparing exact coordinates, so an answer for an earlier tap never overwrites a
                // newer point.
                if (geoPoint.getLatitude() != driverRelease.routePoint.lat || geoPoint.getLongitude() != driverRelease.routePoint.lon)
                    return;
                setTextInAddressEdit(address);
                setPointInMap(geoPoint, address);
            }
        });
    }

    private void setTextInAddressEdit(final String address) {
        // The name is set right away on the calling thread, and the text view is updated through
        // runOnUiThread, which runs at once when already on the UI thread.
        driverRelease.routePoint.name = address;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addressEdit.setText(address);
            }
        });
    }

    private void setPointInMap(final GeoPoint geoPoint, final String address) {
        // Coordinates are stored even when they are 0,0. The marker is drawn only when both
        // latitude and longitude are non-zero, so a zero coordinate counts as no point.
        driverRelease.setCoords(geoPoint.getLatitude(), geoPoint.getLongitude());
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (tmNavigator != null) {
                    tmNavigator.clearItems();
                    tmNavigator.clearRoutePath();
                    if (geoPoint.getLatitude() != 0.0 && geoPoint.getLongitude() != 0.0) {
                        RoutePoints routePoints = new RoutePoints();
                        routePoints.add(new RoutePoint(geoPoint, address));
                        tmNavigator.setRoute(routePoints);
                    }
                }
            }

        });
    }

    public static void show(Context context, DriverReleaseActEnum vtype) {
        Intent intent = new Intent(context, DriverReleaseTimeAct.class);
        // REORDER_TO_FRONT brings an existing instance forward, so a mode switch arrives in
        // onNewIntent instead of creating a second activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("view", vtype.toString());
        context.startActivity(intent);
    }

    private void refreshParking() {
        ParkingFlipList parksList = (ParkingFlipList) findViewById(R.id.parksList);
        // Skipped when the parks list is not in the layout (map mode) or Core has no parking list.
        if (parksList == null || Core.getParkingList() == null)
            return;
        parksList.setParkingList(Core.getParkingList(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMinutesVisible = false;
                showOrHideMinutes();

                ParkButton btn = (ParkButton) v;
                ParkingItem item = btn.getParkingItem();
                // Tapping the selected park clears it and tapping another selects it: with parkId
                // 7, tapping 7 gives 0 and tapping 3 gives 3. The popup is forced open first.
                driverRelease.parkId = (item.id != driverRelease.parkId) ? item.id : 0;
                ((ParkingFlipList) findViewById(R.id.parksList)).setCurrentParkingItemId(driverRelease.parkId);
            }
        });
    }

    private void showOrHideMinutes() {
        final View currentView = findViewById(R.id.popupPanel);

        // When the popup is hidden, this prepares and shows it; otherwise it hides it and clears
        // the flag.
        if (!isMinutesVisible) {
            isMinutesVisible = true;
            setViewVisibility(R.id.btn_at_place, false);
            Button btnCalcTime = (Button) currentView.findViewById(R.id.btn_calc_time);

            // Route-based estimation is offered only in map mode, where a current point and a map
            // exist; it runs calcTime and closes the popup.
            if (viewType == DriverReleaseActEnum.mapAct) {
                btnCalcTime.setVisibility(View.VISIBLE);
                btnCalcTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calcTime();
                        showOrHideMinutes();
                    }
                });
            } else
                btnCalcTime.setVisibility(View.GONE);

            // Eight template buttons are tagged min0 to min7. With n server templates, the first n
            // get those values and the rest turn invisible. Because n is at least 1, only the
            // second row can be hidden, and that happens when n is 4 or less. For example, 3
            // templates label min0–min2 and hide the second row. Without templates, the buttons
            // keep their layout text.
            for (int i = 0; i < 8; i++) {
                Button btn = (Button) currentView.findViewWithTag("min" + i);

                if (ServerSettings.getDriverReleaseMinutesTemplates() != null && ServerSettings.getDriverReleaseMinutesTemplates().length > 0) {
                    if (i < ServerSettings.getDriverReleaseMinutesTemplates().length)
                        btn.setText("" + ServerSettings.getDriverReleaseMinutesTemplates()[i]);
                    else {
                        btn.setVisibility(View.INVISIBLE);
                        if (i == 0)
                            setViewVisibility(R.id.minutes1Row, false);
                        else if (i == 4)
                            setViewVisibility(R.id.minutes2Row, false);
                    }
                }
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btn = (Button) v;
                        // The tapped button's number becomes the release time (non-numeric text
                        // gives 0), then the popup closes.
                        setTimeEdit(Utils.str2Int((String) btn.getText(), 0));
                        showOrHideMinutes();
                    }
                });
            }

            // The animation starts before the visibility change; any animation failure is logged
            // without stopping the popup.
            setAnimation(currentView, Core.getInPopupBottomAnimation());
            currentView.setVisibility(View.VISIBLE);
        } else {
            setAnimation(currentView, Core.getOutPopupBottomAnimation());
            currentView.setVisibility(View.GONE);
            isMinutesVisible = false;
        }
    }

    private void setAnimation(View currentView, Animation anim) {
        try {
            currentView.startAnimation(anim);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
