package com.mivorio.dev809073.app926648;

/** Receives the result of a track's details lookup, on the UI thread. */
public interface PlaylistLoadCallback {

	/** details is null when the lookup failed. */
	void onTrackDetails(TrackDetails details);
}
