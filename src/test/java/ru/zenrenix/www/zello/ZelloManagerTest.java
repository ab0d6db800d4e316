package ru.zenrenix.www.zello;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;

import static org.junit.Assert.assertEquals;

public class ZelloManagerTest extends DriverTest {

	private static String zelloToast(int id) {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
	}

	@Test
	public void zelloSignsInAtStartAndAgainWhenItsSettingsChange() {
		Preferences.setValue(Preferences.USE_ZELLO, true);
		Preferences.setValue(Preferences.ZELLO_NETWORK, "taxi");
		Preferences.setValue(Preferences.ZELLO_USER_NAME, "drv101");
		Preferences.setValue(Preferences.ZELLO_PASSWORD, "secret");
		login("101", "1234");
		assertEquals("drv101@taxi", zelloToast(R.id.message_name));
		assertEquals("В сети", zelloToast(R.id.message_status));

		ActivityController<PreferencesAct> settings = Robolectric.buildActivity(PreferencesAct.class).setup();
		((EditText) settings.get().findViewById(R.id.zelloPassword)).setText("");
		settings.pause().stop().destroy();
		idle(1);
		assertEquals("Не заданы сеть, имя или пароль Zello", zelloToast(R.id.message_status));
	}
}
