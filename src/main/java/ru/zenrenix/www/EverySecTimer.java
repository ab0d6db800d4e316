/*
 * Runs onTick on the main looper at a fixed period through one self-reposting Runnable; the
 * launched flag together with removeCallbacks keeps at most one tick pending.
 */
package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating tick on the main thread, every second unless another period is given.
 * It may be stopped inside onTick and started again after a stop.
 */
public abstract class EverySecTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int period;
	private boolean launched = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!launched) return;
			// Reposted before onTick, so a stop() inside onTick removes this next post and a
			// start() inside it replaces it.
			handler.postDelayed(this, period);
			onTick();
		}
	};

	public EverySecTimer() {
		this(1000);
	}

	public EverySecTimer(int periodMs) {
		this.period = periodMs;
	}

	public abstract void onTick();

	/** The first tick comes after one period. */
	public void start() {
		// Clears any pending tick, so calling start twice does not double the tick rate.
		stop();
		launched = true;
		handler.postDelayed(tick, period);
	}

	/** The first tick comes at once, then one each period. */
	public void startNow() {
		stop();
		launched = true;
		handler.post(tick);
	}

	public void stop() {
		launched = false;
		handler.removeCallbacks(tick);
	}

	public boolean isLaunched() {
		return launched;
	}
}
