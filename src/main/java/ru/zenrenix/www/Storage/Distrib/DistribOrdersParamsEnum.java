/*
 * Numbers each order-distribution parameter and maps it to its display texts. value(int) turns a
 * stored number back into a constant, with None as the fallback. toString gives the parameter's
 * label from string resources, and getCaptionForSettings gives the heading of its value list in
 * settings.
 */
package ru.zenrenix.www.Storage.Distrib;

import android.content.Context;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public enum DistribOrdersParamsEnum {
    None(0),
    MarketOrderClass(1),
    SourceAddressRadius(2),
    SourceTimeLimit(3),
    OECMarket(4),
    YandexMarket(5),
    CityCountryOrders(6),
    SourceParks(7),
    SourceZones(8),
    DestParks(9),
    DestZones(10);

    private int number;

    private DistribOrdersParamsEnum(int num) {
        number = num;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Linear search over the constants, so an unknown number such as 42 yields None, not an
     * exception.
     */
    public static DistribOrdersParamsEnum value(int number) {
        for (DistribOrdersParamsEnum a : DistribOrdersParamsEnum.values()) {
            if (a.number == number)
                return a;
        }
        return None;
    }

    @Override
    public String toString() {
        // None has no case and falls through to the enum's default name.
        switch (value(number)) {
            case CityCountryOrders:
                // Joins the label with the in-city and country texts, separated by ", ".
                return Core.getString(R.string.distrib_city_country_orders)
                        + Core.getString(R.string.order_str_in_city)
                        + ", "
                        + Core.getString(R.string.order_str_country);
            case DestParks:
                return Core.getString(R.string.distrib_dest_parks);
            case DestZones:
                return Core.getString(R.string.distrib_dest_zones);
            case SourceParks:
                return Core.getString(R.string.distrib_source_parks);
            case SourceZones:
                return Core.getString(R.string.distrib_source_zones);
            case MarketOrderClass:
                return Core.getString(R.string.distrib_market_class_order);
            case OECMarket:
                return Core.getString(R.string.distrib_oec_market);
            case SourceAddressRadius:
                // The label is formatted with the distance unit returned by
                // Core.getStringMetrOrFeet().
                return Core
                        .getString(R.string.distrib_yandex_source_address_radius, Core.getStringMetrOrFeet());
            case SourceTimeLimit:
                return Core.getString(R.string.distrib_yandex_source_time_limit);
            case YandexMarket:
                return Core.getString(R.string.distrib_yandex_market);
        }
        return super.toString();
    }

    public String getCaptionForSettings(Context context) {
        // Starts as the generic list caption plus a space. Most cases append the specific list
        // name to it.
        String result = context.getString(R.string.distrib_list_caption) + " ";
        switch (this) {
            case MarketOrderClass:
                // MarketOrderClass replaces the prefix instead of appending to it.
                result = context.getString(R.string.distrib_market_class_order_caption);
                break;
            case CityCountryOrders:
                result += context.getString(R.string.distrib_list_type_orders);
                break;
            case SourceParks:
                result += context.getString(R.string.filter_list_source_parks);
                break;
            case DestParks:
                result += context.getString(R.string.filter_list_dest_parks);
                break;
            case SourceZones:
                result += context.getString(R.string.filter_list_source_zones);
                break;
            case DestZones:
                result += context.getString(R.string.filter_list_dest_zones);
                break;
            // None, SourceAddressRadius, SourceTimeLimit, OECMarket and YandexMarket return only
            // the prefix, trailing space included.
            default:
                break;
        }
        return result;
    }
}
