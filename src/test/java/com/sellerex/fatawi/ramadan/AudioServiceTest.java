/*
 * Exercises AudioService together with the screen. Each test gets a new Host, a launched screen
 * and the bound service from the constructor. It acts through row taps, menu items or service
 * intents, and lets queued work run with pump or advance before checking both the service and the
 * views. The screen is torn down after each test.
 */
package com.sellerex.fatawi.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Host host;
	private final Audio150752 a;
	private final AudioService s;

	/**
	 * JUnit makes a new instance for each test method, so no state passes between tests through
	 * these fields.
	 */
	public AudioServiceTest() throws Exception {
		host = new Host();
		a = host.launch();
		s = host.service(AudioService.class);
	}

	/* Stopping unregisters the screen's receivers from the LocalBroadcastManager, which outlives a test. */
	@After
	public void close() {
		host.controller.pause().stop().destroy();
	}

	private String text(final View parent, final int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/**
	 * The click only queues the work; pump lets it run before the caller asserts.
	 */
	private void tap(final int row) throws Exception {
		host.row(row).performClick();
		host.pump();
	}

	private void menu(final int id) throws Exception {
		shadowOf(a).clickMenuItem(id);
		host.pump();
	}

	private Intent play(final int track) {
		// An explicit service intent for ACTION_PLAY, with the track index as its extra.
		return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, track);
	}

	@Test
	public void tappingARowPlaysItsTrackAndTheScreenFollows() throws Exception {
		// Row 2 holds Ramadan radio, whose share text below carries Host.LIVE_STREAM.
		tap(2);
		assertTrue(s.isPlaying());
		assertEquals("Ramadan radio", s.getCurrentItem().title);
		assertEquals("Ramadan radio", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", text(host.row(2), R.id.row_mark));
		// 2000 ms of advanced clock show as "0:02" in m:ss.
		host.advance(2000);
		assertEquals("0:02", text(a.getWindow().getDecorView(), R.id.time_current));
		menu(R.id.share);
		assertEquals("Listening to Ramadan radio " + Host.LIVE_STREAM, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.pause).performClick();
		host.pump();
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(host.row(2), R.id.row_mark));
		// 600 ms after the pause, the current time is expected to be INVISIBLE, which keeps its
		// space in the layout.
		host.advance(600);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void aCompletedTrackMovesOnByThePlaylistModes() throws Exception {
		// ONE_TRACK plays the track again.
		menu(R.id.repeat_mode_single);
		tap(0);
		host.advance(1500);
		assertTrue(s.isPlaying());
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		// OFF goes on to the next track, and stops after the last.
		menu(R.id.repeat_mode_off);
		// With repeat off, the finished track 0 is followed by index 1, The night prayer.
		host.advance(500);
		assertTrue(s.isPlaying());
		assertEquals("The night prayer", s.getCurrentItem().title);
		tap(2);
		// 100 ms before the end, so the 500 ms advance passes it and completion runs.
		s.seekTo(Host.STREAM_MILLIS - 100);
		host.advance(500);
		assertTrue(s.isStopped());
		// Stopping after the last track leaves the index on that track.
		assertEquals(2, s.getPlaylist().getCurrentIndex());
		// ALL_TRACKS wraps to the first.
		menu(R.id.repeat_mode_all);
		tap(2);
		s.seekTo(Host.STREAM_MILLIS - 100);
		host.advance(500);
		assertTrue(s.isPlaying());
		assertEquals(0, s.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aRestoredTrackStartsAtTheResumePosition() throws Exception {
		// With restore on, the next start begins at resumePosition; the 50 ms slack below allows
		// for playback between the start and the check.
		s.setRestorePosition(true);
		s.resumePosition = 500;
		host.app.startService(play(1));
		host.pump();
		assertTrue(s.isPlaying());
		assertEquals(500, s.getCurrentPosition(), 50);
	}

	@Test
	public void nothingPreparedAnswersMinusOneAndNoTrack() throws Exception {
		tap(1);
		menu(R.id.stop);
		assertTrue(s.isStopped());
		// -1 from both getters means no prepared player, not a zero length.
		assertEquals(-1, s.getCurrentPosition());
		assertEquals(-1, s.getDuration());
		assertEquals("No track", s.getNowPlayingText());
		assertNull(s.getCurrentItem());
	}

	@Test
	public void anUnplayableTrackIsShownAsTheError() throws Exception {
		// Marks row 1's remote track as one the player fails on.
		Host.unplayable.add(DataSource.toDataSource(Host.REMOTE_TRACK));
		tap(1);
		assertTrue(s.isStopped());
		// The error message takes the place of the track title on the screen.
		assertEquals("Unable to play The night prayer", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playingAnotherPlaylistLoadsItFirst() throws Exception {
		final Playlist.Builder other = new Playlist.Builder(a);
		// A different id makes the service's current playlist differ from the one the intent asks
		// for.
		other.id = "other";
		s.setPlaylist(other.build());
		final Intent load = Audio150752_PlaylistManager.createLoadIntent(host.app, "Audio150752_playlist.json");
		// FLAG_IMMUTABLE keeps the load intent's extras fixed when the service sends it.
		final PendingIntent loadIntent = PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio150752/playlist_0")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, loadIntent));
		host.pump();
		// The service switched to the requested playlist, through the load intent, before playing
		// track 1.
		assertEquals("Audio150752/playlist_0", s.getPlaylist().id);
		assertTrue(s.isPlaying());
		assertEquals("The night prayer", s.getCurrentItem().title);
		assertEquals("The night prayer", text(a.getWindow().getDecorView(), R.id.track_title));
		// With no saved copy the screen expands the playlist, and the track plays from the expanded one.
		s.setPlaylist(other.build());
		// Deletes the file named in the load intent.
		host.app.getFileStreamPath("Audio150752_playlist.json").delete();
		host.app.startService(play(2).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio150752/playlist_0")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, loadIntent));
		host.pump();
		assertTrue(s.isPlaying());
		assertEquals("Ramadan radio", s.getCurrentItem().title);
	}
}
