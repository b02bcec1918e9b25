/*
 * Keeps a cache of downloaded audio files for the current cache file name and coordinates the
 * helper services that download, save, load and update it. Callers reach it through binding,
 * through the AudioCacheCallbacks methods, or through start intents handled in onStartCommand;
 * each request works on currentCacheMap and starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. Four inner receivers take those services' local
 * broadcasts, update the shared fields and send this service's own local broadcasts to the UI.
 * savingFileName and loadingFileName stop a save or load of the same name from being started
 * twice. activeDownloads keeps the service in the foreground until its downloads end. onCreate
 * must run first because it creates localBroadcastManager and registers the receivers.
 */
package com.sellerex.fatawi.ramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheCallbacks method works on currentCacheMap and checks it for null, because
 * onDestroy sets it to null while callers may still hold a reference to the service.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

	/**
	 * Handles loader results of two kinds: merge-and-delete loads, which fold an older file's map
	 * into the current one, and ordinary loads, which are matched against loadingFileName. Results
	 * for any other file name are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.LOADED".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete == true){
						// LOADED is broadcast only when the merge found a registered map to take
						// over; a failed merge stays silent.
						if (mergeCacheMap(fileName)){
							updateLastChangeTime();
							broadcastLoaded(fileName);
						}
					}else if (fileName.equals(loadingFileName)){
						// loadingFileName still holds this name during the call, so if
						// setCurrentFile finds no registered map, its own startLoad is skipped
						// instead of starting the same load again. Clearing loadingFileName only
						// after this call keeps that guard in place.
						setCurrentFile(fileName, true);
						if (fileName.equals(queuedLoadName))
							queuedLoadName = "";
						updateLastChangeTime();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}else if("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Clearing loadingFileName lets a later request for the same name start a fresh
				// load.
				if (fileName != null && fileName.equals(loadingFileName)){
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}else if("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete == true){
					// A missing file in a merge load is remembered in SharedPreferences, so
					// isMarkedNotFound reports it from then on.
					markNotFound(AudioCacheService.this, fileName);
				}else if (fileName != null && fileName.equals(loadingFileName)){
					broadcastError();
					loadingFileName = "";
				}
			}else if("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.ERROR".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are ignored; only the load this service is waiting for
				// reports an error.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)){
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Each of the three outcomes applies only to the save in flight. It clears savingFileName so
	 * that name can be saved again, then starts any queued load. The load waits until now so that
	 * it does not read a file that is still being written.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.SAVED".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)){
					// Only a successful save moves lastSaveTime, so after a cancelled save or a
					// failed one hasChangedSinceSave stays true and the next saveIfChanged tries
					// again.
					updateLastSaveTime();
					AudioCacheService.this.broadcastSaved(fileName);
					savingFileName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0){
						startLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}else if("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)){
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0){
						startLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}else if("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.ERROR".equals(action)){
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)){
					broadcastError();
					savingFileName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0){
						startLoad(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater, which records a finished download into a cache
	 * file that is not current (see startUpdaterService). The key extra holds the download's
	 * source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			if ("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						// The downloader's autoplay extras arrive here because startUpdaterService
						// copies every extra of the downloader intent.
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null) {
							try {
								// A CanceledException means the target no longer accepts the
								// intent; the download result is still handled below.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a URI still in the pending set lowers activeDownloads, so an outcome
					// that was already counted down is not counted again.
					if (isPendingDownload(key)) {
						// download done
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						decrementActiveDownloads();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)){
						// download done
						removePendingDownload(key);
						decrementActiveDownloads();
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.ERROR".equals(action)){
				key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)){
						// download done
						removePendingDownload(key);
						decrementActiveDownloads();
					}
				}
			}
		}

	}

	
	/**
	 * Handles FileDownloader broadcasts. An event is applied when the download was started for the
	 * current cache file, or when currentCacheMap already has an entry for its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String currentFileExtra = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// startDownload tags each download with currentFile at start time. If the current file
			// has changed since then, the event counts as belonging to another file.
			boolean isCurrentFile = (currentFileExtra != null && currentFileExtra.equals(currentFile));
			String fromUri;
			if ("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCacheMap.hasEntry(fromUri)){
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding to the set is idempotent, so a URI that startDownload already
						// added is not counted twice; activeDownloads was raised when the download
						// started, not here.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCacheMap.hasEntry(fromUri)){
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						currentCacheMap.setCached(fromUri, true);
						currentCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						boolean wasPending = false;
						// For the current file the count goes down even when the URI is no longer
						// in the pending set.
						if (isCurrentFile || isPendingDownload(fromUri)) {
							// download done
							removePendingDownload(fromUri);
							wasPending = true;
						}
						broadcastDownloaded(fromUri, path);
						if (wasPending){
							decrementActiveDownloads();
						}
					}
					// A download started for another cache file is handed to AudioCacheUpdater so
					// that file's stored map records it too. This happens whether or not the
					// current map had an entry for the URI.
					if (isCurrentFile == false) {
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdaterService(currentFileExtra, fromUri, toPath, intent);
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.PROGRESS".equals(action)){
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCacheMap.hasEntry(fromUri)) {
						final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						// getFileName keeps only the last path segment, so "/cache/audio/a.mp3" is
						// shown as "a.mp3".
						final String fileName = path != null ? getFileName(path) : "";
						Notification notification = getNotificationBuilder()
				        	.setContentText(fileName)
				            .setProgress((int)totalBytes, (int)progressBytes, false)
				            .build();
						// Every update uses the one shared builder and the same notification id as
						// startForeground, so it replaces the foreground notification instead of
						// adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.CANCELLED".equals(action)){
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCacheMap.hasEntry(fromUri)) {
						// A cancelled download changes only the item's status and the download
						// count; no cancel broadcast is sent for it.
						currentCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean wasPending = false;
						if (isCurrentFile || isPendingDownload(fromUri)) {
							// download done
							removePendingDownload(fromUri);
							wasPending = true;
						}
						if (wasPending){
							decrementActiveDownloads();
						}
					}
				}
			} else if ("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.ERROR".equals(action)){
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || currentCacheMap.hasEntry(fromUri)){
						currentCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0){
							// the message is sent as the file extra
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}else{
							// Without a message, the error broadcast carries an empty file extra.
							broadcastError();
						}
						boolean wasPending = false;
						if (isCurrentFile || isPendingDownload(fromUri)) {
							// download error
							removePendingDownload(fromUri);
							wasPending = true;
						}
						if (wasPending){
							decrementActiveDownloads();
						}
					}
				}
			}
		}
	}

	/**
	 * Turns deletions that the map performs itself into broadcasts: DELETED on success, or an
	 * error naming the path when the file could not be removed.
	 */
	private class AudioCacheMapDeleteListener implements AudioCacheMap.DeleteListener {
		@Override
		public void onFileDeleted(String fromUri, String filePath, boolean deleted) {
			if (deleted){
				broadcastDeleted(fromUri, filePath);
			}else{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Every status change in the map also counts as a change to the cache. The next saveIfChanged
	 * then writes the map to disk.
	 */
	private class AudioCacheMapStatusListener implements AudioCacheCallbacks.StatusListener {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.Status status) {
			// Forward to local broadcast, using same broadcast composition method.
			updateLastChangeTime();
			AudioCacheService.this.broadcastStatusChange(fromUri, status);
			// Also forward to the external listener.
			if (externalListener != null){
				externalListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Empty means no file is current; merges compare incoming names against it, and a finished
	 * load makes its file current.
	 */
	String currentFile = "";
	/**
	 * Source URIs of downloads in flight. The set is null whenever it would be empty, which is why
	 * every use checks for null. startDownload returns early for a URI already in it.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of startForegroundNotification calls not yet matched by decrementActiveDownloads; at
	 * zero the service leaves the foreground and stops.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	/**
	 * Created on first use and shared by the start notification and by every progress update.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Milliseconds of the last change to the cache and of the last completed save. A change later
	 * than the save means there is unsaved work. Both start at 0, so nothing counts as changed
	 * until updateLastChangeTime runs.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * File name of the save in flight, or "" when none is running.
	 */
	private String savingFileName;
	/**
	 * File name of the load in flight, or "" when none is running.
	 */
	private String loadingFileName;
	/**
	 * Load to start once the running save ends; it is cleared when that load starts.
	 */
	private String queuedLoadName = "";
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMapDeleteListener();
	/**
	 * Becomes null in onDestroy and may be swapped for another map by setCurrentFile or
	 * mergeCacheMap.
	 */
	AudioCacheMap currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private AudioCacheCallbacks.StatusListener externalListener;
	private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheMapStatusListener();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Static registry of cache maps by file name, created on first registration and concurrent so
	 * that it can be read from other threads. startSave registers the map here before it starts
	 * the saver. getCacheMap, and through it the load paths, read maps back from it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The running service, set in onCreate and cleared in onDestroy, so the player can find a
	 * cached copy of the track it opens.
	 */
	private static volatile AudioCacheService instance;

	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	
	/**
	 * Actions that onStartCommand accepts.
	 */
	private static final String ACTION_START = "com.sellerex.fatawi.ramadan.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.sellerex.fatawi.ramadan.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.sellerex.fatawi.ramadan.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.sellerex.fatawi.ramadan.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.sellerex.fatawi.ramadan.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.sellerex.fatawi.ramadan.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the downloader, saver, loader and updater services and with this
	 * service's own broadcasts.
	 */
	private static final String EXTRA_PATH = "com.sellerex.fatawi.ramadan.extra.PATH";
	private static final String EXTRA_KEY = "com.sellerex.fatawi.ramadan.extra.KEY";
	private static final String EXTRA_FROM_URI = "com.sellerex.fatawi.ramadan.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.sellerex.fatawi.ramadan.extra.TO_PATH";
	private static final String EXTRA_FILENAME = "com.sellerex.fatawi.ramadan.extra.FILENAME";
	private static final String EXTRA_FILE = "com.sellerex.fatawi.ramadan.extra.FILE";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.sellerex.fatawi.ramadan.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_ERROR_MESSAGE = "com.sellerex.fatawi.ramadan.extra.ERROR_MESSAGE";
	private static final String EXTRA_OVERWRITE = "com.sellerex.fatawi.ramadan.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.sellerex.fatawi.ramadan.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.sellerex.fatawi.ramadan.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATUS = "com.sellerex.fatawi.ramadan.extra.STATUS";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sellerex.fatawi.ramadan.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.sellerex.fatawi.ramadan.extra.MERGE_AND_DELETE";
	private static final String EXTRA_PROGRESS_BYTES = "com.sellerex.fatawi.ramadan.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.sellerex.fatawi.ramadan.extra.TOTAL_BYTES";
	private static final String EXTRA_ACCEPT_HEADER = "com.sellerex.fatawi.ramadan.extra.ACCEPT_HEADER";
	private static final String EXTRA_TIMESTAMP = "com.sellerex.fatawi.ramadan.extra.TIMESTAMP";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sellerex.fatawi.ramadan.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Actions this service sends through LocalBroadcastManager, so only receivers inside this app
	 * get them.
	 */
	private static final String BROADCAST_SAVED = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_DOWNLOADING = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DELETED = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_STATUS_CHANGE = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.sellerex.fatawi.ramadan.AudioCache.broadcast.ALREADY_IN_CACHE";

	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (currentCacheMap != null)
			currentCacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemProgressAndState(String fromUri, int progress, CacheItem.Status state) {
		if (currentCacheMap != null)
			currentCacheMap.setProgressAndStatus(fromUri, progress, state);
	}

	@Override
	public final void setItemState(String fromUri, CacheItem.Status state) {
		if (currentCacheMap != null)
			currentCacheMap.setStatus(fromUri, state);
	}

	@Override
	public final void setItemFlag(String fromUri, boolean flag) {
		if (currentCacheMap != null)
			currentCacheMap.setCached(fromUri, flag);
	}

	/**
	 * Never overwrites a cached copy and never autoplays; returns the result of startDownload.
	 */
	@Override
	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	@Override
	public final boolean deleteFile(final String fromUri) {
		// Returns false with no network, even for an item that is already cached. A null or empty
		// URI also returns false, as does an item that is not cached.
		if (currentCacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()) {
			if (currentCacheMap.isCached(fromUri)){
				final String path = currentCacheMap.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					// An existing file is deleted in the background by FileDeleteTask. Its outcome
					// arrives later through the callback as a DELETED or error broadcast, so true
					// here only means the request was accepted.
					if (new File(path).exists()) {
						// The map is kept, so a result that arrives after onDestroy still lands in it.
						final AudioCacheMap cacheMap = currentCacheMap;
						FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean deleted) {
								if (deleted){
									cacheMap.setCached(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								}else{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						FileDeleteTask fileDeleteTask = new FileDeleteTask(callback);
						fileDeleteTask.execute(path);
					}else{
						// A cached entry whose file is already gone is simply reset to uncached
						// and READY, without any broadcast.
						currentCacheMap.setCached(fromUri, false);
						currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				// True is also returned when the entry has no stored path, even though nothing is
				// changed in that case.
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		if (currentCacheMap != null)
			return currentCacheMap.getItem(fromUri);
		// With no map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItemEntry(String fromUri) {
		if (currentCacheMap != null)
			return currentCacheMap.hasEntry(fromUri);
		return false;
	}

	@Override
	public final boolean isItemCached(String fromUri) {
		if (currentCacheMap != null)
			return currentCacheMap.isCached(fromUri);
		return false;
	}

	@Override
	public final String getItemFilePath(String fromUri) {
		if (currentCacheMap != null)
			return currentCacheMap.getFilePath(fromUri);
		return "";
	}

	@Override
	public final String getItemFileName(String fromUri) {
		if (currentCacheMap != null)
			return currentCacheMap.getFileName(fromUri);
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if (currentCacheMap != null)
			return currentCacheMap.getCacheDirectory();
		return "";
	}

	/**
	 * Stores a playback position for the URI and marks the cache as changed, so the position is
	 * written by the next saveIfChanged.
	 */
	void savePosition(String uri, int position){
		if (currentCacheMap != null){
			currentCacheMap.setPosition(uri, position);
			updateLastChangeTime();
		}
	}

	/**
	 * Initial size passed to every new AudioCacheMap this service creates.
	 */
	static int defaultCacheSize(){
		return 1024;
	}

	void updateLastChangeTime(){
		lastChangeTime = System.currentTimeMillis();
	}
	

	/**
	 * Each broadcast helper builds a new intent with CATEGORY_DEFAULT, which the matching receiver
	 * filters require, and sends it only within the app.
	 */
	void broadcastCancelled(String fileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	

	private void broadcastSaved(String fileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	

	void broadcastLoaded(String fileName){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError(){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file extra is always present, so receivers can read it without a null check.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String file, String errorMessage){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	

	void broadcastStatusChange(String fromUri, CacheItem.Status status){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name; receivers turn it back with
		// CacheItem.Status.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUri, String toPath){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// ServiceBinder hands this service to clients that bind to it.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again after every client has unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any receiver is registered and before any broadcast is sent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
		// ConnectivityChecker needs a context before any isConnected call in deleteFile or
		// startDownload.
		ConnectivityChecker.context = getApplicationContext();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, and startForeground on those versions
		// needs this channel. Low importance, no lights, no vibration and no lock-screen display
		// keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A map that is null or AudioCacheMap.EMPTY is replaced, so every later call has a map
		// that can actually hold entries.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY){
			currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// From here on, status changes in the map are broadcast and mark the cache as changed.
		currentCacheMap.statusListener = statusListener;
		// Each receiver is created and registered only when absent, so each one is registered at
		// most once per service instance.
		if (downloaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sellerex.fatawi.ramadan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null){
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null){
			IntentFilter filter = new IntentFilter("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null){
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The guard names are reset with registration, so no stale in-flight name blocks a
				// new save or load.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null){
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null){
			IntentFilter filter = new IntentFilter("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null){
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The static reference is cleared only if it still points to this instance, so a newer
		// instance is left in place.
		if (instance == this)
			instance = null;
		// Receivers are unregistered first, so no helper result reaches this service while it is
		// shutting down.
		if (downloaderReceiver != null){
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null){
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null){
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null){
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run while currentCacheMap is still set, because startSave takes that map and
		// registers it for the saver.
		this.saveIfChanged();
		if (currentCacheMap != null) {
			// The map may stay in the static registry after this service is gone. Detaching the
			// listeners stops it from calling back into a destroyed service.
			currentCacheMap.statusListener = null;
			currentCacheMap.deleteListener = null;
		}
		currentCacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The intent and its action are read without a null check; START_NOT_STICKY below means
		// the system does not restart the service with a null intent.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)){
			// nothing to do
		}else if (action.equals(ACTION_SAVE_CACHE)){
			// Save AudioCacheMap to disk
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile; // use current as default
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last successful save. If neither the extra nor currentFile gives a name, startSave
			// ignores the request.
			if (!onlyIfChanged || this.hasChangedSinceSave()){
				this.saveFile(fileName);
			}
		}else if (action.equals(ACTION_LOAD_CACHE)){
			// Load AudioCacheMap from disk
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile; // use current as default
			// If neither the extra nor currentFile names a file, startLoad ignores the request.
			this.startLoad(fileName);
		}else if (action.equals(ACTION_SET_ITEM)){
			// nothing to do
		}else if (action.equals(ACTION_DOWNLOAD)){
			// Download File
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			this.startDownload(fromUri, overwrite, autoplay, pendingIntent);
		}else if (action.equals(ACTION_DELETE)){
			// Delete File
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteFile(fromUri);
		}
		// The service is not recreated after being killed; a new start intent or bind is needed.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Makes fileName the current cache file. If no map is registered under that name, a new empty
	 * map is registered and a load from disk is started; the old current map is not carried over.
	 * If a map is registered, it is adopted and its listeners are rewired. With merge set, the
	 * previous current map is folded into it first.
	 */
	void setCurrentFile(String fileName, boolean merge){
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null){
			currentCacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(fileName, currentCacheMap);
			this.startLoad(fileName);
		}else{
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;
			if (merge && currentCacheMap != null && cacheMap != currentCacheMap){
				cacheMap.mergeFrom(currentCacheMap);
			}
			currentCacheMap = cacheMap;
		}	
		currentFile = fileName;	
	}
	
	/**
	 * Each call counts one download; repeated startForeground calls only update the notification.
	 * The service is also started, not only bound, so it outlives the screen until the last
	 * download ends.
	 */
	private void startForegroundNotification(Notification notification){
		activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);
		this.startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
	}

	private void decrementActiveDownloads(){
		activeDownloads--;
		// At zero, pending changes are saved, the foreground notification is removed and the
		// service stops itself; it runs on only while it is bound.
		if (activeDownloads <= 0){
			// Clamping to zero keeps an extra decrement from leaving a negative count, which would
			// stop the next download's notification from ever ending the service.
			activeDownloads = 0;
			this.saveIfChanged();
			this.stopForeground(true);
			this.stopSelf();
		}
	}
	
	private boolean isPendingDownload(final String fromUri){
		// Null-safe in both the set and the URI, so callers need no checks of their own.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	private void addPendingDownload(final String fromUri){
		if (pendingDownloads == null){
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	void removePendingDownload(final String fromUri){
		if (pendingDownloads != null){
			pendingDownloads.remove(fromUri);
			// The empty set is dropped so the null check in isPendingDownload stays the single
			// test for no pending downloads.
			if (pendingDownloads.isEmpty()){
				pendingDownloads = null;
			}
		}
	}

	private NotificationCompat.Builder getNotificationBuilder(){
		if (notificationBuilder == null){
			// setOnlyAlertOnce and setOngoing make frequent progress updates replace the
			// notification silently and stop the user from swiping it away.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}

	/**
	 * Returns the part after the last separator. A backslash is searched for only when no '/' is
	 * present, so "C:\\music\\b.mp3" gives "b.mp3". A path with no separator is returned
	 * unchanged, and null gives "".
	 */
	static String getFileName(String path){
		if (path == null)
			return "";
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0) // Windows
			slashIndex = path.lastIndexOf('\\');
		if (slashIndex >= 0)
			path = path.substring(slashIndex+1);
		return path;
	}
	
	/**
	 * Passes a finished download that belongs to another cache file to AudioCacheUpdater. The file
	 * name, URI and path must all be non-empty, or nothing is started. The downloader's extras are
	 * copied first, then the file name, key and path are written over them.
	 * ContextCompat.startForegroundService uses the foreground start only on Android O and later.
	 */
	private void startUpdaterService(String currentFileExtra, String fromUri, String toPath, Intent intent){
		if (currentFileExtra != null && currentFileExtra.isEmpty() == false){
			if (fromUri != null && fromUri.isEmpty() == false){
				if (toPath != null && toPath.isEmpty() == false){
					Intent updaterIntent = new Intent("com.sellerex.fatawi.ramadan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
						updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileExtra);
					updaterIntent.putExtra(EXTRA_KEY, fromUri);
					updaterIntent.putExtra(EXTRA_PATH, toPath);
					ContextCompat.startForegroundService(this, updaterIntent);
				}
			}
		}
	}

	/**
	 * A null map removes the entry for the name, and an empty or null name is ignored. The map is
	 * created lazily, which is why a registry that is still null means nothing is registered.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap){
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps!=null)
			{
				if (cacheMap != null){
					cacheMaps.put(fileName, cacheMap);
				}else{
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns whether the specified fileName has been marked as not found in SharedPreferences.
	 * @param context Context from which to obtain SharedPreferences
	 * @param fileName the file name to look up
	 * @return whether the given fileName was marked as not found
	 */
	static boolean isMarkedNotFound(final Context context, final String fileName)
	{
		// Names are looked up under the "notfound_" prefix in preferences named after this class,
		// the same store markNotFound writes. An empty name reads as not marked.
		if (fileName.length() > 0){
			final SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (sharedPreferences != null){
				return sharedPreferences.getBoolean("notfound_"+fileName, false);
			}
		}
		return false;
	}

	/**
	 * Marks the given file name as 'not found' in SharedPreferences.  See also
	 * isMarkedNotFound().
	 * @param context Context from which to obtain SharedPreferences
	 * @param fileName the file name to mark
	 */
	private static void markNotFound(final Context context, final String fileName)
	{
		if (fileName != null && fileName.length() > 0){
			final SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					// apply writes to disk in the background; the new value is visible to later
					// reads right away.
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so the saver can fetch it by
	 * that name. savingFileName is set at the same time, so a second request for the same name is
	 * dropped until the saver reports back. A save under a different name is still allowed to
	 * start.
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap){
		if (fileName != null && fileName.length() > 0 && cacheMap != null && fileName.equals(savingFileName) == false) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void saveFile(String fileName){
		startSave(fileName, currentCacheMap);
	}

	/**
	 * Requests for the name already loading are ignored. The loader is started with startService,
	 * unlike the saver, which is started as a foreground service.
	 */
	final void startLoad(String fileName){
		if (fileName != null && fileName.length() > 0 && fileName.equals(loadingFileName) == false) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			this.startService(intent);
			if (fileName.equals(queuedLoadName))
				queuedLoadName = "";
		}
	}
	
	/**
	 * The file of uri's copy in the running service's current map, or null when it has no copy
	 * on disk.
	 */
	static String getCachedFilePath(String uri){
		// The volatile field is read once into a local, so an onDestroy on another thread cannot
		// clear it between the check and the use.
		final AudioCacheService service = instance;
		if (service != null && service.isItemCached(uri)){
			final String path = service.getItemFilePath(uri);
			// A cached flag alone is not enough: the file must still exist, otherwise null is
			// returned.
			if (path.length() > 0 && new File(path).exists())
				return path;
		}
		return null;
	}

	public static AudioCacheMap getCacheMap(String fileName){
		// Returns null for an empty or null name, and before any map has been registered.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
			return cacheMaps.get(fileName);
		return null;
	}

	void updateLastSaveTime(){
		lastSaveTime = System.currentTimeMillis();
	}

	private boolean hasChangedSinceSave(){
		// Strictly later: a change made in the same millisecond as the save does not count as
		// unsaved.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged(){
		if (hasChangedSinceSave()){
			// Saves under currentFile; while currentFile is empty, startSave ignores the call and
			// nothing is written.
			this.startSave(currentFile, currentCacheMap);
		}
	}

	/**
	 * Takes over the map the loader registered for an older file. The current map is merged into
	 * it, and the result is installed and registered under currentFile. The old file is then
	 * deleted, marked not found and removed from the registry. Returns false, changing nothing,
	 * when fileName is current or no map is registered for it.
	 */
	private boolean mergeCacheMap(String fileName){
		if (fileName != null && fileName.length() > 0 && fileName.equals(currentFile) == false) {
			AudioCacheMap cacheMap = getCacheMap(fileName);
			if (cacheMap != null){
				if (cacheMap != null){
					cacheMap.deleteListener = deleteListener;
					cacheMap.statusListener = statusListener;
					if (cacheMap != currentCacheMap && currentCacheMap != null) {
						cacheMap.mergeFrom(currentCacheMap);
					}
					currentCacheMap = cacheMap;
					// Registering the merged map under the current name makes later saves of
					// currentFile write the merged content.
					registerCacheMap(currentFile, currentCacheMap);
				}
				// getFileStreamPath resolves the name inside the app's private files directory,
				// where the old cache file lives.
				File file = getFileStreamPath(fileName);
				final String path = file.getAbsolutePath();
				if (file.exists()){
					// delete file
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean deleted) {
							// result is not used
						}
					};
					FileDeleteTask fileDeleteTask = new FileDeleteTask(callback);
					fileDeleteTask.execute(path);
				}
				// Marking the name keeps isMarkedNotFound true for it even after its file is gone.
				AudioCacheService.markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when the URI is already pending, when a cached copy is still on disk, or when a
	 * download was started. It returns false with no map, an empty URI or no network. A cached
	 * flag whose file is missing falls through to a new download.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
		if (isPendingDownload(fromUri)){
			return true;
		}
		if (currentCacheMap != null && fromUri != null && fromUri.length() > 0){
			if (overwrite == false && currentCacheMap.isCached(fromUri)){
				final String filePath = currentCacheMap.getFilePath(fromUri);
			    final File toFile = new File(filePath);
			    if (toFile.exists()){
					// An existing copy is reported through ALREADY_IN_CACHE instead of being
					// downloaded again, and its status is set back to READY.
					currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
			    	broadcastAlreadyInCache(fromUri, filePath);
			    	return true;
			    }
			}
			if (ConnectivityChecker.isConnected()){
				// The count and the foreground notification are raised before the downloader
				// starts. Every outcome that removes the URI from the pending set lowers the count
				// again.
				this.startForegroundNotification(getNotificationBuilder().setContentText("").build());
				currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Make sure there's a directory for output
				String cacheDirectory = currentCacheMap.getCacheDirectory();
				File directory = new File(cacheDirectory);
				// mkdirs returns false when the directory already exists; the result is not needed
				// either way.
				directory.mkdirs(); // just making sure
				String toPath = currentCacheMap.createFilePath(fromUri);
				// The new path is stored in the map before the download, so the item's file path
				// is known while the download is still running.
				currentCacheMap.setFilePath(fromUri, toPath);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, currentCacheMap.getFilePath(fromUri));
			    i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			    i.putExtra(EXTRA_AUTOPLAY, autoplay);
			    // Tags the download with the current file, so FileDownloaderReceiver can tell
			    // later whether the result belongs to a file that has since stopped being current.
			    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());	// ms since Jan 1st 1970
			    if (autoplayIntent != null)
			    	i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			    // The downloader is always told not to overwrite; the overwrite argument only
			    // decides whether the cached-copy check above is skipped.
			    i.putExtra(EXTRA_OVERWRITE, false);
			    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			    // Marks HTML replies as unacceptable and asks for audio through the Accept header,
			    // so the downloader can tell an HTML page apart from an audio file.
			    unacceptableMimeTypes.add("text/html");
			    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				this.startService(i);
				// Marking the URI pending makes a repeat request return early at the top of this
				// method.
				this.addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

}
