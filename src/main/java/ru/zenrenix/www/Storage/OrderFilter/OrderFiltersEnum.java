/*
 * Lists the order filter types with their stable numbers and converts a number back to a type. It
 * also produces the localized labels, list captions and spinner choices shown for each type.
 * Labels are read from Core string resources on each call, so they follow the current resources.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;

/**
 * Numbers are the filter types sent to the server and written to the filters file.
 */
public enum OrderFiltersEnum {
    /**
     * None stands for no filter; FiltersCollection creates no param for it.
     */
    None(0),
    PriorOrders(1),
    CountryOrders(2),
    YandexOrders(3),
    OECOrders(4),
    OrderDistances(5),
    HideOrdersWithoutCoords(6),
    ShowOrdersWithoutCoords(7),
    CityCountryOrdersEnabled(8),
    SourceParks(9),
    SourceZones(10),
    DestParks(11),
    DestZones(12);

    /**
     * Fixed per constant; changing one alters the meaning of stored filter files and server
     * requests.
     */
    private int number;

    private OrderFiltersEnum(int num) {
        number = num;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Unknown numbers map to None instead of null.
     */
    public static OrderFiltersEnum value(int number) {
        // Scans values() in declaration order. Numbers are unique, so the first match is the only
        // one: for example, 9 gives SourceParks and 42 gives None.
        for (OrderFiltersEnum a : OrderFiltersEnum.values()) {
            if (a.number == number)
                return a;
        }
        return None;
    }

    @Override
    public String toString() {
        // None has no case and falls through to the constant's own name.
        switch (this) {
            case PriorOrders:
                return Core.getString(R.string.filter_prior_orders);
            case CountryOrders:
                return Core.getString(R.string.filter_country_orders);
            case YandexOrders:
                return Core.getString(R.string.distrib_yandex_market);
            case OECOrders:
                return Core.getString(R.string.distrib_oec_market);
            case OrderDistances:
                // The distance label takes the unit string from Core.getStringMetrOrFeet as its
                // format argument.
                return Core.getString(R.string.filter_order_distances, Core.getStringMetrOrFeet());
            case HideOrdersWithoutCoords:
                return Core.getString(R.string.filter_hide_orders_without_coords);
            case ShowOrdersWithoutCoords:
                return Core.getString(R.string.filter_show_orders_without_coords);
            case CityCountryOrdersEnabled:
                return Core.getString(R.string.distrib_city_country_orders);
            case SourceParks:
                return Core.getString(R.string.distrib_source_parks);
            case SourceZones:
                return Core.getString(R.string.distrib_source_zones);
            case DestParks:
                return Core.getString(R.string.distrib_dest_parks);
            case DestZones:
                return Core.getString(R.string.distrib_dest_zones);
        }
        return super.toString();
    }

    /**
     * Caption of the list that picks the parks or zones of a filter.
     */
    public String getCaptionForSettings() {
        // Always starts with the common caption plus a space. Only the four park and zone types
        // append a list name, so every other type gets the bare caption with a trailing space.
        String result = Core.getString(R.string.filter_list_caption) + " ";
        switch (this) {
            case SourceParks:
                result += Core.getString(R.string.filter_list_source_parks);
                break;
            case DestParks:
                result += Core.getString(R.string.filter_list_dest_parks);
                break;
            case SourceZones:
                result += Core.getString(R.string.filter_list_source_zones);
                break;
            case DestZones:
                result += Core.getString(R.string.filter_list_dest_zones);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Choices of the spinner beside the check box; only CityCountryOrdersEnabled has them.
     */
    public ArrayList<ListItem> getValuesForSpinner() {
        // Returns a new list on each call. It is empty for every type but
        // CityCountryOrdersEnabled, which gets City and Country with their numbers as the item
        // ids.
        ArrayList<ListItem> list = new ArrayList<>();
        if (this == CityCountryOrdersEnabled) {
            list.add(new ListItem(CityCountryOrderEnum.City.getNumber(), CityCountryOrderEnum.City.toString()));
            list.add(new ListItem(CityCountryOrderEnum.Country.getNumber(), CityCountryOrderEnum.Country.toString()));
        }
        return list;
    }
}
