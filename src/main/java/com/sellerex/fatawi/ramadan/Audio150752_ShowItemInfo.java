/*
 * Runs as a task that closes dialog 3, fills the track fields of Audio150752 from the item alone,
 * and then opens dialog 2.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Shows the track information dialog with only the title and description of the item.
 */
final class Audio150752_ShowItemInfo implements Runnable {
    final Audio150752 audio;
    final AudioItem item;

    Audio150752_ShowItemInfo(Audio150752 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
		audio.removeDialog(3);
        // The reset comes first, so the assignments below are the only values left when
        // applyTrackInfo runs.
        audio.resetTrackState();
        audio.trackTitle = item.title;
        // No track details exist on this path, so every field except title and description is
        // blanked.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // All six track fields are assigned before applyTrackInfo and updateTrackPanel are called.
        audio.applyTrackInfo();
        // showingTrackInfo is set before updateTrackPanel, so the panel shows this item's fields.
        audio.showingTrackInfo = true;
        audio.updateTrackPanel();
       // Dialog 2 opens last, after the panel has been brought up to date.
       audio.showDialog(2);
    }
}
