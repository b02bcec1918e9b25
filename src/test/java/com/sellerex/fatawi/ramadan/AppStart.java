/*
 * Drives the real screen under Robolectric with native graphics. Host launches the activity, and
 * the window is laid out at 480x800. The toolbar title, each laid-out row, the track line and the
 * visibility of the playback controls are printed, and then the window is drawn into a PNG.
 */
package com.sellerex.fatawi.ramadan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): launches the screen in its host, prints what it shows and saves a
 * screenshot at target/screenshot.png. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		final Host host = new Host();
		final Audio150752 activity = host.launch();
		// Attaches the decor view to a window, so it lays out and draws as it would on a device.
		host.controller.visible();
		final View window = activity.getWindow().getDecorView();
		// The exact 480x800 size matches the bitmap below, so the screenshot holds the whole
		// window.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView laid out within 800 pixels are children, so rows below
		// that are not printed.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			final View row = recycler.getChildAt(i);
			System.out.println("Row " + i + ": [" + text(row, R.id.row_mark) + "] " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
		}
		System.out.println("Track: " + text(window, R.id.track_title) + "  " + text(window, R.id.time_current) + " / " + text(window, R.id.time_total));
		for (final int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
			// getResourceEntryName turns each id into its name, so R.id.play prints as "play".
			System.out.println("Control " + activity.getResources().getResourceEntryName(id) + ": " + (window.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		final File file = new File("target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static String text(final View parent, final int id) {
		// Throws if the id is missing or its view is not a TextView.
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
