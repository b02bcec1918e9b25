/*
 * Null-tolerant equality helper used for Playlist ids and uris.
 */
package com.sellerex.fatawi.ramadan;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * True when both are null or a equals b.
	 */
	static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
