/*
 * Declares the cache operations that callers reach by uri: updating progress, state and a flag,
 * downloading and deleting a file, and locating a track's cached file. It also declares a listener
 * that is told of state changes.
 */
package com.sellerex.fatawi.ramadan;

public interface AudioCacheCallbacks {

	/**
	 * Receives the uri and the status it has just been given.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	void setItemProgress(String fromUri, int progress);
	void setItemProgressAndState(String fromUri, int progress, CacheItem.Status state);
	void setItemState(String fromUri, CacheItem.Status state);
	void setItemFlag(String fromUri, boolean flag);
	boolean downloadFile(String fromUri);
	boolean deleteFile(String fromUri);
	CacheItem getItem(String fromUri);
	boolean hasItemEntry(String fromUri);
	boolean isItemCached(String fromUri);
	String getItemFilePath(String fromUri);
	String getItemFileName(String fromUri);
	String getCacheDirectory();
}
