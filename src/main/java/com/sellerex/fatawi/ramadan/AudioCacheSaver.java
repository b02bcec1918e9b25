/*
 * Saves one registered cache map per request on the IntentService worker thread, and reports the
 * outcome as a local broadcast that carries the request's extras. The notification helper here is
 * also used by AudioCacheUpdater.
 */
package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file and broadcasts SAVED, CANCELLED (no map
 * is registered) or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver(){
		super("AudioCacheSaver");
	}

	/** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
	static Notification notification(Context context){
		// Built with the channel id "audio_cache" and a stock sync icon, and used by both
		// foreground services.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every startForegroundService call is answered at once, even while another save runs.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		// The superclass queues the intent for onHandleIntent, and the queued requests are handled
		// one at a time in the order they arrived.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.sellerex.fatawi.ramadan.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		// CANCELLED stands when no map is registered under the name, and in that case no file is
		// written.
		String result = "CANCELLED";
		if (cacheMap != null){
			try {
				cacheMap.write(this, fileName);
				result = "SAVED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.fatawi.ramadan.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
