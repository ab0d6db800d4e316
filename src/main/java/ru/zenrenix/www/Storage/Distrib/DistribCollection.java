/*
 * A named distribution setting that holds one BaseParam per order-distribution parameter type,
 * plus an int that marks it as a system, default or user collection. The constructor seeds the
 * parameter list, getByType finds a parameter or adds it, getList yields what is sent, and clone
 * copies a collection for editing.
 */
package ru.zenrenix.www.Storage.Distrib;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.ICollectionSetting;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.Enums;

public class DistribCollection implements ICollectionSetting, Serializable {
    /**
     * Starts with one entry per DistribOrdersParamsEnum constant, types 0 to 10, so each enum
     * number has a parameter before any loading.
     */
    public ArrayList<BaseParam> list;
    private String name;
    /**
     * Holds an Enums.CollectionType number and is compared against it by isSystem, isDefault and
     * the storage.
     */
    public int systemType;

    public DistribCollection(String name) {
        this.name = name;
        list = new ArrayList<>();
        for (int i = 0; i < DistribOrdersParamsEnum.values().length; i++)
            list.add(new BaseParam(i, false));
    }

    /**
     * Takes the name from a string resource id.
     */
    DistribCollection(int id, Enums.CollectionType type) {
        this(Core.getString(id));

        systemType = type.getNumber();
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

    public void setSystemStateAndName(String name) {
        this.name = name;
        systemType = Enums.CollectionType.System.getNumber();
    }

    /**
     * Builds a new list without type 0 (None) or types at or above Integer.MAX_VALUE - 1.
     */
    public ArrayList<BaseParam> getList() {
        ArrayList<BaseParam> res = new ArrayList<BaseParam>();
        for (BaseParam p : list) {
            if (p.type > 0 && p.type < Integer.MAX_VALUE - 1) {
                res.add(p);
            }
        }
        return res;
    }

    /**
     * If no entry matches, a new one with that type is appended and returned, so callers always
     * get a parameter to write into.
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
    protected DistribCollection clone() throws CloneNotSupportedException {
        // The constructor seeds default parameters, so the list is cleared before each source
        // parameter is cloned in. The copy keeps the same entry count and order.
        DistribCollection item = new DistribCollection(name);
        item.systemType = systemType;
        item.list.clear();
        for (BaseParam p : list) {
            item.list.add(p.clone());
        }
        return item;
    }
}
