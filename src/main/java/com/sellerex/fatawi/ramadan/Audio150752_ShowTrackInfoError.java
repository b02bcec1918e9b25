/*
 * Runs as a task on Audio150752 that ends a failed track-info request, replacing the progress
 * dialog with a long toast.
 */
package com.sellerex.fatawi.ramadan;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track information could not be loaded.
 */
final class Audio150752_ShowTrackInfoError implements Runnable {
    final Audio150752 audio;

    Audio150752_ShowTrackInfoError(Audio150752 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure message.
		audio.removeDialog(3);
        // The toast uses Audio150752 as its context and does not depend on any dialog being open.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
