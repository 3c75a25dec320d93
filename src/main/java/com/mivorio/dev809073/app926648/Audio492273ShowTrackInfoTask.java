/*
 * A Runnable that swaps the progress dialog for the track-info dialog of one item. It fills only
 * the title and description and clears artist, album, year and the shoutcast field.
 */
package com.mivorio.dev809073.app926648;

final class Audio492273ShowTrackInfoTask
	implements Runnable
{
	final Audio492273 owner;
	final AudioItem item;

	Audio492273ShowTrackInfoTask(Audio492273 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio492273.GETTING_TRACK_INFO_DIALOG);
		this.owner.resetTrackInfo();
		// The dialog is prepared before the fields are set, and updateTrackInfo is called once all
		// of them are assigned.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio492273.TRACK_INFO_DIALOG);
	}
}
