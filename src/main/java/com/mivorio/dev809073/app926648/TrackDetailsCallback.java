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

		Audio492419.access$5300(audio);

		// Set up track info dialog

		// Set title
		audio.trackTitle = item.title;

		// Null details clear artist, album and year to empty strings, so values from an earlier
		// track are not kept.
		if (trackDetails != null) {
			audio.trackArtist = trackDetails.artist;
			audio.trackAlbum = trackDetails.album;
			audio.trackYear = trackDetails.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";

		// Set description
		audio.trackDescription = item.description;
		Audio492419.access$5100(audio);

		// Show the track info dialog
		audio.showingTrackInfo = true;
		Audio492419.access$5500(audio);
		// Every track field is assigned before the dialog is shown.
		audio.showDialog(2);
	}

}
