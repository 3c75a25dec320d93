/*
 * A callback for looked-up track details of one item. It closes the progress dialog and fills the
 * owner's track-info fields from the details, or blanks artist, album and year when none arrive.
 * It then shows the track-info dialog either way.
 */
package com.mivorio.dev809073.app926648;

final class Audio492261TrackDetailsListener
	implements PlaylistLoadCallback
{
	final Audio492261 owner;
	final AudioItem item;

	Audio492261TrackDetailsListener(Audio492261 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		// The progress dialog is closed before the track-info dialog is shown with the new
		// fields.
		this.owner.removeDialog(Audio492261.GETTING_TRACK_INFO_DIALOG);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackDetails != null)
		{
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		}
		else
		{
			// A null result runs the error task inline, which shows the failure toast. The
			// track-info dialog still opens afterwards with the title and description.
			new Audio492261ErrorTask(this.owner).run();
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		// Unlike the show-info task, the dialog is prepared only after every field has been set.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio492261.TRACK_INFO_DIALOG);
	}
}
