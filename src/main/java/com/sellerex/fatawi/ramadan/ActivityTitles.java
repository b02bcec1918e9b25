/*
 * Looks up a screen's title by its position in the activity_000_classes array, and falls back to
 * the app name whenever no title can be found.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes: entry i's title is the string
 * "<class>_activity_title".
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The app's name when the index is outside the list or the screen has no title.
	 */
	static String getTitle(final Context context, final int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			// getIdentifier gives 0 when no string named, for entry "Foo", "Foo_activity_title"
			// exists, and that leads to the app name below.
			final int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (resId != 0) {
				return context.getString(resId);
			}
		}
		return context.getString(R.string.app_name);
	}
}
