/*
 * Hands the byte range of a bundled asset to a MediaMetadataRetriever for MetadataTask, and closes
 * the descriptor once that is done.
 */
package com.sellerex.fatawi.ramadan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, executed with the asset's open descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
		try {
			// Offset and length are passed because an asset descriptor can cover only part of the
			// packaged file. The finally block closes it even when setDataSource throws.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally {
			fd.close();
		}
	}
}
