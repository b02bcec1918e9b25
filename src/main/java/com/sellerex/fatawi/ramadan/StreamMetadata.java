/*
 * Plain holder of a stream's statistics, with public number fields and a song title read through
 * its getter.
 */
package com.sellerex.fatawi.ramadan;

/**
 * What a stream server says about a live stream. The shared empty() instance, like null, means
 * there is none.
 */
public class StreamMetadata {

	/**
	 * One instance shared by every caller of empty(); its fields keep their defaults of zero and
	 * an empty title.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/**
	 * Non-zero while the server has a source feeding the stream.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song now playing; "" when unknown, never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
