/*
 * Callback with a single method, called with the TrackInfo once it is loaded.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Receives the track details of an item once they are available.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
