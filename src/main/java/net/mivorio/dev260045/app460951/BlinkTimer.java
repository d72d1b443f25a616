/*
 * Repeats a task on the main thread every 500 ms, with the first run one interval after start. The
 * task reschedules itself after each run until stop removes it.
 */
package net.mivorio.dev260045.app460951;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, e.g. to blink the
 * elapsed time while playback is paused.
 */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		// Removing first keeps a second start from running two chains of ticks.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
