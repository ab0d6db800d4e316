/*
 * Keeps the driver's distribution collections, persists them to Distribs1.dat and tells the server
 * which one is active. Positions 0 and 1 are always the system "off" and "default" entries, and
 * later positions hold server-supplied default collections and user collections. The selected
 * position is kept in Preferences and tied to the login that chose it. Calls that change the
 * selection, load the file or replace the default lists end by sending the active parameters
 * through Network.
 */
package ru.zenrenix.www.Storage.Distrib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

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
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class DistribOrdersParamsStorage extends
        BaseCollectionStorage<DistribCollection> {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    protected volatile static DistribOrdersParamsStorage instance;

    public static DistribOrdersParamsStorage getInstance() {
        if (instance == null)
            synchronized (DistribOrdersParamsStorage.class) {
                if (instance == null)
                    instance = new DistribOrdersParamsStorage();
            }
        return instance;
    }

    /**
     * When false, the "off" entry is hidden from the menu and does not count toward
     * isCanSetDistrib.
     */
    private boolean canTurnOffDistrib = true;

    public boolean isCanTurnOffDistrib() {
        return canTurnOffDistrib;
    }

    public void setCanTurnOffDistrib(boolean canTurnOffDistrib) {
        this.canTurnOffDistrib = canTurnOffDistrib;
        // Notifies the listener, because visibility depends on this flag together with the allowed
        // collections.
        if (updateListener != null) {
            updateListener.changeVisible(isCanSetDistrib());
        }
    }

    public boolean isCanSetDistrib() {
        return canTurnOffDistrib || isVisibleCollection();
    }

    public int getCurrentIndex() {
        // The stored index belongs to whoever last chose it. If another login is active now, the
        // selection is reset to the default entry 1.
        String loginDriverSetAutoDistrib = Preferences.getString(
                "loginDriverSetAutoDistrib", "");
        if (!loginDriverSetAutoDistrib.equals(Preferences.getLogin())) {
            setCurrentIndex(1);
        }

        // When distribution cannot be set, position 1 is reported whatever is stored.
        if (isCanSetDistrib()) {
            int res = Preferences.getInt("indexDistribOrdersParams", 1);
            // Если он вышел за приделы
            if (res <= -1 || collections == null || res >= collections.size()) {
                // An out-of-range stored value, for example 5 with only three collections, is
                // rewritten as 1 so later reads agree.
                Preferences.setValue("indexDistribOrdersParams", 1);
                return 1;
            } else {
                return res;
            }
        }
        return 1;
    }

    @Override
    public void setCurrentIndex(int index) {
        // Negative and too-large indexes collapse to 0, meaning off. Only a real positive index is
        // saved as the last index that onOffDistribOrders restores.
        if (index <= 0 || index >= collections.size()) {
            index = 0;
        } else {
            Preferences.setValue("lastIndexDistribOrdersParams", index);
        }
        // The login is saved before the listener runs. The listener calls isUseDefault, which
        // calls getCurrentIndex, and it would otherwise reset the index again.
        Preferences.setValue("loginDriverSetAutoDistrib", Preferences.getLogin());
        Preferences.setValue("indexDistribOrdersParams", index);
        if (updateListener != null) {
            updateListener.changeUse(isUse(), isUseDefault());
        }
    }

    private static int getLastCurrentIndex() {
        return Preferences.getInt("lastIndexDistribOrdersParams", 0);
    }

    /**
     * True for index 0 and for positions above the system default entry. It is false for index 1.
     */
    private boolean isUseDriverDistribOrdersParams() {
        int index = getCurrentIndex();
        return index == 0
                || (index > 1 && collections != null && index < collections
                .size());
    }

    // Версия дефолтных списков
    public static int getDefaultDistribCollectionsVersion() {
        // Returns -1 when no default-list version has been stored yet.
        return Preferences.getInt("defaultDistribCollectionsVersion", -1);
    }

    private static void setDefaultDistribCollectionsVersion(int version) {
        Preferences.setValue("defaultDistribCollectionsVersion", version);
    }

    /**
     * Возвращает список для меню
     */
    public ArrayList<ListItem> getListItems(Context context) {
        ArrayList<ListItem> res = new ArrayList<ListItem>();
        for (int i = 0; i < collections.size(); i++) {
            // Off is listed only when it may be chosen, default is always listed, and later
            // collections are listed only while allowed collections are visible.
            if ((i == 0 && canTurnOffDistrib) ||
                    i == 1 ||
                    (i > 1 && isVisibleCollection())) {
                final DistribCollection d = collections.get(i);
                final ListItem item = new ListItem(i, d.getName());
                item.icon = (d.isSystem() ? R.drawable.ic_distrib : R.drawable.ic_my_distrib);
                // Compares with getCurrentIndex, so a menu built under another login shows the
                // default entry as checked.
                item.checked = i == getCurrentIndex();
                Enums.CollectionType t = Enums.CollectionType.value(d.systemType);
                item.highlighted = t.isDefault();
                item.description = t.toString();
                item.tag = t;
                item.listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item.id is the collection position, so a click selects that collection
                        // and sends it at once.
                        setCurrentIndex(item.id);
                        sendCurrentDistribCollection();
                    }
                };
                res.add(item);
            }
        }
        // Заголовок
        if (res.size() > 0) {
            // A non-clickable heading with id -1 is put first only when at least one entry was
            // added.
            res.add(0, new ListItem(-1, context.getString(R.string.distrib), false));
        }
        return res;
    }

    /**
     * Возвращает список пользовательских видов распределения для меню
     */
    public ArrayList<ListItem> getUserList() {
        ArrayList<ListItem> res = new ArrayList<ListItem>();
        for (int i = 0; i < collections.size(); i++) {
            final DistribCollection d = collections.get(i);
            // Keeps only user collections, both system and server-default ones are left out. Each
            // item id remains the position in collections.
            if (!d.isSystem() && !d.isDefault()) {
                ListItem item = new ListItem(i, d.getName(),
                        R.drawable.ic_my_distrib);
                item.tag = Enums.CollectionType.value(d.systemType);
                res.add(item);
            }
        }
        return res;
    }

    public void setDefaultDistribCollections(
            ArrayList<DistribCollection> newCollections,
            int defaultDistribCollectionsVersion) {
        // 1 Получение имени текущего вида
        String name = null;
        if (isUse() && isUseDriverDistribOrdersParams()) {
            DistribCollection currentCollection = getCurrentCollection();
            if (currentCollection != null) {
                // A selected server default is remembered by name, because its position changes
                // when the defaults are replaced.
                if (currentCollection.systemType == Enums.CollectionType.Default
                        .getNumber()) {
                    name = currentCollection.getName();
                } else {
                    // A selected user collection moves down by the number of defaults in front of
                    // it. For example, in [off, default, D1, D2, U1] with U1 at 4, the offset is
                    // 2, and after removal U1 is at 2.
                    int index = getCurrentIndex();
                    int offset = 0;
                    for (int i = 0; i < index; i++) {
                        if (collections.get(i).systemType == Enums.CollectionType.Default
                                .getNumber())
                            offset++;
                    }
                    if (offset > 0) {
                        setCurrentIndex(index - offset);
                    }
                }

            }
        }

        // 2 Удалить старые дефолтные списки
        for (int i = 0; i < collections.size(); i++) {
            if (collections.get(i).systemType == Enums.CollectionType.Default
                    .getNumber()) {
                collections.remove(i);
                // Steps back after removing so the element shifted into position i is checked too.
                i--;
            }
        }
        // 3 Добавить новые дефолтные
        collections.addAll(newCollections);


        // 4 Выбор нужного вида
        if (name != null && name.length() > 0) {
            // Switches to off first, so the selection stays off if no new default has the
            // remembered name.
            setCurrentIndex(0);
            for (int i = 0; i < collections.size(); i++) {
                DistribCollection cur = collections.get(i);
                if (cur.systemType == Enums.CollectionType.Default.getNumber()
                        && cur.getName().equals(name)) {
                    setCurrentIndex(i);
                    break;
                }
            }
        }

        // The version is stored, the list is saved, and the active parameters are sent, even when
        // nothing was selected by name.
        setDefaultDistribCollectionsVersion(defaultDistribCollectionsVersion);
        save();
        sendCurrentDistribCollection();
    }

    public DistribCollection getCollection(int position) {
        if (position >= 0 && position < getCollections().size()) {
            try {
                // Returns a copy built by clone so that editing it leaves the stored collection as
                // it is. An out-of-range position gives an empty collection named "".
                return getCollections().get(position).clone();
            } catch (CloneNotSupportedException e) {
                return new DistribCollection("");
            }
        }

        return new DistribCollection("");
    }

    @Override
    protected void checkExist() {
        // Ограничения должны быть у всех или ни у кого
        BaseParam s_r_param = getAllowedParamByType(DistribOrdersParamsEnum.SourceAddressRadius
                .getNumber());
        BaseParam s_l_param = getAllowedParamByType(DistribOrdersParamsEnum.SourceTimeLimit
                .getNumber());
        for (DistribCollection d : collections) {
            if (d.isSystem() || d.list.size() <= 0) {
                continue;
            }
            BaseParam p1 = d
                    .getByType(DistribOrdersParamsEnum.SourceAddressRadius
                            .getNumber());
            p1.setAllowedValue(s_r_param);
            BaseParam p2 = d
                    .getByType(DistribOrdersParamsEnum.SourceTimeLimit
                            .getNumber());
            p2.setAllowedValue(s_l_param);
        }
    }

    @Override
    public boolean isUseDefault() {
        return getCurrentIndex() == 1;
    }

    @Override
    public boolean isVisibleCollection() {
        // True only when the allowed array exists and has at least one entry.
        return (allowedArray != null && allowedArray.length > 0);
    }

    @Override
    protected ArrayList<DistribCollection> createDefault(
            ArrayList<DistribCollection> collections) {
        if (collections == null) {
            collections = new ArrayList<DistribCollection>();
        }
        // Система
        for (int i = 0; i < 2; i++) {
            int nameId = i == 0 ? R.string.s_off : R.string.s_default;
            if (collections.size() > i && collections.get(i).isSystem()) {
                collections.get(i).setSystemStateAndName(Core.getString(nameId));
            } else {
                collections.add(i,
                        new DistribCollection(nameId, Enums.CollectionType.System));
            }
        }
        return collections;
    }

    @Override
    protected void sortAllowed() {

    }

    public void onOffDistribOrders() {
        // Turns off when in use. Otherwise it restores the last chosen position if collections are
        // visible, or falls back to the default entry 1.
        setCurrentIndex(isUse() ? 0 : isVisibleCollection() ? DistribOrdersParamsStorage
                .getLastCurrentIndex() : 1);
        sendCurrentDistribCollection();
    }

    @Override
    public void addCollection(Activity activity) {
        DistribOrdersParamsStorage.this.showCollection(activity, -1);
    }

    @Override
    public void showCollection(Activity activity, int position) {
        DistribOrdersParamsAct.show(activity, position);
    }

    public void showCollections() {
        MainActivity.distribs();
    }

    @Override
    protected void sendCurrentCollection() {
        sendCurrentDistribCollection();
    }

    public void sendCurrentDistribCollection() {
        // Sends two flags: whether distribution is applied, and whether a driver-chosen collection
        // is selected.
        Network.getInstance().sendUseDistribOrdersParams(
                isCanSetDistrib() && isUse(), isUseDriverDistribOrdersParams());

        // An empty parameter list is sent when distribution is not applied and no driver
        // collection is selected. Otherwise the current collection's parameters are sent, with
        // type 0 left out by getList.
        if ((!isCanSetDistrib() || !isUse())
                && !isUseDriverDistribOrdersParams()) {
            Network.getInstance().sendDistribOrdersParams(
                    new ArrayList<BaseParam>());
        } else {
            DistribCollection currentCollection = getCurrentCollection();
            Network.getInstance().sendDistribOrdersParams(
                    currentCollection != null ? currentCollection.getList()
                            : new ArrayList<BaseParam>());
        }
    }

    @Override
    public void load() {
        try {
            Document doc;
            try {
                doc = Utils.loadDatFile(Core.getApplication(), "Distribs1.dat");
            } catch (FileNotFoundException e) {
                // A missing file leaves the collections unchanged and sends nothing.
                return;
            }

            if (doc != null) {
                Element rootElement = doc.getDocumentElement();
                // Looks up "distrib" elements by tag name under the root, so the root's name is
                // not checked.
                NodeList distribsNodes = rootElement.getElementsByTagName("distrib");
                ArrayList<DistribCollection> list = new ArrayList<DistribCollection>();
                for (int i = 0; i < distribsNodes.getLength(); i++) {
                    Element distribElement = (Element) distribsNodes.item(i);
                    String name = distribElement.getAttribute("name");
                    DistribCollection item = new DistribCollection(name);
                    item.systemType = Utils.str2Int(distribElement.getAttribute("systemType"), 0);
                    NodeList items = distribElement.getElementsByTagName("item");
                    for (int n = 0; n < items.getLength(); n++) {
                        Element param = (Element) items.item(n);
                        boolean use = Boolean.parseBoolean((param.getAttribute("use")));
                        int type = Utils.str2Int(param.getAttribute("type"), 0);
                        //получаем значения
                        ArrayList<String> values = new ArrayList<String>();
                        NodeList elements = param.getElementsByTagName("value");
                        for (int j = 0; j < elements.getLength(); j++) {
                            values.add(((Element) elements.item(j)).getAttribute("v"));
                        }
                        // getByType overwrites the seeded parameter for a known type, or appends
                        // one for an unknown type. The values are copied into a new list.
                        item.getByType(type).use = use;
                        item.getByType(type).values = new ArrayList<String>(values);
                    }

                    list.add(item);
                }
                // The parsed list passes through createDefault, so the system entries sit at
                // positions 0 and 1 even if the file had none.
                collections = createDefault(list);
            }
        } catch (Exception err) {
            Logger.error(err);
        }
        if (getCurrentIndex() >= 0) {
            sendCurrentDistribCollection();
        }
    }

    @Override
    public void save() {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            xml.append("<distirbs>");

            for (DistribCollection v : collections) {
                xml.append("<distrib name=\"").append(Utils.textToXml(v.getName()))
                        .append("\"");
                xml.append(" systemType=\"").append(v.systemType).append("\"").append(" >");

                // System collections are written with their name and type only. createDefault
                // recreates them with localized names on load.
                if (v.systemType != Enums.CollectionType.System.getNumber()) {
                    for (BaseParam param : v.list) {
                        // A parameter that is unused and has no values is left out. Loading starts
                        // from the seeded defaults, so it is rebuilt there.
                        if (!param.use && param.values.size() <= 0) {
                            continue;
                        }
                        xml.append("<item use=\"").append(param.use).append("\" ");
                        xml.append("type=\"").append(param.type).append("\" >");
                        // Пишем значения
                        for (String s : param.values) {
                            // Names and values go through textToXml so quotes and markup
                            // characters do not break the attributes.
                            xml.append("<value v=\"").append(Utils.textToXml(s)).append("\" />");
                        }
                        xml.append("</item>");
                    }
                }
                xml.append("</distrib>");
            }
            xml.append("</distirbs>");
            Utils.saveDatFile(Core.getApplication(), "Distribs1.dat", xml);
        } catch (Exception err) {
            Logger.error(err);
        }
    }

    /**
     * Builds the checkable options for one parameter type. Each option is checked when its number,
     * as a string, is in values. Types without a case return an empty list.
     */
    public ArrayList<TMDriverClasses.ListItem> getValuesForSettings(DistribOrdersParamsEnum type, ArrayList<String> values) {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        try {
            switch (type) {
                case CityCountryOrders: {
                    list.add(new ListItem(CityCountryOrderEnum.City.getNumber(),
                            CityCountryOrderEnum.City.toString(),
                            checkedValueInList(values, CityCountryOrderEnum.City.getNumber())));
                    list.add(new ListItem(CityCountryOrderEnum.Country.getNumber(),
                            CityCountryOrderEnum.Country.toString(),
                            checkedValueInList(values, CityCountryOrderEnum.Country.getNumber())));
                    break;
                }
                case MarketOrderClass: {
                    list.add(new ListItem(MarketOrderClassEnum.Economy.getNumber(),
                            Core.getString(R.string.distrib_market_order_class_economy),
                            checkedValueInList(values, MarketOrderClassEnum.Economy.getNumber())));
                    list.add(new ListItem(MarketOrderClassEnum.Comfort.getNumber(),
                            Core.getString(R.string.distrib_market_order_class_comfort),
                            checkedValueInList(values, MarketOrderClassEnum.Comfort.getNumber())));
                    list.add(new ListItem(MarketOrderClassEnum.Business.getNumber(),
                            Core.getString(R.string.distrib_market_order_class_business),
                            checkedValueInList(values, MarketOrderClassEnum.Business.getNumber())));
                    break;
                }
                case SourceParks:
                case DestParks: {
                    // Parks are offered only when a parking list exists. Otherwise these types
                    // return an empty list.
                    if (Core.getParkingList() != null) {
                        // Value "0" stands for the "no parking" option placed first, ahead of the
                        // real parks.
                        final boolean hasNoPark = values != null
                                && !values.isEmpty()
                                && values.indexOf(String.valueOf(0)) > -1;
                        list.add(new ListItem(0, Core.getString(R.string.s_no_parks),
                        		hasNoPark));
                        List<ParkingItem> parks = Core.getParkingList();
                        for (int i = 0; i < parks.size(); i++) {
                            boolean isChecked = values != null
                                    && !values.isEmpty()
                                    && values.indexOf(String.valueOf(parks.get(i).id)) > -1;
                            list.add(new ListItem(parks.get(i).id, parks.get(i).name, isChecked));
                        }
                    }
                    break;
                }
                case SourceZones:
                case DestZones: {
                    // Zones are offered only when the service, its zone storage and the zone list
                    // all exist. As with parks, "0" is the first, "no zone" option.
                    if (Core.getTMService() != null
                            && Core.getTMService().getZonesStorage() != null
                            && Core.getTMService().getZonesStorage().getZones() != null) {

                        final boolean hasNoZone = values != null
                                && !values.isEmpty()
                                && values.indexOf(String.valueOf(0)) > -1;
                        list.add(new ListItem(0, Core.getString(R.string.s_no_zone), hasNoZone));

                        for (Zone z : Core.getTMService().getZonesStorage().getZones()) {
                            boolean isChecked = values != null
                                    && !values.isEmpty()
                                    && values.indexOf(String.valueOf(z.id)) > -1;
                            list.add(new ListItem(z.id, z.name, isChecked));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception err) {
            // An exception is logged and the options built so far are returned.
            Logger.error(err);
        }
        return list;
    }

    /**
     * Compares strings, so a stored "05" does not match the number 5. Null and empty lists never
     * match.
     */
    private boolean checkedValueInList(ArrayList<String> values, int value) {
        return  values != null
                && !values.isEmpty()
                && values.indexOf(String.valueOf(value)) > -1;
    }
}
