/*
 * Passes a stream-data result for one AudioItem back to Audio150752, and on some error codes keeps
 * the failing contents there.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Receives the stream data requested for an audio item.
 */
final class Audio150752_ShoutcastListener implements ShoutcastReader.Listener {
    final Audio150752 audio;
    final AudioItem item;

    Audio150752_ShoutcastListener(Audio150752 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(ShoutcastData data) {
        // The item captured at construction goes back with the data, so Audio150752 knows which
        // request this data answers.
        audio.handleShoutcastData(item, data);
    }

    @Override
    public final void onError(String xmlContents, int code) {
        // Only codes -3 and -1 store the contents in lastBadHtml. Other codes leave the previous
        // value unchanged.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = xmlContents;
        }
    }
}
