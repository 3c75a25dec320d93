package com.mivorio.dev809073.app926648;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL and delivers the details, null if the file can't be
 * read. Despite the name it reads no artwork.
 */
final class ArtworkTask extends TrackInfoTask<String> {
	private final PlaylistLoadCallback callback;
	private TrackDetails details;

	ArtworkTask(PlaylistLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			details = readDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			retriever.release();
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
