/*
 * Shows the list of parkings in a ParkingFlipList and turns a tap on a park into a menu of
 * actions. While resumed the fragment is Core's update-park listener, and update() redraws the
 * list from Core's parking list and current parking id. The menu offers orders and cars for the
 * park, plus register or leave when server settings enable park registration; the chosen entry is
 * sent to the network layer or opens another screen.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.CrewsListAct;
import ru.zenrenix.www.ui.DialogMenuAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.ParkingFlipList;

public class ParkFragment extends CommonFragment {
    /**
     * Menu entry ids. The first entry carries the park's own id, so the switch in showParksDialog
     * treats a choice with any of these values as the matching action and ignores every other id.
     */
    private static final int ORDERS_ITEM = 1;
    private static final int CARS_ITEM = 2;
    private static final int REG_ITEM = 3;
    private static final int UN_REG_ITEM = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.info("onCreateView " + getClass());
        return inflater.inflate(R.layout.fragment_park, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Core.setUpdateParkListener(this);
    }

    @Override
    public void onPause() {
        Logger.info("onPause ");
        super.onPause();
        Core.setUpdateParkListener(null);
    }

    @Override
    public void update() {
        // No view exists before onCreateView or after the view is destroyed, so the redraw is
        // skipped then.
        if (getView() != null) {
            ParkingFlipList parkingFlipList = (ParkingFlipList)getView().findViewById(R.id.parksList);

            // Each park view gets parkButtonListener, which expects the view's tag to be a
            // ParkingItem.
            parkingFlipList.setParkingList(Core.getParkingList(), parkButtonListener);
            parkingFlipList.setCurrentParkingItemId(Core.getCurrentParkingId());
        }
    }

    private View.OnClickListener parkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ParkingItem data = (ParkingItem) view.getTag();
            showParksDialog(data);
        }
    };

    private void showParksDialog(final ParkingItem parkingItem) {
        ArrayList<TMDriverClasses.ListItem> itemList = new ArrayList<>();
        itemList.add(new TMDriverClasses.ListItem(parkingItem.id, parkingItem.name));
        itemList.add(new TMDriverClasses.ListItem(ORDERS_ITEM, getString(R.string.btn_orders)));
        itemList.add(new TMDriverClasses.ListItem(CARS_ITEM, getString(R.string.btn_cars)));

        // The fourth entry depends on the current parking: with current id 7, tapping park 7 gives
        // UN_REG_ITEM with the leave label, and tapping park 9 gives REG_ITEM with the register
        // label.
        if (ServerSettings.isUseRegisterPark())
            itemList.add(new TMDriverClasses.ListItem(parkingItem.id != Core.getCurrentParkingId() ? REG_ITEM : UN_REG_ITEM,
                    parkingItem.id != Core.getCurrentParkingId()
                            ? getString(R.string.btn_reg)
                            : getString(R.string.btn_leavefrompark)));

        DialogMenuAct.show(getActivity(), itemList, new ResultListener() {
            @Override
            public void onResult(int requestCode, Object data) {

                TMDriverClasses.ListItem item = (TMDriverClasses.ListItem) data;

                Logger.info("DialogMenuAct onResult " + item);

                switch (item.id) {
                    case UN_REG_ITEM:
                        // Leaving sends -1 instead of a park id.
                        Network.getInstance().sendParkingRegister(-1);
                        break;
                    case REG_ITEM:
                        Network.getInstance().sendParkingRegister(parkingItem.id);
                        break;
                    case CARS_ITEM:
                        Network.getInstance().sendParkInfoReq(parkingItem.id);
                        // The handler is installed after the request is sent; any message it
                        // receives opens the crews list on Core's main activity.
                        Network.getInstance().setParkingCrewsHandler(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                CrewsListAct.show(Core.getMainActivity());
                            }
                        });
                        break;
                    case ORDERS_ITEM:
                        // Posting an empty message to a handler on this thread's looper runs
                        // MainActivity.parks after onResult returns rather than inside it.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                MainActivity.parks(parkingItem.id);
                            }
                        };
                        handler.sendEmptyMessage(0);
                        break;
                }
            }
        });
    }
}
