/*
 * Reads the crews of the park and the chosen park id from Core. The caption from
 * getCaptionResource is replaced in onCreate with one that includes the park's name when the park
 * list has that id. Rows are two-line system items, and a click on a row does nothing.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * The crews standing on a park, in queue order, as the server's park info answer gave them.
 */
public class CrewsListAct extends CommonListAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every park is checked: with no match the caption stays crews_on_park alone, and with
        // duplicate ids the last match sets it.
        for (ParkingItem park : Core.getParkingList()) {
            if (park.id == Core.getCrewsListParkId()) {
                setCaption(getString(R.string.crews_on_park) + ": " + park.name);
            }
        }
    }

    @Override
    protected Object getListItem(int position) {
        return Core.getParkingCrews().get(position);
    }

    @Override
    protected int getListCount() {
        return Core.getParkingCrews().size();
    }

    @Override
    protected void onClickItem(int position, View row) {
    }

    @Override
    protected void configureView(int position, View row) {
        // Items must be CarListItem. A crew at position 3 with code A12 shows as "3. A12", with
        // the car on the second line.
        TMDriverClasses.CarListItem crew = (TMDriverClasses.CarListItem) getListItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(crew.position + ". " + crew.crewCode);
        ((TextView) row.findViewById(android.R.id.text2)).setText(crew.car);
    }

    @Override
    protected int getRowLayoutResource() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected int getCaptionResource() {
        return R.string.crews_on_park;
    }

    /**
     * Returns false when the activity cannot be started.
     */
    public static boolean show(Activity activity) {
        return show(activity, CrewsListAct.class);
    }
}
