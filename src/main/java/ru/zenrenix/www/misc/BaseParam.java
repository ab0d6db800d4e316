/*
 * A typed request parameter with a use flag and a list of string values, of which the first is the
 * effective one. setAllowedValue snaps the current numeric value onto the list the client allows.
 */
package ru.zenrenix.www.misc;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

public class BaseParam {
	public int type = 0;
	public boolean use = false;
	public ArrayList<String> values = new ArrayList<>();

	public BaseParam(){}
	public BaseParam(int type, Boolean use) {
		this.type = type;
		this.use = use;
	}

	public boolean equals(int type){return this.type == type;}

	public void setValues(ArrayList<String> value) {
		this.values = value;
		// use follows whether the new list has any values.
		use = (!value.isEmpty());
	}

	public String getValue(){
		return (values != null && values.size() > 0) ? values.get(0) : "";
	}
	public int getIntValue(){
		return Utils.str2Int(getValue(), -1);
	}
	/** Сравнить и изменить разрешённые параметы*/
	public void setAllowedValue(BaseParam allowedParam) {
		// With allowed ["10","20","30"] and current "25", the value is not found. Scanning from
		// the end, 25 > 30 fails and 25 > 20 holds, so the value becomes "20". A current "5"
		// matches nothing from index 2 down to 1 and falls back to "10". A zero or non-numeric
		// current value is left as is.
		if (allowedParam == null || !allowedParam.use || allowedParam.values.size() == 0) return;
		String currentValue = (values != null && values.size() > 0) ? values.get(0) : null;
		int currentOrder = Utils.str2Int(currentValue, 0);
		boolean found = false;
		if (!TextUtils.isEmpty(currentValue))
			for (String item : allowedParam.values) {
				if (item.equals(currentValue)) {
					found = true;
					break;
				}
			}
		if (!found && currentOrder > 0) { //текущее значение не найдено, найти в списке
			values.clear();
			for (int i = allowedParam.values.size()-1; i > 0; i--){
				if (currentOrder > Utils.str2Int(allowedParam.values.get(i), 0)){
					values.add(allowedParam.values.get(i));
					return;
				}
			}
			values.add(allowedParam.values.get(0));
		}

	}

	/** Создать копию текущего объекта*/
	public BaseParam clone() throws CloneNotSupportedException{
		// Builds a new instance with its own copy of the values list.
		try {
			BaseParam param = new BaseParam(type, use);
			param.values.addAll(values);
			return param;
		} catch (Exception ignore) {
			return (BaseParam) super.clone();
		}
	}
}
