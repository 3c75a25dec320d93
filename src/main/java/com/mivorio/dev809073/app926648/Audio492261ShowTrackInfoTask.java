/*
 * A Runnable that replaces the progress dialog with the track-info dialog for one item. It shows
 * only the item's title and description and blanks artist, album, year and the shoutcast field.
 */
package com.mivorio.dev809073.app926648;

final class Audio492261ShowTrackInfoTask
	implements Runnable
{
	final Audio492261 owner;
	final AudioItem item;

	Audio492261ShowTrackInfoTask(Audio492261 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio492261.GETTING_TRACK_INFO_DIALOG);
		this.owner.resetTrackInfo();
		// Here the dialog is prepared before the fields are assigned, and updateTrackInfo runs
		// after all of them are set.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio492261.TRACK_INFO_DIALOG);
	}
}
