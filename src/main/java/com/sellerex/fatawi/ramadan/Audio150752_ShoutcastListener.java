package com.sellerex.fatawi.ramadan;

/**
 * Receives the stream data requested for an audio item.
 */
final class Audio150752_ShoutcastListener implements ShoutcastReader.Listener {
    final Audio150752 audio;
    final AudioItem item;

    Audio150752_ShoutcastListener(Audio150752 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    @Override
    public final void onDataLoaded(ShoutcastData paramShoutcastData) {
        audio.handleShoutcastData(item, paramShoutcastData);
    }

    @Override
    public final void onError(String xmlContents, int recoverableError) {
        // Only codes -3 and -1 store the contents in lastBadHtml. Other codes leave the previous
        // value unchanged.
        if ((recoverableError == -3) || (recoverableError == -1)) {
            audio.lastBadHtml = xmlContents;
        }
    }
}
