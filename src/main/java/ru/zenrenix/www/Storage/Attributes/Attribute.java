/*
 * isExistShortName treats null and empty the same, so a missing short name shows no badge.
 */
package ru.zenrenix.www.Storage.Attributes;

import java.io.Serializable;

/** An order or car attribute from the server; the short name, if any, is shown as a badge. */
public class Attribute implements Serializable {
	public int id;
	public String name = "";
	public String shortName = "";

	public boolean isExistShortName() {
		return shortName != null && !shortName.isEmpty();
	}
}
