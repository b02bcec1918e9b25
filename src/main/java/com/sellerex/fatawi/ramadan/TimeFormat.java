/*
 * Formats playback positions for display.
 */
package com.sellerex.fatawi.ramadan;

import java.util.Locale;

final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as m:ss, e.g. 83000 gives "1:23"; minutes run on past 59.
	 */
	static String format(final int millis) {
		// Negative input clamps to "0:00", and the rest of a second is dropped: 1999 gives "0:01",
		// and 3600000 gives "60:00".
		final int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
