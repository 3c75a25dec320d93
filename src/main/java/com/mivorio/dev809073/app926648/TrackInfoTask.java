/*
 * Abstract AsyncTask whose subclasses choose the parameter type; it declares no progress or result
 * type, so results reach the screen only through each task's listener.
 */
package com.mivorio.dev809073.app926648;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups; a screen keeps the running one in a field to cancel it.
 * Each task reads in doInBackground and hands its result to its listener in onPostExecute, on the
 * UI thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

	/** Artist, album and year of the retriever's source; a missing tag is null. */
	static TrackDetails readDetails(MediaMetadataRetriever retriever) {
		// The retriever must already have its data source set; this only reads three keys from it.
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}
}
