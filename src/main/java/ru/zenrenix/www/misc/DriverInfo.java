/*
 * Holds a driver's profile and vehicle details and renders them two ways. One is a styled
 * Spannable for the info panel, which includes the rating from PriorityManager. The other is a
 * plain multiline string for the driver info screen, followed by the terminal payment accounts.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.text.Spannable;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Priority.PriorityManager;
import ru.zenrenix.www.TextEditor;

public class DriverInfo implements Serializable {
	public String drvName = "";

	public String drvCrewCode = "";

	public String drvCarMark = "";

	public String drvCarModel = "";

	public String drvCarColor = "";

	public String drvCarGosnumber = "";

	public int drvGroupId = 0;

	public String drvGroupName = "";

	public ArrayList<TMDriverClasses.TermAccount> termAccounts;

	/**
	 * Name and crew code always appear through a format resource, while mark, colour and plate
	 * lines are added only when non-empty.
	 */
	private String getInfoDecorated() {
		String resultStr = String.format(Core.getString(R.string.s_crew_info_profile_code), drvName,
				drvCrewCode) + "\n";
		if (!drvCarMark.equals(""))
			resultStr += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_mark),
					drvCarMark) + "\n";
		if (!drvCarColor.equals(""))
			resultStr += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_color),
					drvCarColor) + "\n";
		if (!drvCarGosnumber.equals(""))
			resultStr += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_gosnumber),
					drvCarGosnumber) + "\n";
		return resultStr;
	}
	//инфо для вывода в панель информации
	public Spannable getInfoForPanel(Activity activity) {
		TextEditor editor = new TextEditor(activity);
		editor.appendSmall(R.string.crew)
			  .appendSmall(": ").appendSmall(drvCrewCode)
			  .br();
		editor.appendSmall(drvCarMark).appendSmall(" ")
			  .appendSmall(drvCarGosnumber).appendSmall(" ")
			  .appendSmall("(").appendSmall(drvCarColor).appendSmall(")")
			  .br();
		editor.appendSmall(activity.getString(R.string.rating_title,
					  PriorityManager.getInstance().getRating()));
		return editor.getSpannable();
	}

	public String getDrvName() {
		return drvName;
	}

	//инфо о водителе
	public String getInfoForDriverInfoAct() {
		// A blank line separates the profile from the account list.
		return getInfoDecorated() + "\n" + getTermAccountsDecorated();
	}

	private String getTermAccountsDecorated() {
		String resultStr = "";
		// termAccounts has no initializer and must be set before this runs; an empty list gives an
		// empty string.
		if (termAccounts.size() > 0) {
			for (int i = 0; i < termAccounts.size(); i++) {
				resultStr += String.format(Core.getString(R.string.s_crew_info_paysystem_acc),
						termAccounts.get(i).paySystem, termAccounts.get(i).account) + "\n";
			}
		}
		return resultStr;
	}
}
