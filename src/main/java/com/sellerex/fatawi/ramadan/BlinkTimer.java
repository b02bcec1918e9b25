/*
 * Runs a task repeatedly on a Handler every 500 ms for as long as the running flag stays set. Each
 * run reschedules itself, and stop() both clears the flag and drops any run already queued.
 */
package com.sellerex.fatawi.ramadan;

import android.os.Handler;

/**
 * Runs a task every interval while running. The screen starts it by posting blinkTask and setting
 * running; stop() ends it.
 */
final class BlinkTimer {
	/**
	 * The Handler is bound to the looper of the thread that creates the timer, so the task runs on
	 * that thread.
	 */
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable blinkTask;

	BlinkTimer(final Runnable task) {
		blinkTask = new Runnable() {
			@Override
			public void run() {
				// The flag is checked before the task runs and before it reschedules, so once
				// stop() clears it the loop ends even if a run was already queued.
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(blinkTask);
	}
}
