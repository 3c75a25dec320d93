package com.mivorio.dev809073.app926648;

/**
 * Shows the track info dialog with only the title and description. Artist, album, year and
 * shoutcast are always empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio492419 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio492419 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove progress dialog
		audio.removeDialog(3);

		audio.resetTrackInfo();

		audio.prepareTrackInfoDialog();

		// Set up track info dialog

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";

		// Set description
		audio.trackDescription = item.description;
		audio.updateTrackInfo();

		// Show the track info dialog

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
