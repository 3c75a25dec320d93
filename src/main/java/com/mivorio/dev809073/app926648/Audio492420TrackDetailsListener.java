/*
 * Receives the result of a track-details lookup for one item and shows it in the owner's
 * track-info dialog. Title and description always come from the item, while artist, album and year
 * come from the details when present. On null details the error task first dismisses the progress
 * dialog and shows its toast. The dialog still opens afterwards, with those three fields blank.
 */
package com.mivorio.dev809073.app926648;

final class Audio492420TrackDetailsListener implements PlaylistLoadCallback {

	final AudioItem item;
	final Audio492420 owner;
	
	Audio492420TrackDetailsListener(final Audio492420 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails trackDetails) {

		owner.removeDialog(Audio492420.DIALOG_GETTING_TRACK_INFO);
		
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// Missing details blank artist, album and year so values from a previous track are not
		// shown.
		if (trackDetails != null) {
			
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;

		}
		else {
			
			// Runs synchronously, so its toast shows before the track-info dialog below.
			new Audio492420ErrorTask(owner).run();
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		
		// Shown only after every trackInfo field and showingTrackInfo are set.
		owner.showDialog(Audio492420.DIALOG_TRACK_INFO);
		
	}

}
