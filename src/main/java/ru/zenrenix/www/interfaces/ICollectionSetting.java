/*
 * Lets one editor handle either kind of parameter set through its name, a lookup of a parameter by
 * type, and setting the set's type to user.
 */
package ru.zenrenix.www.interfaces;

import ru.zenrenix.www.misc.BaseParam;

/**
 * A named set of parameters (an order filter or a distribution set), edited in SettingsListAct.
 */
public interface ICollectionSetting {
	String getName();
	void setName(String name);
	BaseParam getByType(int type);
	void setUserType();
}
