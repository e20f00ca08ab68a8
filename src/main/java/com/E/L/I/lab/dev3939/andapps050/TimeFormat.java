/*
 * Static helpers with no instances that turn a millisecond count into a clock-style label.
 */
package com.E.L.I.lab.dev3939.andapps050;

import java.util.Locale;

/**
 * Track times for the time labels: m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * A negative time (an unknown position or duration) shows as 0:00.
	 */
	public static String format(int ms) {
		// The count is clamped to 0 and truncated to whole seconds: 59999 ms gives 59 seconds and
		// shows as 0:59.
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 because whole hours are shown apart: 3725000 ms is 3725 s, giving 1
		// hour, 62 % 60 = 2 minutes and 5 seconds, shown as 1:02:05.
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
