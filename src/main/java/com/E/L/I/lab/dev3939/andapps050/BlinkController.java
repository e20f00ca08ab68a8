/*
 * Calls a caller-given Runnable again and again on the main thread. start() posts a loop to a
 * main-looper Handler, and the loop runs the tick and then reposts itself every 500 ms. stop()
 * clears the flag and removes the pending post.
 */
package com.E.L.I.lab.dev3939.andapps050;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time label while playback is paused: start() runs the tick every 500 ms on the main
 * thread until stop(). The tick toggles the label, so the caller makes it visible again after
 * stop().
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting from inside the loop keeps it alive; removeCallbacks in stop() drops the
			// one pending post, which ends the chain.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Does nothing while already running, so the ticks never double up.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
