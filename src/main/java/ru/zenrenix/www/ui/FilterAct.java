/*
 * Edits one order-filter collection on the shared SettingsListAct screen, backed by the
 * OrderFilterStorage singleton for the allowed parameters, the collection at the given index and
 * the value lists. Each allowed parameter becomes a checkbox-based row chosen by its enum type. A
 * row button opens a list built from the storage and that type's saved values. Saving names an
 * unnamed collection, stores it under the same index, sends the current filters collection and
 * closes the screen.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.text.TextUtils;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;
import ru.zenrenix.www.interfaces.ICollectionSetting;
import ru.zenrenix.www.misc.BaseParam;

public class FilterAct extends SettingsListAct {
    /**
     * Starts this screen for the filter collection at index through the base-class helper.
     */
    public static void show(Context context, int index) {
        SettingsListAct.show(context, index, FilterAct.class);
    }

    @Override
    protected BaseParam[] getAllowedArray() {
        return OrderFilterStorage.getInstance().getAllowedArray();
    }

    @Override
    protected ICollectionSetting getCollection(int index) {
        return OrderFilterStorage.getInstance().getCollection(index);
    }

    @Override
    protected void buttonClick(int id) {
        // The id is both the parameter type number and the enum key; the saved parameter's values
        // are passed in so the list is built around the current selection.
        BaseParam currentParam = collection.getByType(id);
        OrderFiltersEnum type = OrderFiltersEnum.value(id);

        openList(id, OrderFilterStorage.getInstance().getValuesForSettings(type, currentParam.values), type.getCaptionForSettings());
    }

    @Override
    public void save() {
        // A null or empty name falls back to the filter caption, so a stored collection always has
        // a name.
        if (TextUtils.isEmpty(collection.getName())) {
            collection.setName(getString(R.string.filter));
        }
        // Stores the collection first and then sends the current filters; the cast relies on
        // getCollection returning a FiltersCollection.
        OrderFilterStorage.getInstance().saveCollection(index, (FiltersCollection) collection);
        OrderFilterStorage.getInstance().sendCurrentOrderFiltersCollection();
        super.finish();
    }

    @Override
    protected void addViewByAllowed(BaseParam value, BaseParam saved) {
        OrderFiltersEnum type = OrderFiltersEnum.value(value.type);
        String description = type.toString();

        // Types with no case here get no row. OrderDistances uses the base overload of
        // addCheckBoxAndSpinner, while CityCountryOrdersEnabled passes spinner values taken from
        // its own enum constant.
        switch (type) {
        /** Чекбоксы*/
            case PriorOrders:
            case CountryOrders:
            case YandexOrders:
            case OECOrders:
            case HideOrdersWithoutCoords:
            case ShowOrdersWithoutCoords: {
                addCheckBox(description, value, saved);
                break;
            }
        /** Чекбоксы + Спинер */
            case OrderDistances: {
                addCheckBoxAndSpinner(description, value, saved);
                break;
            }
        /** Чекбоксы + Спинер c полученным из OrderFiltersEnum "списком значений" */
            case CityCountryOrdersEnabled: {
                addCheckBoxAndSpinner(description, value, saved, type.getValuesForSpinner());
                break;
            }
            // Parks and zones, for both source and destination, get a checkbox plus a button.
            case DestParks:
            case DestZones:
            case SourceParks:
            case SourceZones: {
                addCheckBoxAndButton(description, value, saved);
                break;
            }
        }
    }

    @Override
    protected int getEditHint() {
        // Hint resource for the collection-name field, together with the icon below.
        return R.string.s_filter_name;
    }

    @Override
    protected int getIconId() {
        return R.drawable.ic_my_filter;
    }
}
