package com.sellerex.fatawi.ramadan;

/**
 * Shows the track information dialog with only the title and description of the item.
 */
final class Audio150752$18 implements Runnable {
    final Audio150752 audio;
    final AudioItem item;

    Audio150752$18(Audio150752 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
		audio.removeDialog(3);
        audio.resetTrackState();
        // The panel is updated straight after the reset and before showingTrackInfo is set.
        audio.updateTrackPanel();
        audio.trackTitle = item.title;
        // No track details exist on this path, so every field except title and description is
        // blanked.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
       audio.showDialog(2);
    }
}
