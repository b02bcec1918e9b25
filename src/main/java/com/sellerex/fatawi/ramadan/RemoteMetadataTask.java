/*
 * Supplies MetadataTask with a remote data source: the uri the task is executed with is handed
 * straight to the retriever.
 */
package com.sellerex.fatawi.ramadan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file by its uri, executed with that uri.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

	public RemoteMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		// The empty map sends no extra request headers.
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
