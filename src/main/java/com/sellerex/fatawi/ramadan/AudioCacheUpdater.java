/*
 * Records a finished download on the IntentService worker thread, one request at a time. The map
 * is taken from the registry if one is registered, otherwise from its file, otherwise newly
 * created. It is then updated through setFilePath, setCached and setStatus and written back in
 * full. A map that was read or created here is never registered, so only the file keeps the
 * change.
 */
package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED marks KEY as cached at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the one in its file, else a new one) and saves that file. Broadcasts
 * SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	static final String ACTION_SET_DOWNLOADED = "com.sellerex.fatawi.ramadan.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA = "com.sellerex.fatawi.ramadan.extra.";

	public AudioCacheUpdater(){
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service enters the foreground before any work, with the saver's notification content
		// but its own id.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An unknown action returns before any broadcast, so its caller hears nothing back.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null)
				cacheMap = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cacheMap.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			cacheMap.setCached(key, true);
			// setStatus tells the map's status listener, if one is set, only when the state was
			// not already DOWNLOADED.
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			cacheMap.write(this, fileName);
			result = "SAVED";
		} catch (Exception e) {
			// Any exception from reading, updating or writing ends as ERROR.
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.fatawi.ramadan.AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
