/*
 * Tests the playlist layer: Playlist's cursor movement and content equality, saving and loading
 * through its Loader, and the Audio150752_PlaylistManager IntentService's status and broadcasts
 * for each request, including a full launch through Host. listen logs each manager broadcast as
 * the action's last dotted segment followed by the status readStatus gives at that moment. Each
 * assertion therefore checks outcome and order together. run calls onHandleIntent directly and
 * idles the main looper so that queued broadcasts reach the log before it is read.
 */
package com.sellerex.fatawi.ramadan;

import static com.sellerex.fatawi.ramadan.Audio150752_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name of the saved playlist in the app's files directory; file points at the same path so
	 * tests can read, rewrite or delete it.
	 */
	private static final String JSON = "Audio150752_playlist.json";
	private final List<String> log = new ArrayList<>();
	private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), JSON);

	@Before
	public void newBus() throws Exception {
		// A new broadcast bus, as Host makes one: the screens that earlier tests left started don't hear it.
		final Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// The receiver is registered on the new bus, so it hears only this test's broadcasts.
		listen();
	}

	private void listen() {
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED, ACTION_PLAYLIST_ERROR }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The pattern drops everything up to the last dot, so an action ending in
				// .PLAYLIST_SAVED logs as PLAYLIST_SAVED plus the status.
				log.add(intent.getAction().replaceAll(".*\\.", "") + " " + readStatus(RuntimeEnvironment.getApplication()));
			}
		}, filter);
	}

	@Test
	public void firstStartExpandsAndSavesThenASecondLaunchLoads() throws Exception {
		final Host host = new Host();
		// Host's constructor replaced the bus again, so the receiver from newBus is gone and must
		// be registered anew.
		listen();
		Audio150752 a = host.launch();
		// With no saved file, the launch reports NOT_FOUND, then builds the playlist from the
		// resource arrays and saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), log);
		assertEquals("Ramadan radio", title(host.row(2)));
		final JSONObject track = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("items").getJSONObject(2);
		// The third track is saved with the LIVE_STREAM address and type.
		assertEquals(Host.LIVE_STREAM + " LIVE_STREAM", track.getString("uri") + " " + track.getString("type"));

		final MenuItem refresh = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		log.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// The refresh item's action view is expanded while the update is queued and collapses once
		// pump has run it.
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), log);

		file.delete();
		host.controller.pause().stop().destroy();
		host.pump();
		// The file was deleted before the screen was destroyed and exists after pump, so tearing
		// the screen down saves the playlist again.
		assertTrue(file.exists());
		log.clear();
		a = host.launch();
		// The second launch finds the fresh file, loads it and saves it again, with no expansion
		// this time.
		assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), log);
		assertEquals("The night prayer", title(host.row(1)));
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		final Playlist p = playlist("a", "b", "c");
		p.setCurrentIndex(2);
		// With the builder's own modes, next from the last track and previous from the first both
		// return false, and the cursor stays.
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the same index after a completion, but a manual next from the last
		// track still stops.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps: next from 2 goes to 0, and previous from 0 goes back to 2.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		// In shuffle, moves follow shuffleOrder [2, 0, 1]: from 2 next goes to 0, from 1 it wraps
		// to 2, and previous from 2 wraps to 1.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(1);
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF, index 1 is last in the shuffle order and 2 is first, so neither end
		// moves.
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.setCurrentIndex(2);
		assertFalse(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void sameContentWhateverTheCursorAndModes() {
		final Playlist other = playlist("a", "b");
		other.setCurrentIndex(1);
		other.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		other.shuffle();
		// isSameAs ignores the cursor, the modes and the shuffle order; a different track or a
		// different count makes it false.
		assertTrue(playlist("a", "b").isSameAs(other));
		assertFalse(playlist("a", "x").isSameAs(other));
		assertFalse(playlist("a").isSameAs(other));
	}

	@Test
	public void savedPlaylistLoadsBackUnlessStaleOrMissing() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Playlist p = playlist("a", "b", "c");
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		p.setCurrentIndex(2);
		new Playlist.Loader(p).save(context, JSON);
		final Playlist.Loader loader = new Playlist.Loader();
		loader.load(context, JSON);
		final Playlist back = new Playlist(loader, context);
		assertTrue(back.isSameAs(p));
		// The round trip keeps the cursor, the repeat mode and the shuffle order, not just the
		// tracks.
		assertEquals("2 ONE_TRACK [1, 2, 0] c", back.getCurrentIndex() + " " + back.repeatMode + " " + back.shuffleOrder + " " + back.getCurrentItem().title);

		// The manager loads the file just saved as FRESH and makes it the current playlist.
		assertEquals("FRESH [PLAYLIST_LOADED FRESH]", run(manager(), load()));
		assertTrue(getCurrentPlaylist().isSameAs(p));
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moves the saved timestamp 90000000 ms (25 hours) back, which the manager reports as
		// STALE.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes("UTF-8"));
		assertEquals("STALE [PLAYLIST_NOT_LOADED STALE]", run(manager(), load()));
		// A file that parses but has no playlist fields is ERROR_LOADING, not NOT_FOUND.
		Files.write(file.toPath(), "{}".getBytes("UTF-8"));
		assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED ERROR_LOADING]", run(manager(), load()));
		file.delete();
		assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED NOT_FOUND]", run(manager(), load()));
	}

	@Test
	public void managerStatusAndBroadcastOnEachOutcome() throws Exception {
		final Audio150752_PlaylistManager m = manager();
		// A template has only an id; expanding fills in its three tracks from the resource arrays
		// and then saves them.
		setCurrentPlaylist(template());
		assertEquals("SAVED [PLAYLIST_EXPANDED SAVED, PLAYLIST_SAVED SAVED]", run(m, expand()));
		assertEquals(3, getCurrentPlaylist().size());
		assertEquals("SAVED [PLAYLIST_SAVED SAVED]", run(m, new Intent(ACTION_SAVE_PLAYLIST).putExtra(EXTRA_FILENAME, JSON)));
		// A request without EXTRA_FILENAME sends the ERROR broadcast with a status for that kind
		// of request.
		assertEquals("ERROR_LOADING [ERROR ERROR_LOADING]", run(m, new Intent(ACTION_LOAD_PLAYLIST)));
		assertEquals("ERROR_SAVING [ERROR ERROR_SAVING]", run(m, new Intent(ACTION_SAVE_PLAYLIST)));
		setCurrentPlaylist(null);
		// With no current playlist, expanding has nothing to fill.
		assertEquals("ERROR_EXPANDING [ERROR ERROR_EXPANDING]", run(m, expand()));

		final Audio150752_PlaylistManager cancelled = manager();
		// The cancel goes through onStartCommand, not run; both later requests on this same
		// instance report cancelled, so the cancel outlasts a single request.
		cancelled.onStartCommand(new Intent(ACTION_CANCEL_UPDATE), 0, 1);
		assertEquals("CANCELLED_LOADING [ERROR CANCELLED_LOADING]", run(cancelled, load()));
		setCurrentPlaylist(template());
		assertEquals("CANCELLED_EXPANDING [ERROR CANCELLED_EXPANDING]", run(cancelled, expand()));
	}

	@Test
	@Config(shadows = PlaylistTest.Fixed.class, instrumentedPackages = "com.sellerex.fatawi.ramadan.Playlist")
	public void fixedPlaylistIsBuiltInPlace() throws Exception {
		// The screen alone: Host can't start its servers again in this test's own sandbox.
		final Application app = RuntimeEnvironment.getApplication();
		// Binds to both services fail, so the screen runs alone without Host.
		for (final Class<?> cls : new Class<?>[] { AudioService.class, AudioCacheService.class }) {
			shadowOf(app).declareComponentUnbindable(new ComponentName(app, cls));
		}
		final ActivityController<Audio150752> c = Robolectric.buildActivity(Audio150752.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		final Audio150752 a = c.get();
		// Even when it can't be expanded, the playlist is built from the bundled arrays in the
		// screen's own process.
		assertEquals("The night prayer", ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).getItem(1).title);
		final Menu menu = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu();
		// Shuffle stays in the toolbar; refresh is left out when the playlist can't be expanded.
		assertTrue(menu.findItem(R.id.shuffle_mode) != null && menu.findItem(R.id.refresh) == null);
		c.pause().stop();
		// Stopping the screen starts no service, and the manager's status is never set.
		assertEquals("UNKNOWN null", readStatus(a) + " " + shadowOf(app).getNextStartedService());
	}

	@Implements(Playlist.class)
	public static class Fixed {
		@Implementation
		public static boolean isExpandable(final Context context) {
			return false;
		}
	}

	private static Playlist playlist(final String... uris) {
		final Playlist.Builder builder = new Playlist.Builder(null);
		// Each uri doubles as the track's title.
		return builder.setTracks(uris, uris, null, null).build();
	}

	private static Playlist template() {
		final Playlist.Builder builder = new Playlist.Builder(null);
		builder.id = "p";
		return builder.build();
	}

	private static Audio150752_PlaylistManager manager() {
		// Only created: run calls onHandleIntent itself, so nothing goes through the service's
		// queue.
		return Robolectric.buildIntentService(Audio150752_PlaylistManager.class).create().get();
	}

	private static Intent load() {
		return new Intent(ACTION_LOAD_PLAYLIST).putExtra(EXTRA_FILENAME, JSON);
	}

	private static Intent expand() {
		// Names the saved file, asks for a save afterwards and points at the four resource arrays
		// that hold the track data.
		return new Intent(ACTION_EXPAND_PLAYLIST).putExtra(EXTRA_FILENAME, JSON).putExtra(EXTRA_WRITE_AFTER_EXPANDING, true)
			.putExtra(EXTRA_FILES_RES_ID, R.array.Audio150752_track_files).putExtra(EXTRA_TITLES_RES_ID, R.array.Audio150752_track_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio150752_track_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio150752_track_types);
	}

	private String run(final Audio150752_PlaylistManager m, final Intent intent) {
		log.clear();
		m.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return readStatus(m) + " " + log;
	}

	private static String title(final View row) {
		return ((TextView)row.findViewById(R.id.row_title)).getText().toString();
	}
}
