/*
 * Fills in the track info dialog once track details arrive. It clears the progress dialog, copies
 * the title and description from the item and the artist, album and year from the details, then
 * shows dialog 2. When the details are null it shows the failure toast and leaves those three
 * fields empty.
 */
package com.mivorio.dev809073.app926648;

final class TrackDetailsCallback implements PlaylistLoadCallback {

	final Audio492419 audio;
	final AudioItem item;

	TrackDetailsCallback(Audio492419 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {

		// Remove progress dialog
		audio.removeDialog(3);

		audio.resetTrackInfo();

		// Set up track info dialog

		// Set title
		audio.trackTitle = item.title;

		if (trackDetails != null) {
			audio.trackArtist = trackDetails.artist;
			audio.trackAlbum = trackDetails.album;
			audio.trackYear = trackDetails.year;
		} else {
			new UnableToGetInfoRunnable(audio).run();
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";

		// Set description
		audio.trackDescription = item.description;
		audio.updateTrackInfo();

		// Show the track info dialog
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

}
