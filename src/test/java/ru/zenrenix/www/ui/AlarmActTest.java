/*
 * Drives the alarm screen through MainActivity key presses for a logged-in driver and checks what
 * the test server records. The camera key alone opens the countdown. Enter followed 800 ms later
 * by volume-up opens it with the alarm ringtone looping. Time is moved on with idle, so the
 * countdown digits and the server's alarms list are read at known seconds. Cancelling must both
 * release the player and keep the alarm from ever being sent.
 */
package ru.zenrenix.www.ui;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.DriverTest;
import ru.zenrenix.www.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's own SOS: a countdown, then the alarm goes to the server. */
public class AlarmActTest extends DriverTest {

	/**
	 * Down time and event time are both set to the given value, so tests can space presses in
	 * time; the repeat count is 0.
	 */
	private static KeyEvent key(long time, int code) {
		return new KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0);
	}

	@Test
	public void theAlarmKeyCountsDownAndSendsTheAlarm() {
		MainActivity main = login("101", "1234");
		main.onKeyDown(KeyEvent.KEYCODE_CAMERA, key(0, KeyEvent.KEYCODE_CAMERA));
		AlarmAct alarm = follow(AlarmAct.class);
		// The countdown starts at 6 and reads 4 after two idle seconds, with nothing sent yet: the
		// alarm goes only when the count ends.
		assertEquals("6", text(alarm, R.id.timerText));
		idle(2);
		assertEquals("4", text(alarm, R.id.timerText));
		assertEquals(0, server.list("alarms").size());
		// Four more seconds run past the end of the count; the send is asynchronous, hence the
		// wait before checking that the screen is finishing.
		idle(4);
		waitFor(() -> server.list("alarms").size() == 1);
		assertTrue(alarm.isFinishing());
		JsonObject sent = server.list("alarms").get(0).getAsJsonObject();
		// The record carries the crew code and driver name of account 101, the one logged in.
		assertEquals("101 Иванов Иван", sent.get("crewCode").getAsString() + " " + sent.get("driverName").getAsString());
	}

	@Test
	public void enterThenVolumeUpRaisesItWithTheAlertAndCancelStopsBoth() throws InterruptedException {
		// Gives the default alarm ringtone URI a 1000 ms duration so the shadow player can prepare
		// and play it; without media info for that source the shadow player cannot play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer as it is created, so players.get(0) is the alarm's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MainActivity main = login("101", "1234");
		// Enter at 1000 ms, then volume-up at 1800 ms: this pair, not the camera key, opens the
		// alarm here.
		main.onKeyDown(KeyEvent.KEYCODE_ENTER, key(1000, KeyEvent.KEYCODE_ENTER));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(1800, KeyEvent.KEYCODE_VOLUME_UP));
		AlarmAct alarm = follow(AlarmAct.class);
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());

		alarm.findViewById(R.id.cancelBtn).performClick();
		assertTrue(alarm.isFinishing());
		// Finishing does not by itself run onStop; calling it drives the activity to the stop,
		// after which the player must be in END.
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(alarm);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// Seven idle seconds pass the six-second countdown, and the sleep gives any background
		// send time to arrive before checking that none did.
		idle(7);
		Thread.sleep(300);
		assertEquals(0, server.list("alarms").size());
	}
}
