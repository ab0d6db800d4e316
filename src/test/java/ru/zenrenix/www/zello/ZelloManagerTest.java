/*
 * Runs the Zello sign-in through a real driver login under Robolectric, reading its result from
 * the name and status views of the shown toasts. With Zello on and a network, user and password
 * stored, the toast shows the user joined to the network by "@" and the online status. The test
 * then blanks the password on the settings screen and closes it. The status toast must then report
 * that the network, name or password is missing.
 */
package ru.zenrenix.www.zello;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ZelloManagerTest extends DriverTest {

	/** the latest Zello toast: others (news, notices) may come after it */
	private String zelloToast(int id) {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (int i = toasts.size() - 1; i >= 0; i--) {
			View view = toasts.get(i).getView();
			// Toasts without a custom view, or whose view lacks that id, are skipped. Null comes
			// back when no toast matches.
			if (view != null && view.findViewById(id) != null)
				return ((TextView) view.findViewById(id)).getText().toString();
		}
		return null;
	}

	@Test
	public void zelloSignsInAtStartAndAgainWhenItsSettingsChange() {
		Preferences.setValue(Preferences.USE_ZELLO, true);
		Preferences.setValue(Preferences.ZELLO_NETWORK, "taxi");
		Preferences.setValue(Preferences.ZELLO_USER_NAME, "drv101");
		Preferences.setValue(Preferences.ZELLO_PASSWORD, "secret");
		login("101", "1234");
		// The name view shows the user name and the network joined by "@", here "drv101" and
		// "taxi".
		assertEquals("drv101@taxi", zelloToast(R.id.message_name));
		assertEquals("В сети", zelloToast(R.id.message_status));

		ActivityController<PreferencesAct> settings = Robolectric.buildActivity(PreferencesAct.class).setup();
		((EditText) settings.get().findViewById(R.id.zelloPassword)).setText("");
		// The settings screen goes through pause, stop and destroy, as when the driver leaves it,
		// before the status toast is read again.
		settings.pause().stop().destroy();
		idle(1);
		assertEquals("Не заданы сеть, имя или пароль Zello", zelloToast(R.id.message_status));
	}
}
