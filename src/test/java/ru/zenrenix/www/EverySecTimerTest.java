/*
 * Checks EverySecTimer on Robolectric's paused main looper: a tick comes once per period of looper
 * time, startNow ticks at once, a stop inside onTick ends the run, and a stopped timer can start
 * again. The plain Application in Config keeps the app's own Application class from running.
 */
package ru.zenrenix.www;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EverySecTimerTest {

	private static class CountingTimer extends EverySecTimer {
		int ticks = 0;
		int stopAt = -1;

		CountingTimer(int period) {
			super(period);
		}

		@Override
		public void onTick() {
			ticks++;
			// Stops from inside the callback once ticks reaches stopAt; -1 never matches.
			if (ticks == stopAt) stop();
		}
	}

	@Test
	public void ticksEachPeriodOnTheMainLooper() {
		CountingTimer timer = new CountingTimer(1000);
		timer.start();
		// 999 ms is one short of the first period, so there is no tick yet.
		ShadowLooper.idleMainLooper(999, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, timer.ticks);
		// By 3999 ms the ticks at 1, 2 and 3 seconds have run, which makes 3.
		ShadowLooper.idleMainLooper(Duration.ofSeconds(3).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(3, timer.ticks);
		assertTrue(timer.isLaunched());
	}

	@Test
	public void startNowTicksAtOnceAndStopInsideTickEndsIt() {
		CountingTimer timer = new CountingTimer(5000);
		timer.stopAt = 2;
		timer.startNow();
		// Runs only what is due now, which is the immediate tick.
		ShadowLooper.idleMainLooper();
		assertEquals(1, timer.ticks);
		// The next tick, at 5 s, makes ticks 2 and stops the timer, so the rest of the 60 s adds
		// none.
		ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(2, timer.ticks);
		assertFalse(timer.isLaunched());
	}

	@Test
	public void startsAgainAfterStop() {
		CountingTimer timer = new CountingTimer(1000);
		timer.start();
		// Stopping right after start removes the pending tick, so 5 s pass with none.
		timer.stop();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, timer.ticks);
		timer.start();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		// Counting starts again from the new start: 2 ticks in 2 s.
		assertEquals(2, timer.ticks);
	}
}
