/*
 * Checks how another driver's alarm, pushed through MessagesArea for account 102, reaches driver
 * 101. In the foreground it opens the alarm screen with that crew's details. After screen-off it
 * appears as an overlay that a tap removes. The screen opens once the main activity is back in
 * front.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;

import org.junit.Test;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;
import standin.MessagesArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Another driver's alarm, pushed by the server. */
public class DriverAlarmActTest extends DriverTest {

	private void raiseAlarmOf102() {
		MessagesArea.alarm(server, server.find("accounts", "login", "102"));
	}

	@Test
	public void anotherDriversAlarmOpensItsScreen() {
		login("101", "1234");
		raiseAlarmOf102();
		DriverAlarmAct alarm = followAnswer(DriverAlarmAct.class);
		assertEquals("Экипаж 102, Петров Пётр\nKia Rio В102ВВ", text(alarm, R.id.tv_text));
	}

	@Test
	public void inTheBackgroundItIsAWindowOverOtherAppsAndTheScreenOnReturn() {
		login("101", "1234");
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(1);
		raiseAlarmOf102();
		// The overlay appears only after the push is handled, so the test waits for it.
		waitFor(() -> overlay("Тревога у водителя!") != null);
		overlay("Тревога у водителя!").performClick();
		assertNull(overlay("Тревога у водителя!"));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		// The alarm screen is checked only after the main activity comes back to the front.
		leaveAndReturn(Core.getMainActivity());
		idle(1);
		assertEquals("Экипаж 102, Петров Пётр\nKia Rio В102ВВ", text(follow(DriverAlarmAct.class), R.id.tv_text));
	}
}
