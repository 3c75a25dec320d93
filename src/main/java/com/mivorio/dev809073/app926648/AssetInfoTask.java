package com.mivorio.dev809073.app926648;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its file range, closes the descriptor and delivers the
 * details, null if the asset can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final PlaylistLoadCallback callback;
	private TrackDetails details;

	AssetInfoTask(PlaylistLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			details = readDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			retriever.release();
			files[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onTrackDetails(details);
	}
}
