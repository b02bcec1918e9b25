/*
 * Mutable per-uri cache record with public fields; empty() gives the defaults, which are not
 * cached, an empty file name, state NONE, and position and progress 0.
 */
package com.sellerex.fatawi.ramadan;

/**
 * One entry of an AudioCacheMap: the cache state of one uri.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR }

	public boolean cached;
	/** The file's name inside the cache directory; "" while there is none. */
	public String fileName = "";
	public Status state = Status.NONE;
	/** Saved playback position. */
	public int position;
	public int progress;

	/** A new entry holding no file. */
	public static CacheItem empty(){
		return new CacheItem();
	}
}
