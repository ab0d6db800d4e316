/*
 * Builds a named filter set with one unchecked BaseParam for each OrderFiltersEnum value except
 * None. It looks params up by type number, adding a missing one on demand, and copies itself
 * deeply in clone. systemType decides which of the system, default and user checks is true.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.interfaces.ICollectionSetting;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.Enums;

/**
 * Holds one named order filter: one param per OrderFiltersEnum type, plus a collection type
 * number compared against Enums.CollectionType.
 */
public class FiltersCollection implements ICollectionSetting, Serializable {
    public ArrayList<BaseParam> list;
    private String name;
    public int systemType;

    public FiltersCollection(String name) {
        this.name = name;
        list = new ArrayList<>();
        for (OrderFiltersEnum type : OrderFiltersEnum.values())
            if (type != OrderFiltersEnum.None)
                list.add(new BaseParam(type.getNumber(), false));
    }

    /**
     * systemType is set after the delegating constructor, which has already filled the default
     * params.
     */
    public FiltersCollection(String name, int systemType) {
        this(name);
        this.systemType = systemType;
    }

    public boolean isSystem() {
        return systemType == Enums.CollectionType.System.getNumber();
    }

    public boolean isDefault() {
        return systemType == Enums.CollectionType.Default.getNumber();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Linear search through list by BaseParam's equality with the type number. When nothing
     * matches, an unchecked param for that type is appended and returned, so the call never
     * returns null and can grow the list.
     */
    public BaseParam getByType(int type) {
        for (BaseParam p : list) {
            if (p.equals(type)) {
                return p;
            }
        }
        list.add(new BaseParam(type, false));
        return list.get(list.size() - 1);
    }

    public void setUserType() {
        systemType = Enums.CollectionType.User.getNumber();
    }

    @Override
    protected FiltersCollection clone() throws CloneNotSupportedException {
        // The constructor fills default params, so the list is cleared before the cloned params
        // are copied. This keeps the copy's list the same length and order as this one's.
        FiltersCollection item = new FiltersCollection(name, systemType);
        item.list.clear();
        for (BaseParam p : list) {
            item.list.add(p.clone());
        }
        return item;
    }
}
