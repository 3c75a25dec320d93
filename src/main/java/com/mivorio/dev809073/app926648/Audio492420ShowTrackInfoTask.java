/*
 * Opens the owner's track-info dialog for an item without any metadata lookup. It closes the
 * progress dialog, resets and prepares the dialog state, fills the owner's trackInfo fields,
 * refreshes them and then shows the dialog.
 */
package com.mivorio.dev809073.app926648;

final class Audio492420ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio492420 owner;

	Audio492420ShowTrackInfoTask(final Audio492420 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(Audio492420.DIALOG_GETTING_TRACK_INFO);

		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		
		// Without a lookup, only title and description come from the item. Every other field is
		// blanked before the track-info dialog opens.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		
		// Set before showDialog, so the flag is already true when the dialog appears.
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio492420.DIALOG_TRACK_INFO);
		
	}

}
