/*
 * Gives every screen the same start-up path. onCreate calls the subclass's setContentView, then
 * either installs the toolbar as the action bar or hides it, logs an Open event and schedules
 * onDelayedAdLoad one second later. onPostCreate then passes the theme's primary colour and the
 * toolbar's text colour to onToolbarSwatchReady. The home button closes the screen only when a
 * parent is reachable, and onDestroy cancels an ad load that is still waiting. Subclasses answer
 * the abstract questions that steer each of these steps.
 */
package com.sellerex.fatawi.ramadan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content view, puts the toolbar in place as the action bar,
 * hands the toolbar's colours to the screen, logs the screen and loads ads a little later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/* Delay before the ads are loaded, so they don't slow down the first layout. */
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;

	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread, so
	 * delayedAdLoad runs there.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// The content view must exist before findViewById runs; without it the toolbar is not
		// found and is left untouched.
		setContentView();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// The up arrow appears only when isParentReachable says so, and
					// onOptionsItemSelected checks the same answer before acting on it.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
		Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
		// onDestroy removes this callback, so a screen closed within its first second never
		// reaches onDelayedAdLoad.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/**
	 * Once the screen has built its views, it takes its colours from the toolbar: its background
	 * and the colour of its title.
	 */
	@Override
	protected void onPostCreate(final Bundle bundle) {
		super.onPostCreate(bundle);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		// colorPrimary is resolved from the activity's theme, while the text colour comes from the
		// toolbar's own context, whose theme may differ.
		if (toolbar != null && isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
				ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
		}
	}

	@Override
	public void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(final int resId) {
		// Both the activity title and the support action bar title are set; when there is no
		// action bar, only the activity title changes.
		setTitle(resId);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The screen has inflated its own menu; returns whether the menu is shown.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean show) {
		// The inflater is not used. The result is true when the framework's menu handling reports
		// a menu or when the caller passes show.
		return super.onCreateOptionsMenu(menu) || show;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Only the home item is handled here, and only on a screen with a reachable parent; that
		// screen is finished rather than a new parent being started.
		if (menuItem.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Tells whether a screen has a parent to go up to: one of the screens that its parent lists,
	 * other than itself, is a class of this app.
	 */
	public static class ParentNavigator {
		/**
		 * style is not used. Each listed name gets the package as prefix, so "Home" becomes
		 * "com.sellerex.fatawi.ramadan.Home". The screen's own class is skipped, and the first
		 * name that loads gives true. A screen that is not an AndromoActivity always gives false.
		 */
		public boolean isParentReachable(final Activity activity, final String style) {
			if (activity instanceof AndromoActivity) {
				final String self = activity.getClass().getName();
				for (final String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
					final String className = activity.getPackageName() + "." + name;
					if (!className.equals(self)) {
						try {
							Class.forName(className);
							return true;
						} catch (final ClassNotFoundException e) {
							// Not a screen of this app.
						}
					}
				}
			}
			return false;
		}
	}
}
