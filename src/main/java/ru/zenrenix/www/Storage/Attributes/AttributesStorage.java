/*
 * clearAttributes empties the list in place; the list object itself is never replaced.
 */
package ru.zenrenix.www.Storage.Attributes;

import java.util.ArrayList;

/** Order and car attributes received from the server; held by TMService. */
public class AttributesStorage {
	private ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public void clearAttributes() {
		attributes.clear();
	}
}
