/*
 * Mirrors Preferences onto the form. onCreate loads each value into its EditText or CheckBox, and
 * onPause writes every field back, so leaving the screen in any way saves it. Numbers are shown
 * through setNumber and read back through Utils.str2Int with a fallback value. Strings are
 * trimmed, except the two passwords. The FOCUS_NETWORK extra only moves the focus to the server
 * host field.
 */
package ru.zenrenix.www.ui.Preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.Utils;

/**
 * The app's settings: connection, entry, interface and devices. Each field is written back to
 * Preferences when the screen is left.
 */
public class PreferencesAct extends CommonAct {
	private static final String FOCUS_NETWORK = "focusNetwork";

	public static void show(Context context) {
		show(context, false);
	}

	/** focusNetwork - сразу к настройкам соединения (они не заполнены) */
	public static void show(Context context, boolean focusNetwork) {
		Intent intent = new Intent(context, PreferencesAct.class);
		intent.putExtra(FOCUS_NETWORK, focusNetwork);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		setCaption(R.string.pref_title);

		setEditText(R.id.serverHost, Preferences.getServerHost());
		// A port of 0 shows as an empty field through setNumber.
		setNumber(R.id.serverPort, Preferences.getServerPort());
		setEditText(R.id.login, Preferences.getLogin());
		setEditText(R.id.password, Preferences.getPassword());
		setEditText(R.id.carId, Preferences.getCarId());
		// The empty default keeps the field blank when the URL was never set.
		setEditText(R.id.candidateApiUrl, Preferences.getString(Preferences.CANDIDATE_API_URL, ""));
		setEditText(R.id.payGateUrl, Preferences.getString(Preferences.PAY_GATE_URL, ""));
		setEditText(R.id.routeServiceUrl, Preferences.getString(Preferences.ROUTE_SERVICE_URL, ""));

		setChecked(R.id.authBeforeStart, Preferences.getAuthBeforeStart());
		setChecked(R.id.editDriverIdBeforeStart, Preferences.getEditDriverIdBeforeStart());
		setChecked(R.id.editCarIdBeforeStart, Preferences.getEditCarIdBeforeStart());
		setChecked(R.id.useDriverCandidate, Preferences.useDriverCandidate());
		setChecked(R.id.showDriverCandidateAuth, Preferences.getBoolean(Preferences.SHOW_DRIVER_CANDIDATE_AUTH, false));
		setChecked(R.id.autoBeginEndShift, Preferences.getAutoBeginEndShift());

		setChecked(R.id.dayTheme, Preferences.isDayTheme());
		setChecked(R.id.normFontTheme, Preferences.isNormFontTheme());
		setChecked(R.id.noScreenTimeout, Preferences.getNoScreenTimeout());
		// Shown as it is, without setNumber, so 0 appears as "0" rather than as an empty field.
		setEditText(R.id.freeOrderShowMessagePeriod, String.valueOf(Preferences.getFreeOrderShowMessagePeriod()));
		setNumber(R.id.portParkRows, Preferences.getPortParkRows());
		setNumber(R.id.portParkCols, Preferences.getPortParkCols());
		setNumber(R.id.landParkRows, Preferences.getLandParkRows());
		setNumber(R.id.landParkCols, Preferences.getLandParkCols());

		setChecked(R.id.useNavigator, Preferences.isUseNavigator());
		setChecked(R.id.useZello, Preferences.useZello());
		setEditText(R.id.zelloNetwork, Preferences.getZelloNetwork());
		setEditText(R.id.zelloUserName, Preferences.getZelloUserName());
		setEditText(R.id.zelloPassword, Preferences.getZelloPassword());
		setChecked(R.id.useOBD, Preferences.isUseOBD());
		setChecked(R.id.useLifePayReader, Preferences.useLifePayReader());
		setChecked(R.id.use2CanReader, Preferences.use2CanReader());

		// Only the focus moves; the rest of the form loads as usual.
		if (getIntent().getBooleanExtra(FOCUS_NETWORK, false))
			findViewById(R.id.serverHost).requestFocus();
	}

	@Override
	protected void onPause() {
		// Trimmed, so spaces typed around the host aren't stored.
		Preferences.setValue(Preferences.SERVER_HOST, getEditText(R.id.serverHost).trim());
		// The fallback here is 0, so text that str2Int can't read stores 0, the same not-set value
		// that setNumber shows as empty.
		Preferences.setValue(Preferences.SERVER_PORT, Utils.str2Int(getEditText(R.id.serverPort), 0));
		Preferences.setLogin(getEditText(R.id.login).trim());
		// Written only when the text differs from the stored password, and not trimmed, so spaces
		// count.
		if (!getEditText(R.id.password).equals(Preferences.getPassword()))
			Preferences.setPassword(getEditText(R.id.password), false);
		Preferences.setCarId(getEditText(R.id.carId).trim());
		Preferences.setValue(Preferences.CANDIDATE_API_URL, getEditText(R.id.candidateApiUrl).trim());
		Preferences.setValue(Preferences.PAY_GATE_URL, getEditText(R.id.payGateUrl).trim());
		Preferences.setValue(Preferences.ROUTE_SERVICE_URL, getEditText(R.id.routeServiceUrl).trim());

		saveChecked(R.id.authBeforeStart, Preferences.AUTH_BEFORE_START);
		saveChecked(R.id.editDriverIdBeforeStart, Preferences.EDIT_DRIVER_ID_BEFORE_START);
		saveChecked(R.id.editCarIdBeforeStart, Preferences.EDIT_CAR_ID_BEFORE_START);
		saveChecked(R.id.useDriverCandidate, Preferences.USE_DRIVER_CANDIDATE);
		saveChecked(R.id.showDriverCandidateAuth, Preferences.SHOW_DRIVER_CANDIDATE_AUTH);
		saveChecked(R.id.autoBeginEndShift, Preferences.AUTO_BEGIN_END_SHIFT);

		saveChecked(R.id.dayTheme, Preferences.DAY_THEME);
		saveChecked(R.id.normFontTheme, Preferences.NORM_FONT_THEME);
		saveChecked(R.id.noScreenTimeout, Preferences.NO_SCREEN_TIMEOUT);
		// Unlike the port, which falls back to 0, these numbers fall back to the value stored now.
		saveNumber(R.id.freeOrderShowMessagePeriod, Preferences.FREE_ORDER_SHOW_MESSAGE_PERIOD, Preferences.getFreeOrderShowMessagePeriod());
		saveNumber(R.id.portParkRows, Preferences.PORT_PARK_ROWS, Preferences.getPortParkRows());
		saveNumber(R.id.portParkCols, Preferences.PORT_PARK_COLS, Preferences.getPortParkCols());
		saveNumber(R.id.landParkRows, Preferences.LAND_PARK_ROWS, Preferences.getLandParkRows());
		saveNumber(R.id.landParkCols, Preferences.LAND_PARK_COLS, Preferences.getLandParkCols());

		saveChecked(R.id.useNavigator, Preferences.USE_NAVIGATOR);
		saveChecked(R.id.useZello, Preferences.USE_ZELLO);
		Preferences.setValue(Preferences.ZELLO_NETWORK, getEditText(R.id.zelloNetwork).trim());
		Preferences.setValue(Preferences.ZELLO_USER_NAME, getEditText(R.id.zelloUserName).trim());
		// Stored untrimmed, like the login password.
		Preferences.setValue(Preferences.ZELLO_PASSWORD, getEditText(R.id.zelloPassword));
		saveChecked(R.id.useOBD, Preferences.USE_OBD);
		saveChecked(R.id.useLifePayReader, Preferences.USE_LIFE_PAY_READER);
		saveChecked(R.id.use2CanReader, Preferences.USE_2CAN_READER);
		super.onPause();
	}

	private String getEditText(int id) {
		// The id must belong to an EditText in the preferences layout; any other view fails the
		// cast.
		return ((EditText) findViewById(id)).getText().toString();
	}

	private void setEditText(int id, String text) {
		((EditText) findViewById(id)).setText(text);
	}

	/** 0 - не задано: поле пустое */
	private void setNumber(int id, int value) {
		// Example: 0 or a negative value gives an empty field, and 5 gives "5".
		setEditText(id, value > 0 ? String.valueOf(value) : "");
	}

	private void setChecked(int id, boolean checked) {
		((CheckBox) findViewById(id)).setChecked(checked);
	}

	private void saveChecked(int id, String key) {
		// Stored as a boolean under the given key.
		Preferences.setValue(key, ((CheckBox) findViewById(id)).isChecked());
	}

	/** непонятный текст не меняет настройку */
	private void saveNumber(int id, String key, int current) {
		Preferences.setValue(key, Utils.str2Int(getEditText(id), current));
	}
}
