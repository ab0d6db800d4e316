/*
 * Holds the order filter collections as a double-checked singleton on top of
 * BaseCollectionStorage. After load, createDefault makes index 0 a system "off" collection. The
 * selected index is stored in Preferences together with the login that chose it, so another login
 * falls back to index 0. Collections are saved to and loaded from an XML data file. Default
 * collections received with a version number replace the stored defaults while keeping the user's
 * selection where possible. Whenever the selection or the defaults change, the active collection's
 * parameters, or an empty list, are sent through Network.sendOrderFilters.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.misc.BaseCollectionStorage;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class OrderFilterStorage extends BaseCollectionStorage<FiltersCollection> {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    protected static volatile OrderFilterStorage instance;

    public static OrderFilterStorage getInstance() {
        if (instance == null) {
            synchronized (OrderFilterStorage.class) {
                if (instance == null)
                    instance = new OrderFilterStorage();
            }
        }
        return instance;
    }

    /**
     * Pushes the allowed OrderDistances parameter into each collection that is not the system
     * collection and is not empty.
     */
    @Override
    protected void checkExist() {
        BaseParam baseParam = getAllowedParamByType(OrderFiltersEnum.OrderDistances.getNumber());

        for (FiltersCollection collection : this.collections) {
            if (!collection.isSystem() && collection.list.size() > 0) {
                collection.getByType(OrderFiltersEnum.OrderDistances.getNumber())
                        .setAllowedValue(baseParam);
            }
        }
    }

    /**
     * Any index outside 1..size-1 collapses to 0, the off collection, and leaves the last-index
     * preference alone, so onOffOrderFilters can restore the previous real choice. Example: with 4
     * collections, index 4 becomes 0, while index 2 is saved both as current and as last.
     */
    @Override
    protected void setCurrentIndex(int index) {
        if (index <= 0 || index >= collections.size()) {
            index = 0;
        } else {
            Preferences.setValue("lastOrderFiltersCollectionIndex", index);
        }

        Preferences.setValue("loginDriverSetFilter", Preferences.getLogin());
        Preferences.setValue("orderFiltersCollectionIndex", index);

        if (updateListener != null) {
            updateListener.changeUse(isUse(), false);
        }
    }

    /**
     * When the login that last set the filter is not the current one, the selection is reset to 0
     * and the current login is recorded. A stored index that is out of range, or a null collection
     * list, is also reset to 0 and written back.
     */
    @Override
    protected int getCurrentIndex() {
        String loginDriverSetFilter = Preferences.getString("loginDriverSetFilter", "");
        if (!loginDriverSetFilter.equals(Preferences.getLogin())) {
            setCurrentIndex(0);
        }

        int index = Preferences.getInt("orderFiltersCollectionIndex", 0);
        if (index <= -1 || collections == null || index >= collections.size()) {
            index = 0;
            Preferences.setValue("orderFiltersCollectionIndex", index);
        }

        return index;
    }

    /**
     * May point past the end after defaults are replaced; setCurrentIndex then turns it into 0.
     */
    private int getLastCurrentIndex() {
        return Preferences.getInt("lastOrderFiltersCollectionIndex", 0);
    }

    /**
     * Each item's id is its collection index, which the click listener uses to select and send
     * that collection. Skipped null entries leave gaps in the ids.
     */
    public ArrayList<ListItem> getListItems(Context context) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        for (int i = 0; i < getCollectionsCount(); ++i) {
            FiltersCollection collection = this.collections.get(i);
            if (collection == null) {
                continue;
            }

            final ListItem listItem = new ListItem(i, collection.getName());
            listItem.icon = collection.isSystem() ? R.drawable.ic_filter : R.drawable.ic_my_filter;
            // getCurrentIndex runs for each row and may write Preferences when the login changed.
            listItem.checked = i == getCurrentIndex();

            Enums.CollectionType collectionType = Enums.CollectionType.value(collection.systemType);
            listItem.highlighted = collectionType.isDefault();
            listItem.description = collectionType.toString();
            listItem.tag = collectionType;
            listItem.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentIndex(listItem.id);
                    sendCurrentOrderFiltersCollection();
                }
            };

            listItems.add(listItem);
        }
        if (listItems.size() > 0) {
            // The header row, with id -1, is added only when at least one collection row exists.
            listItems.add(0, new ListItem(-1, context.getString(R.string.filter), false));
        }

        return listItems;
    }

    /**
     * Lists only user-made collections, skipping the system and default ones. Ids are still
     * collection indexes, so they are not consecutive.
     */
    @Override
    public ArrayList<ListItem> getUserList() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        for (int i = 0; i < getCollectionsCount(); ++i) {
            FiltersCollection collection = this.collections.get(i);
            if (collection == null || collection.isSystem() || collection.isDefault()) {
                continue;
            }

            ListItem listItem = new ListItem(i, collection.getName(), R.drawable.ic_my_filter);
            listItem.tag = Enums.CollectionType.value(collection.systemType);
            listItems.add(listItem);
        }

        return listItems;
    }

    /**
     * Returns a clone, so callers can edit it without touching the stored collection. An invalid
     * index or a failed clone gives a new empty collection named "".
     */
    public FiltersCollection getCollection(int index) {
        if (index < 0 || index >= getCollections().size()) {
            return new FiltersCollection("");
        } else {
            try {
                return getCollections().get(index).clone();
            } catch (CloneNotSupportedException e) {
                return new FiltersCollection("");
            }
        }
    }

    private int getCollectionsCount() {
        return collections != null ? collections.size() : 0;
    }

    /**
     * -1 means no default set has been stored yet.
     */
    public static int getDefaultOrdersFiltersCollectionsVersion() {
        return Preferences.getInt("defaultOrdersFiltersCollectionsVersion", -1);
    }

    private static void setDefaultOrdersFiltersCollectionsVersion(int version) {
        Preferences.setValue("defaultOrdersFiltersCollectionsVersion", version);
    }

    /**
     * Replaces every default-type collection with the new ones, which are appended at the end, and
     * keeps the selection. A selected default is found again by name after the swap, or the
     * selection falls to 0. A selected non-default index moves down by the number of defaults
     * before it. Example: [off, D1, D2, U1] with U1 selected (3) has 2 defaults before it, so the
     * index becomes 1, and U1 sits there after the removal.
     */
    public void setDefaultOrdersFiltersCollections(ArrayList<FiltersCollection> filtersCollections, int version) {
        boolean use = isUse();
        String lastFilterName = null;
        if (use) {
            FiltersCollection lastFilter = getCurrentCollection();
            if (lastFilter != null) {
                if (lastFilter.systemType == Enums.CollectionType.Default.getNumber()) {
                    lastFilterName = lastFilter.getName();
                } else {
                    int selected = getCurrentIndex();
                    int count = 0;
                    for (int i = 0; i < selected; ++i) {
                        if (collections.get(i).systemType == Enums.CollectionType.Default.getNumber()) {
                            ++count;
                        }
                    }
                    if (count > 0) {
                        setCurrentIndex(selected - count);
                    }
                }
            }
        }

        // Убираем старые
        for (int i = 0; i < this.collections.size(); ++i) {
            if (this.collections.get(i).systemType == Enums.CollectionType.Default.getNumber()) {
                this.collections.remove(i);
                // Step back because remove shifted the next collection into slot i.
                --i;
            }
        }

        // Новые
        this.collections.addAll(filtersCollections);
        // The name is set only when a default was selected. Resetting to 0 first leaves filters
        // off if no default with that name came back.
        if (lastFilterName != null && lastFilterName.length() > 0) {
            // Ставим старый список, если нашли такой же
            setCurrentIndex(0);
            for (int i = 0; i < this.collections.size(); ++i) {
                FiltersCollection collection = this.collections.get(i);
                if (collection.systemType == Enums.CollectionType.Default.getNumber() && collection.getName().equals(lastFilterName)) {
                    setCurrentIndex(i);
                    break;
                }
            }
        }

        // Версию запишем
        setDefaultOrdersFiltersCollectionsVersion(version);

        // Сохраняем
        save();

        // Отправляем активный фильтр на сервер
        sendCurrentOrderFiltersCollection();
    }

    /**
     * Collections matter only when the allowed parameters have arrived and are not empty.
     * Otherwise sendCurrentOrderFiltersCollection sends an empty list.
     */
    @Override
    public boolean isVisibleCollection() {
        return this.allowedArray != null && this.allowedArray.length > 0;
    }

    /**
     * Orders the allowed parameters by type number. The two "without coordinates" types rank with
     * OrderDistances, and CityCountryOrdersEnabled ranks with CountryOrders, so each sits beside
     * its related parameter. Arrays.sort on objects is stable, so the paired types keep their
     * relative order.
     */
    @Override
    protected void sortAllowed() {
        try {
            Arrays.sort(this.allowedArray, new Comparator<BaseParam>() {
                @Override
                public int compare(BaseParam o1, BaseParam o2) {
                    int num1 = getNumber(o1.type);
                    int num2 = getNumber(o2.type);

                    if (num1 < num2) {
                        return -1;
                    } else if (num1 > num2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                private int getNumber(int type) {
                    switch (OrderFiltersEnum.value(type)) {
                        case ShowOrdersWithoutCoords:
                        case HideOrdersWithoutCoords:
                            return OrderFiltersEnum.OrderDistances.getNumber();
                        case CityCountryOrdersEnabled:
                            return OrderFiltersEnum.CountryOrders.getNumber();
                        default:
                            return type;
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Ensures element 0 is the system off collection. An existing system first entry is renamed to
     * the current localized "off" string, and otherwise a new one is inserted, which shifts every
     * stored index up by one.
     */
    @Override
    protected ArrayList<FiltersCollection> createDefault(ArrayList<FiltersCollection> filtersCollections) {
        if (filtersCollections == null) {
            filtersCollections = new ArrayList<>();
        }

        if (filtersCollections.size() > 0 && filtersCollections.get(0).isSystem()) {
            filtersCollections.get(0).setName(Core.getString(R.string.s_off));
            filtersCollections.get(0).systemType = Enums.CollectionType.System.getNumber();
        } else {
            filtersCollections.add(0, new FiltersCollection(Core.getString(R.string.s_off), Enums.CollectionType.System.getNumber()));
        }
        filtersCollections.get(0).systemType = Enums.CollectionType.System.getNumber();

        return filtersCollections;
    }

    /**
     * If isUse() reports filters on, this switches to 0. Otherwise it restores the last real
     * selection, then sends the result.
     */
    public void onOffOrderFilters() {
        setCurrentIndex(isUse() ? 0 : getLastCurrentIndex());
        sendCurrentOrderFiltersCollection();
    }

    @Override
    public void addCollection(Activity context) {
        showCollection(context, -1);
    }

    @Override
    public void showCollection(Activity context, int selected) {
        FilterAct.show(context, selected);
    }

    public void showCollections() {
        MainActivity.filters();
    }

    @Override
    protected void sendCurrentCollection() {
        sendCurrentOrderFiltersCollection();
    }

    /**
     * Sends the current collection's parameters only when filters are in use and allowed
     * parameters exist. In every other case, or if there is no current collection, it sends an
     * empty list.
     */
    public void sendCurrentOrderFiltersCollection() {
        if (isUse() && isVisibleCollection()) {
            FiltersCollection collection = getCurrentCollection();
            Network.getInstance().sendOrderFilters(collection != null ? collection.list : new ArrayList<BaseParam>());
        } else {
            Network.getInstance().sendOrderFilters(new ArrayList<BaseParam>());
        }
    }

    /**
     * Returns silently if the file does not exist, without sending anything. If parsing fails, the
     * error is logged and the existing collections are kept.
     */
    @Override
    public void load() {
        InputStream inputStream;
        try {
            inputStream = Core.getApplication().openFileInput("OrderFilter" + 1 + ".dat");
        } catch (FileNotFoundException eFNF) {
            // No saved filters yet
            return;
        }
        try {
            try {
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = null;
                { // Чтение расшифрованного файла
                    ByteArrayInputStream myInputReader = null;
                    try {
                        // The whole file is read as text and passed through Utils.XorString before
                        // XML parsing.
                        String xmlString = Utils.convertStreamToString(inputStream);
                        // Расшифровка
                        xmlString = Utils.XorString(xmlString, "");
                        myInputReader = new ByteArrayInputStream(xmlString.getBytes());
                        doc = docBuilder.parse(myInputReader);
                    } finally {
                        if (myInputReader != null) {
                            myInputReader.close();
                        }
                    }
                }

                if (doc != null) {
                    ArrayList<FiltersCollection> collections = new ArrayList<>();

                    NodeList filters = doc.getDocumentElement().getElementsByTagName("filter");
                    for (int i = 0; i < filters.getLength(); i++) {
                        Element filter = (Element) filters.item(i);
                        String name = filter.getAttribute("name");

                        FiltersCollection colection = new FiltersCollection(name);
                        // 0 is given to Utils.str2Int as the fallback when the attribute is
                        // missing or not a number.
                        colection.systemType = Utils.str2Int(filter.getAttribute("systemType"), 0);

                        // Параметры
                        NodeList itemList = filter.getElementsByTagName("item");
                        for (int b = 0; b < itemList.getLength(); b++) {
                            Element item = (Element) itemList.item(b);
                            boolean use = Boolean.parseBoolean(item.getAttribute("use"));
                            int type = Utils.str2Int(item.getAttribute("type"), 0);

                            // Множественные значения
                            ArrayList<String> values = new ArrayList<>();
                            NodeList valueList = item.getElementsByTagName("value");
                            for (int k = 0; k < valueList.getLength(); k++) {
                                Element value = (Element) valueList.item(k);
                                values.add(value.getAttribute("v"));
                            }

                            // Writes into the collection's parameter for that type. The values are
                            // copied into a fresh list.
                            colection.getByType(type).use = use;
                            colection.getByType(type).values = new ArrayList<>(values);
                        }

                        collections.add(colection);
                    }

                    // createDefault puts the off collection in front of whatever the file held.
                    this.collections = createDefault(collections);
                }
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException eFNF) {
            // Ignored like a missing file
        } catch (Exception e) {
            Logger.error(e);
        }

        // Runs even after a failed parse, so the server receives whichever collections are
        // current.
        if (isUse()) {
            sendCurrentOrderFiltersCollection();
        }
    }

    /**
     * Writes the same filter, item and value structure that load reads, to the same file name.
     * Collection names go through Utils.textToXml. Failures are only logged.
     */
    @Override
    public void save() {
        try {
            StringBuilder content = new StringBuilder();
            content.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            content.append("<filters>");

            for (FiltersCollection collection : collections) {
                content.append("<filter name=\"");
                content.append(Utils.textToXml(collection.getName()));
                content.append("\"");
                content.append(" systemType=\"");
                content.append(collection.systemType);
                content.append("\" >");

                for (BaseParam value : collection.list) {
                    content.append("<item use=\"");
                    content.append(value.use);
                    content.append("\" ");
                    content.append(" type=\"");
                    content.append(value.type);
                    content.append("\" >");

                    for (String v : value.values) {
                        content.append("<value v=\"");
                        content.append(v);
                        content.append("\" />");
                    }

                    content.append("</item>");
                }

                content.append("</filter>");
            }

            content.append("</filters>");
            Utils.saveDatFile(Core.getApplication(), "OrderFilter" + 1 + ".dat", content);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Park and zone filter types each get an entry with id 0 for "no park" or "no zone", followed
     * by every park or zone by id. An entry is checked when its id, as a string, is in selected.
     * Example: selected ["0", "7"] checks the id 0 entry and id 7. Any other filter type, or
     * missing parking or zone data, gives an empty list.
     */
    public ArrayList<ListItem> getValuesForSettings(OrderFiltersEnum orderFiltersEnum, ArrayList<String> selected) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        try {
            switch (orderFiltersEnum) {
                case SourceParks:
                case DestParks:
                    if (Core.getParkingList() != null) {
                        boolean check = selected != null && !selected.isEmpty() && selected.indexOf(String.valueOf(0)) > -1;
                        listItems.add(new ListItem(0, Core.getString(R.string.s_no_parks), check));

                        List<ParkingItem> parkingList = Core.getParkingList();
                        for (int j = 0; j < parkingList.size(); j++) {
                            check = selected != null && !selected.isEmpty() && selected.indexOf(String.valueOf(parkingList.get(j).id)) > -1;
                            listItems.add(new ListItem(parkingList.get(j).id, parkingList.get(j).name, check));
                        }
                    }
                    break;
                case SourceZones:
                case DestZones:
                    if (Core.getTMService() != null) {
                        if (Core.getTMService().getZonesStorage() != null) {
                            if (Core.getTMService().getZonesStorage().getZones() != null) {
                                boolean check = selected != null && !selected.isEmpty() && selected.indexOf(String.valueOf(0)) > -1;
                                listItems.add(new ListItem(0, Core.getString(R.string.s_no_zone), check));

                                for (Zone zone : Core.getTMService().getZonesStorage().getZones()) {
                                    check = selected != null && !selected.isEmpty() && selected.indexOf(String.valueOf(zone.id)) > -1;
                                    listItems.add(new ListItem(zone.id, zone.name, check));
                                }
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return listItems;
    }

    @Override
    public boolean isUseDefault() {
        return false;
    }
}
