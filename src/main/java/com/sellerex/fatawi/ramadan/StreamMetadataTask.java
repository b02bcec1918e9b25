/*
 * Runs ShoutcastReader on the task's background thread and passes its result, data or null, to the
 * listener unless the task was cancelled meanwhile.
 */
package com.sellerex.fatawi.ramadan;

/**
 * Reads the Shoutcast statistics of a live stream, executed with the stream's uri.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	private final ShoutcastReader.Listener readerListener;

	public StreamMetadataTask(ShoutcastReader.Listener listener) {
		readerListener = listener;
	}

	/**
	 * After an error (already told to the listener by the reader) the data is null. The listener
	 * still gets it, so the screen can close its progress dialog; a cancelled task says nothing.
	 */
	@Override
	protected Void doInBackground(String... uris) {
		// Only the first uri is read; the reader reports its own errors to the same listener.
		final ShoutcastData data = new ShoutcastReader(readerListener).read(uris[0]);
		if (!isCancelled()) {
			readerListener.onDataLoaded(data);
		}
		return null;
	}
}
