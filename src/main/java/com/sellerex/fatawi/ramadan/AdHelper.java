/*
 * Provides the ad hooks that screens call; both do nothing, so any layout passed to loadAd keeps
 * no ad view.
 */
package com.sellerex.fatawi.ramadan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no ad is requested or shown, and
 * the ad layout stays empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(final Activity activity, final LinearLayout adLayout) {
	}

	static void refresh() {
	}
}
