/*
 * A metadata listener bound to one item. Success passes the TrackInfo to the owner's
 * showTrackInfo. Failure runs the error task inline and records the url for two error codes.
 */
package com.mivorio.dev809073.app926648;

final class Audio492273TrackInfoListener
	implements MetadataTask.ResultListener
{
	final Audio492273 owner;
	final AudioItem item;

	Audio492273TrackInfoListener(Audio492273 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		new Audio492273ErrorTask(this.owner).run();
		// Only codes -3 and -1 keep the url; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadUrl = url;
	}
}
