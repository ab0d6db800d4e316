/*
 * Actions a list screen runs on a user-editable list of collections: read the items, add one,
 * remove one by index, and show one by index.
 */
package ru.zenrenix.www.interfaces;

import android.app.Activity;

import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;

public interface ICollectionAction {
	ArrayList<TMDriverClasses.ListItem> getUserList();
	void addCollection(Activity activity);
	void removeCollection(int index);
	void showCollection(Activity activity, int index);
}
