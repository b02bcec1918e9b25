/*
 * Drives AudioCacheService, its AudioCacheMap, FileDownloader and the screen's context menu
 * against the local HTTP server in Host.media. It covers downloads, cancels, deletions, offline
 * refusal, eviction and the merge of an older cache file. Several tests end a process by hand,
 * destroying the screen and service and emptying the static map registry, then start again, so
 * state must come back from audio_cache.dat on disk. The menu ids used are 11 download and play,
 * 12 download, 13 cancel and 19 delete.
 */
package com.sellerex.fatawi.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The remote track of row 1 in the screen's playlist.
	 */
	private static final String URI = Host.REMOTE_TRACK;

	/**
	 * Each test is a fresh process: the static registry of cache maps starts empty.
	 */
	@Before
	public void freshProcess() {
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** Serves the bundled track as the given type at path; hook runs as the request arrives. */
	private static void serve(final String path, final String type, final Runnable hook) throws Exception {
		// The path is relative to the working directory.
		final byte[] body = Files.readAllBytes(Paths.get("src/main/assets/track1.wav"));
		Host.media.createContext(path, exchange -> {
			// The hook runs before any header is sent, so a test can act while the download waits
			// on the response.
			hook.run();
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is given up front, so the body is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** Row 1's track downloaded from its context menu is on disk and survives a fresh start. */
	@Test
	public void downloadFromMenuIsKeptAcrossAFreshStart() throws Exception {
		final Host host = new Host();
		host.launch();
		assertTrue(host.chooseContextItem(1, 12));
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final File file = new File(cache.getItemFilePath(URI));
		// The file sits directly in the cache directory.
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertTrue(file.exists());
		assertTrue(cache.isItemCached(URI));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(URI).state);
		// Once downloaded, the menu offers delete (19) instead of download (12).
		assertNull(host.contextItem(1, 12));
		assertNotNull(host.contextItem(1, 19));
		// The process ends (its services and static registry with it); the next start reads audio_cache.dat.
		host.controller.pause().stop();
		// The service is ended by hand; with the registry emptied next, only the file on disk
		// links the two hosts.
		cache.onDestroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		final Host again = new Host();
		again.launch();
		final AudioCacheService loaded = again.service(AudioCacheService.class);
		assertTrue(loaded.isItemCached(URI));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(URI).state);
		// The reloaded entry points at the same path.
		assertEquals(file.getPath(), loaded.getItemFilePath(URI));
		assertNotNull(again.contextItem(1, 19));
		// Asked to load the file before any screen binds, a new process's cache service makes it current.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		final Host third = new Host();
		// An explicit LOAD_CACHE intent with the file name as its extra, sent while no screen is
		// bound.
		third.app.startService(new Intent("com.sellerex.fatawi.ramadan.AudioCache.action.LOAD_CACHE", null, third.app, AudioCacheService.class)
			.putExtra("com.sellerex.fatawi.ramadan.extra.FILENAME", "audio_cache.dat"));
		third.pump();
		assertTrue(third.service(AudioCacheService.class).isItemCached(URI));
	}

	/** Row 1 streams until it is downloaded; then, with the network gone, it plays from its file. */
	@Test
	public void aCachedTrackPlaysFromItsFileWithoutTheNetwork() throws Exception {
		final Host host = new Host();
		host.launch();
		final AudioService player = host.service(AudioService.class);
		// Row 1 first plays from its remote uri.
		host.row(1).performClick();
		host.pump();
		assertTrue(player.isStreaming());
		assertTrue(host.chooseContextItem(1, 12));
		// The device can't reach the server any more.
		Host.unplayable.add(DataSource.toDataSource(URI));
		host.row(1).performClick();
		host.pump();
		// The player now uses the cached file, so marking the remote uri unplayable does not stop
		// it.
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	/** A copy deleted before a new launch, in the same process or a new one, is offered for download again. */
	@Test
	public void aCopyDeletedBeforeANewLaunchIsOfferedAgain() throws Exception {
		final Host host = new Host();
		host.launch();
		assertTrue(host.chooseContextItem(1, 12));
		final File file = new File(host.service(AudioCacheService.class).getItemFilePath(URI));
		// Same process: the map is in memory and the playlist arrives last.
		host.controller.pause().stop().destroy();
		// The file goes while the map still lists it as cached; the relaunch must notice.
		assertTrue(file.delete());
		host.launch();
		// Download is offered again, and delete is not.
		assertNotNull(host.contextItem(1, 12));
		assertNull(host.contextItem(1, 19));
		// A new process: the saved playlist arrives first and the map from its file last.
		assertTrue(host.chooseContextItem(1, 12));
		host.controller.pause().stop().destroy();
		// Lets the work queued by the teardown run before the process is ended.
		host.pump();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		assertTrue(file.delete());
		final Host again = new Host();
		again.launch();
		assertNotNull(again.contextItem(1, 12));
		assertNull(again.contextItem(1, 19));
	}

	/** A download started before the screen stops lands in its entry while the screen is away. */
	@Test
	public void aDownloadGoesOnWhileTheScreenIsAway() throws Exception {
		final Host host = new Host();
		// Queues the download without pumping, so it is still pending when the screen pauses and
		// stops.
		host.launch().onContextItemSelected(host.contextItem(1, 12));
		host.controller.pause().stop();
		host.pump();
		// Read from the static registry, since the service itself is gone.
		final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		assertEquals(CacheItem.Status.DOWNLOADED, map.getState(URI));
		assertTrue(map.isCached(URI));
		// Its last download over, the service stopped itself and went, as nothing binds it.
		assertNull(host.service(AudioCacheService.class));
		host.controller.restart().resume();
		host.pump();
		// The restarted screen binds a new service that sees the finished download.
		assertTrue(host.service(AudioCacheService.class).isItemCached(URI));
		assertNotNull(host.contextItem(1, 19));
	}

	@Test
	public void cancelDownloadAndPlayThenDelete() throws Exception {
		final Host host = new Host();
		final Audio150752 a = host.launch();
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// Cancel (13) while queued; the downloader gets it while the server is answering the request.
		a.onContextItemSelected(host.contextItem(1, 12));
		// Nothing has run yet, so the item is only queued.
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(URI).state);
		assertNull(host.contextItem(1, 12));
		a.onContextItemSelected(host.contextItem(1, 13));
		final List<Intent> started = shadowOf(host.app).getAllStartedServices();
		// The last started service intent is the cancel request just sent.
		final Intent cancel = started.get(started.size() - 1);
		// The handler for track2.wav is replaced for this step only. The finally restores a plain
		// one, since Host.media is static and outlives this test.
		Host.media.removeContext("/track2.wav");
		try {
			// onStartCommand is called directly on the FileDownloader instance, from the server's
			// handler thread.
			serve("/track2.wav", "audio/wav", () -> host.service(FileDownloader.class).onStartCommand(cancel, 0, 0));
			host.pump();
		} finally {
			Host.media.removeContext("/track2.wav");
			serve("/track2.wav", "audio/wav", () -> { });
		}
		final File file = new File(cache.getItemFilePath(URI));
		// Neither the finished file nor its .part working copy may remain.
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(URI).state);
		assertFalse(cache.isItemCached(URI));
		assertNull(host.contextItem(1, 13));
		// Download and play (11): the file lands and the player plays row 1.
		assertTrue(host.chooseContextItem(1, 11));
		assertTrue(file.exists() && cache.isItemCached(URI));
		final AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(URI, player.getCurrentItem().uri);
		// Delete (19): the file goes, the entry is no longer cached and the download is offered again.
		assertTrue(host.chooseContextItem(1, 19));
		assertFalse(file.exists() || cache.isItemCached(URI));
		assertNotNull(host.contextItem(1, 12));
		// A deletion that ends after the screen left and the service went with it.
		assertTrue(host.chooseContextItem(1, 12));
		// Collected tasks wait here instead of running.
		final List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks started from now on are added to the list and are not run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		a.onContextItemSelected(host.contextItem(1, 19));
		// The screen stops while the delete task waits.
		host.controller.pause().stop();
		host.pump();
		// With nothing bound, the cache service is already gone.
		assertNull(host.service(AudioCacheService.class));
		// Tasks run at once again, and the held delete then runs with no service present.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tasks.get(0).run();
		host.pump();
		// The entry is checked through the static registry, since no service exists.
		assertFalse(file.exists() || AudioCacheService.getCacheMap("audio_cache.dat").isCached(URI));
	}

	/** An HTML answer is no audio file; without a network nothing is downloaded. */
	@Test
	public void htmlAnswerAndOfflineAreRefused() throws Exception {
		final Host host = new Host();
		host.launch();
		final AudioCacheService cache = host.service(AudioCacheService.class);
		serve("/page.html", "text/html; charset=utf-8", () -> { });
		final String page = "http://127.0.0.1:8790/page.html";
		assertTrue(cache.startDownload(page, false, false, null));
		host.pump();
		// The text/html answer puts the entry in ERROR and leaves no file.
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).state);
		assertFalse(new File(cache.getItemFilePath(page)).exists() || cache.isItemCached(page));
		// No active network: nothing is queued, downloaded or announced.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(URI));
		host.pump();
		// The cache directory is empty, so the earlier HTML attempt left nothing either.
		assertFalse(cache.isItemCached(URI) || new File(cache.getCacheDirectory()).list().length > 0);
		// A refused download leaves the entry at NONE.
		assertEquals(CacheItem.Status.NONE, cache.getItem(URI).state);
		assertNull(shadowOf((NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void evictionPastCapacityDeletesTheOldestFile() throws Exception {
		final List<String> told = new ArrayList<>();
		// Capacity 2; the listener records each evicted uri, its path and whether its file was
		// deleted.
		final AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));
		final List<File> files = new ArrayList<>();
		for (final String uri : new String[] { "http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3" }) {
			// Each path is made by the map, and the file is created before setFilePath adds the
			// entry.
			final File file = new File(map.createFilePath(uri));
			file.getParentFile().mkdirs();
			assertTrue(file.createNewFile());
			map.setFilePath(uri, file.getPath());
			files.add(file);
		}
		// Adding c made three entries, so a, the oldest, was evicted and its file deleted.
		assertFalse(map.hasEntry("http://h/a.mp3") || files.get(0).exists());
		assertTrue(map.hasEntry("http://h/b.mp3") && map.hasEntry("http://h/c.mp3") && files.get(1).exists());
		// The listener was called once, for a, with deleted true.
		assertEquals(List.of("http://h/a.mp3 " + files.get(0).getPath() + " true"), told);
	}

	/** The screen's old cache file is merged and retired on bind, and the launch clears flags of files that are gone. */
	@Test
	public void bindMergesTheOldFileAndClearsFlagsOfGoneFiles() throws Exception {
		final Host host = new Host();
		// Taken before the screen launches, so the files written below exist when it binds.
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final File kept = new File(cache.getCacheDirectory(), "kept.wav");
		kept.getParentFile().mkdirs();
		assertTrue(kept.createNewFile());
		// The old file in the app's private files holds one entry whose file exists and one whose
		// file does not.
		try (OutputStream out = host.app.openFileOutput("Audio150752_cache.dat", Context.MODE_PRIVATE)) {
			out.write(("[{\"uri\":\"track1.wav\",\"file\":\"kept.wav\",\"cached\":true},"
				+ "{\"uri\":\"" + URI + "\",\"file\":\"gone.wav\",\"cached\":true}]").getBytes("UTF-8"));
		}
		host.launch();
		// Both entries were merged, and the one whose file exists stays cached.
		assertTrue(cache.hasItemEntry(URI) && cache.isItemCached("track1.wav"));
		// gone.wav is missing, so its cached flag was cleared while the entry itself stays.
		assertFalse(cache.isItemCached(URI));
		// The old file was removed and recorded as not found.
		assertFalse(host.app.getFileStreamPath("Audio150752_cache.dat").exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio150752_cache.dat"));
	}
}
