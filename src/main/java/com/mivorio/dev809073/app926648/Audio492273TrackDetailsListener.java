/*
 * A callback that receives looked-up track details for one item. It fills the owner's track fields
 * from the details, or clears artist, album and year when the result is null. It then opens the
 * track-info dialog in both cases.
 */
package com.mivorio.dev809073.app926648;

final class Audio492273TrackDetailsListener
	implements PlaylistLoadCallback
{
	final Audio492273 owner;
	final AudioItem item;

	Audio492273TrackDetailsListener(Audio492273 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		// The progress dialog is closed before the track-info dialog is shown with these
		// fields.
		this.owner.removeDialog(Audio492273.GETTING_TRACK_INFO_DIALOG);
		this.owner.resetTrackInfo();
		this.owner.trackTitle = this.item.title;
		if (trackDetails != null)
		{
			this.owner.trackArtist = trackDetails.artist;
			this.owner.trackAlbum = trackDetails.album;
			this.owner.trackYear = trackDetails.year;
		}
		else
		{
			// On a null result the error task runs inline to show the failure toast, yet the
			// dialog still opens with the title and description.
			new Audio492273ErrorTask(this.owner).run();
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		// Preparing the dialog comes only after every field is assigned.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio492273.TRACK_INFO_DIALOG);
	}
}
