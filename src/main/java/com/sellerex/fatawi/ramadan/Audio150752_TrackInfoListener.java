/*
 * Receives the result of a track-details lookup for one AudioItem and shows it. Dialog 3 is
 * closed, the track fields of Audio150752 are filled from the item and the details, and dialog 2
 * opens. Title and description always come from the item, never from the details.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Shows the track information dialog once the track details are available.
 */
final class Audio150752_TrackInfoListener implements TrackInfoListener {
    final Audio150752 audio;
    final AudioItem item;

    Audio150752_TrackInfoListener(Audio150752 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackData) {
        audio.removeDialog(3);
        // resetTrackState runs before the fields are filled, so every value set below survives it.
        // A null trackData leaves artist, album and year empty rather than null.
        audio.resetTrackState();
        audio.trackTitle = item.title;
        if (trackData != null) {
            audio.trackArtist = trackData.artist;
			audio.trackAlbum = trackData.album;
			audio.trackYear = trackData.year;
        } else {
            audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
        }
        // No stream data belongs to this path, so the stream field is left blank whether or not
        // details arrived.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.applyTrackInfo();
        // showingTrackInfo is set before updateTrackPanel, so the panel sees the new state before
        // dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.updateTrackPanel();
        audio.showDialog(2);
    }
}
