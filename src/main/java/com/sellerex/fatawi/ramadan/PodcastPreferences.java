/*
 * Reads the player type from a private preferences file named after this class, falling back to
 * STREAM when the key was never written.
 */
package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in shared preferences.
 */
public class PodcastPreferences {

	static final String PREFERENCE_PLAYER_TYPE = "PLAYER_TYPE";

	/**
	 * The stored PlayerType name; STREAM when nothing was stored.
	 */
	public static PlayerType getPlayerType(final Context context) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PodcastPreferences.class.getSimpleName(), Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(sharedPreferences.getString(PREFERENCE_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
