/*
 * Edits one order-distribution settings collection on the shared SettingsListAct screen, with the
 * DistribOrdersParamsStorage singleton supplying the allowed parameters and the collection at the
 * given index. Each allowed parameter becomes a row widget chosen by its enum type. A row button
 * opens a value list built by the storage from that type's currently saved values. Saving names an
 * unnamed collection, stores it back under the same index, sends the current distribution
 * collection and then closes the screen.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.text.TextUtils;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribCollection;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsEnum;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.interfaces.ICollectionSetting;
import ru.zenrenix.www.misc.BaseParam;

public class DistribOrdersParamsAct extends SettingsListAct {
    /**
     * Starts this screen for the collection at index through the base-class helper, which is given
     * this class as the activity to launch.
     */
    public static void show(Context context, int index) {
        SettingsListAct.show(context, index, DistribOrdersParamsAct.class);
    }

    @Override
    protected BaseParam[] getAllowedArray() {
        return DistribOrdersParamsStorage.getInstance().getAllowedArray();
    }

    @Override
    protected ICollectionSetting getCollection(int index) {
        return DistribOrdersParamsStorage.getInstance().getCollection(index);
    }

    /**
     * The clicked id is a parameter type number: it is decoded into the enum and also used to
     * fetch that type's saved values, so the opened list is built around what is currently stored.
     */
    @Override
    protected void buttonClick(int id) {

        DistribOrdersParamsEnum type = DistribOrdersParamsEnum.value(id);

        openList(id, DistribOrdersParamsStorage.getInstance().getValuesForSettings(type, collection.getByType(type.getNumber()).values), true, type.getCaptionForSettings(this));
    }

    @Override
    protected void save() {
        // TextUtils.isEmpty is true for both null and "", so a collection is never stored without
        // a name; it falls back to the distrib caption.
        if (TextUtils.isEmpty(collection.getName()))
            collection.setName(getString(R.string.distrib));

        // Stores the collection first and only then sends the current collection; the cast relies
        // on getCollection having returned a DistribCollection for this storage.
        DistribOrdersParamsStorage.getInstance().saveCollection(index, (DistribCollection) collection);
        DistribOrdersParamsStorage.getInstance().sendCurrentDistribCollection();
        super.finish();
    }

    @Override
    protected void addViewByAllowed(BaseParam value, BaseParam saved) {
        DistribOrdersParamsEnum type = DistribOrdersParamsEnum.value(value.type);
        String description = type.toString();

        // Types with no case here get no row. The two market flags become checkboxes, radius and
        // time limit get a spinner, and zones, parks and order class get a text with an image
        // button.
        switch (type) {
            case YandexMarket:
            case OECMarket:
                addCheckBox(description, value, saved);
                break;
            case SourceZones:
            case DestZones:
                addTextViewAndImageButton(description, value);
                break;
            case SourceAddressRadius:
            case SourceTimeLimit:
                addTextViewAndSpinner(description, value, saved);
                break;
            case DestParks:
            case SourceParks:
                addTextViewAndImageButton(description, value);
                break;
            case MarketOrderClass:
                addTextViewAndImageButton(description, value);
                break;
        }
    }

    @Override
    protected int getEditHint() {
        return R.string.distrib;
    }

    @Override
    protected int getIconId() {
        return R.drawable.ic_my_distrib;
    }
}
