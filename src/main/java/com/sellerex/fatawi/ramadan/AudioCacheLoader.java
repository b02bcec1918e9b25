/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named map file,
 * registers the resulting map with AudioCacheService, and reports the outcome as a local
 * broadcast.
 */
package com.sellerex.fatawi.ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map file FILENAME into a new map, registers it under that name with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.sellerex.fatawi.ramadan.extra.FILENAME");
		String result;
		try {
			// registerCacheMap is reached only after read succeeds, so a failed read never calls
			// it.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		// All of the request's extras are copied onto the reply, so a receiver can match it to its
		// request, for example by FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellerex.fatawi.ramadan.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
