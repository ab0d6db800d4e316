/*
 * A list of refusal reasons that returns their names as an array in list order, so a picked index
 * maps back to get(index).
 */
package ru.zenrenix.www.Storage.RefusalReasons;

import java.util.ArrayList;

public class RefusalReasons extends ArrayList<RefusalReason> {

	/** The names, for a picker. */
	public String[] stringArray() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++)
			names[i] = get(i).name;
		return names;
	}
}
