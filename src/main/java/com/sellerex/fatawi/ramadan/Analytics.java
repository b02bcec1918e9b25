/*
 * Writes each event to the debug log under the tag Analytics as category/action/label, for example
 * "Screen/Open/Home".
 */
package com.sellerex.fatawi.ramadan;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this build: events are only written to
 * the log.
 */
final class Analytics {
	private Analytics() {
	}

	static void logEvent(final String category, final String action, final String label) {
		Log.d("Analytics", category + "/" + action + "/" + label);
	}
}
