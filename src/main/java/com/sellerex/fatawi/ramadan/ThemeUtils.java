/*
 * Static helpers that look up theme attributes on a context, falling back to -1 or 0 when the
 * theme leaves them unset.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour of a theme attribute (a colour or a colour state list's default); -1 if unset.
	 */
	static int resolveColor(final Context context, final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		final int color = a.getColor(0, -1);
		// A TypedArray must be recycled after use, so the colour is read before this call.
		a.recycle();
		return color;
	}

	/**
	 * The resource id a theme attribute points at; 0 if unset.
	 */
	static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute ends
		// at the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context wrapTheme(final Context context, final int themeId) {
		// The wrapper applies themeId on top of the context, so lookups through it see that theme.
		return new ContextThemeWrapper(context, themeId);
	}

	static int getPrimaryColor(final Context context) {
		return resolveColor(context, R.attr.colorPrimary);
	}

	static int getSecondaryColor(final Context context, final int fallback) {
		final int color = resolveColor(context, R.attr.colorAccent);
		// -1 is the value resolveColor returns for an unset attribute.
		return color != -1 ? color : fallback;
	}
}
