/*
 * Base for background tasks that read a track's title, album, artist and year. doInBackground
 * creates a MediaMetadataRetriever and hands it to setDataSource, which subclasses override. It
 * then extracts the four tags, releases the retriever, and reports to listener unless the task was
 * cancelled.
 */
package com.sellerex.fatawi.ramadan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the details shown in the track info dialog off the main thread. The screen keeps only
 * this type, to cancel the fetch. The tag tasks read a file's embedded tags with
 * MediaMetadataRetriever; StreamMetadataTask replaces doInBackground with a stream server read.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

	public interface Listener {
		void onMetadataLoaded(String title, String album, String artist, String year);
	}

	/**
	 * Must be set before execute whenever the task may finish uncancelled, since doInBackground
	 * calls it without a null check.
	 */
	Listener listener;

	/**
	 * Points the retriever at the source the task was executed with.
	 */
	void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
	}

	/**
	 * A source that can't be read gives null tags, so the listener hears back either way unless
	 * the task was cancelled. It is called on this background thread.
	 */
	@Override
	protected Void doInBackground(P... sources) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		String title = null, album = null, artist = null, year = null;
		try {
			setDataSource(retriever, sources[0]);
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Release runs whether or not extraction succeeded, so a failed read still frees the
		// retriever.
		try {
			retriever.release();
		}
		catch (IOException ex) {
		}
		// Cancellation is checked only after extraction, so a cancelled fetch still does its work
		// but stays silent.
		if (!isCancelled()) {
			listener.onMetadataLoaded(title, album, artist, year);
		}
		return null;
	}
}
