/*
 * Tests how Audio150752 shows track info under Robolectric. Each test launches the screen through
 * Host, picks a row's context menu entry, lets the fetch finish, and reads the dialog through
 * info() and text(). Stream statistics come from live HTTP: either a real listener on
 * Host.LIVE_STREAM, or a /7.html handler on Host.media that answers with the shared static page.
 * File tags come from ShadowMediaMetadataRetriever, registered per data source.
 */
package com.sellerex.fatawi.ramadan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info: a row's context menu entry opens the progress dialog (3), which gives way to the
 * track info dialog (2) or a message.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/* The statistics page Host.media serves at /7.html; null answers 404. */
	private static volatile String page;

	@Test
	public void liveStreamShowsTheSongAndListeners() throws Exception {
		final Host host = new Host();
		final Audio150752 a = host.launch();
		// Opening the stream before choosing the row makes the server count this connection, which
		// gives "Listeners: 1 (1 unique)".
		final HttpURLConnection listener = (HttpURLConnection)new URL(Host.LIVE_STREAM).openConnection();
		// Counted by the server once its first bytes arrive.
		listener.getInputStream().read();
		assertTrue(host.chooseContextItem(2, 6));
		// The listener is dropped only after the row is chosen, so it is still counted when the
		// statistics page is read.
		listener.disconnect();
		final Dialog info = info(a);
		assertEquals("Ramadan radio\n\nRamadan evening lesson", text(info, R.id.title_text));
		// The stand-in's peak also counts other tests' listeners.
		assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: N\nMax listeners: 50\nBitrate: 128 kbps", text(info, R.id.shoutcast_text).replaceFirst("Peak listeners: [1-9]\\d*", "Peak listeners: N"));
		assertEquals("Live stream", text(info, R.id.description_text));
	}

	@Test
	public void filesShowTheirTagsAlsoAfterRecreation() throws Exception {
		final Host host = new Host();
		Audio150752 a = host.launch();
		// Every file-descriptor source, such as a bundled asset, is looked up under the key
		// "asset". The remote track is keyed by its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Tagged fast");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(Host.REMOTE_TRACK, METADATA_KEY_ARTIST, "The sheikh");
		ShadowMediaMetadataRetriever.addMetadata(Host.REMOTE_TRACK, METADATA_KEY_ALBUM, "Lessons");
		assertTrue(host.chooseContextItem(0, 6));
		Dialog info = info(a);
		assertEquals("Tagged fast", text(info, R.id.title_text));
		assertEquals("2020", text(info, R.id.year_text));
		// The artist tag was registered only for the remote track, so this row hides it and text()
		// gives null.
		assertNull(text(info, R.id.artist_text));
		assertEquals("A bundled lesson", text(info, R.id.description_text));
		// This restores the default transform, so the next sources and later tests use their real
		// keys.
		DataSource.reset();
		// Robolectric prepares a dialog only when it makes it.
		a.removeDialog(2);
		assertTrue(host.chooseContextItem(1, 6));
		info = info(a);
		// Without a title tag the item's title shows.
		assertEquals("The night prayer", text(info, R.id.title_text));
		assertEquals("The sheikh", text(info, R.id.artist_text));
		assertEquals("Lessons", text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		host.controller.recreate();
		a = host.controller.get();
		// Robolectric keeps no managed dialog: the new screen makes and prepares it as Android would.
		a.showDialog(2);
		assertEquals("The sheikh", text(info(a), R.id.artist_text));
		assertEquals("The night prayer", text(info(a), R.id.title_text));
	}

	@Test
	public void unreadablePagesAndAssetsCloseTheProgress() throws Exception {
		final Host host = new Host();
		final Audio150752 a = host.launch();
		Host.media.createContext("/7.html", exchange -> {
			final byte[] body = page == null ? null : page.getBytes("UTF-8");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		final String uri = "http://127.0.0.1:8790/stream";
		final StringBuilder codes = new StringBuilder();
		// Errors are forwarded to this listener, which records the page in a.lastBadHtml.
		final Audio150752_ShoutcastListener app = new Audio150752_ShoutcastListener(a, null);
		final ShoutcastReader reader = new ShoutcastReader(new ShoutcastReader.Listener() {
			@Override
			public void onDataLoaded(final ShoutcastData data) {
			}

			@Override
			public void onError(final String contents, final int code) {
				codes.append(code);
				app.onError(contents, code);
			}
		});
		// This page has only five fields, short of the full statistics line, so it is rejected as
		// well.
		final String fields = "<body>3,1,4,50,3</body>";
		for (final String html : new String[] { "<html>Welcome</html>", fields, null }) {
			page = html;
			assertNull(reader.read(uri));
			// A page that can't be fetched keeps the last bad one.
			assertEquals(html == null ? fields : html, a.lastBadHtml);
		}
		// Each pass appends one code: the page without a body gives -3, the five-field page gives
		// -1, and the 404 gives -2.
		assertEquals("-3-1-2", codes.toString());
		// Through the app: the progress dialog closes with a message.
		item(a, 2).uri = uri;
		assertTrue(host.chooseContextItem(2, 6));
		assertNull(info(a));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// An asset that can't be opened shows the item's own title, also in a panel that showed another item.
		assertTrue(host.chooseContextItem(1, 6));
		// The panel left showing row 1 is only cancelled, so the next choice reuses a panel that
		// held another item.
		info(a).cancel();
		item(a, 0).uri = "missing.wav";
		assertTrue(host.chooseContextItem(0, 6));
		final Dialog info = info(a);
		assertEquals("Fasting and its rules", text(info, R.id.title_text));
		assertEquals("A bundled lesson", text(info, R.id.description_text));
		Host.media.removeContext("/7.html");
	}

	@Test
	public void cancelledFetchShowsNothingAndCutFetchResumes() throws Exception {
		final Host host = new Host();
		Audio150752 a = host.launch();
		final List<Runnable> fetches = new ArrayList<>();
		// Fetches are collected here instead of run, so the test decides when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		a.onContextItemSelected(host.contextItem(1, 6));
		// Cancelling before the fetch runs means its later result must show no dialog.
		ShadowDialog.getLatestDialog().cancel();
		host.pump();
		fetches.get(0).run();
		host.pump();
		assertNull(info(a));
		// A fetch cut by recreation starts again when the new screen restores the progress dialog,
		// also for an asset while the playlist is still loading.
		a.onContextItemSelected(host.contextItem(0, 6));
		host.controller.recreate();
		a = host.controller.get();
		// Restoring the progress dialog starts a new fetch. Running every collected runnable
		// covers both the fetch that was cut off and the new one.
		a.showDialog(3);
		for (final Runnable fetch : fetches) {
			fetch.run();
		}
		host.pump();
		assertEquals("Fasting and its rules", text(info(a), R.id.title_text));
	}

	/*
	 * The track info dialog (2) if showing, once the progress dialog (3) has gone (Robolectric's
	 * removeDialog only forgets a dialog).
	 */
	private static Dialog info(final Audio150752 a) {
		// The progress dialog must already be gone whenever the info dialog is checked.
		assertNull(shadowOf(a).getDialogById(3));
		final Dialog dialog = shadowOf(a).getDialogById(2);
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/* A text of the dialog, null while hidden. */
	private static String text(final Dialog dialog, final int id) {
		final TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static AudioItem item(final Audio150752 a, final int position) {
		// Reaches the playlist item behind a row, so a test can change its uri before choosing it.
		return ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}
}
