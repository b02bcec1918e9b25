/*
 * Launches the screen through Host and checks its first state: the toolbar title, three playlist
 * rows with The night prayer second, no track loaded, and play shown with pause gone.
 */
package com.sellerex.fatawi.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

	@Test
	public void screenOpensWithTheRowsAndNoTrack() throws Exception {
		final Audio150752 activity = new Host().launch();
		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// RecyclerView makes no rows until it is measured and laid out; without this,
		// findViewByPosition would return null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		assertEquals(3, recycler.getAdapter().getItemCount());
		// Position 1 is the second row.
		final View row = recycler.getLayoutManager().findViewByPosition(1);
		assertNotNull(row);
		assertEquals("The night prayer", ((TextView)row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}
}
