/*
 * A metadata listener for one item. Success hands the TrackInfo to the owner's showTrackInfo.
 * Failure runs the error task inline and may record the failing url.
 */
package com.mivorio.dev809073.app926648;

final class Audio492261TrackInfoListener
	implements MetadataTask.ResultListener
{
	final Audio492261 owner;
	final AudioItem item;

	Audio492261TrackInfoListener(Audio492261 owner, AudioItem item)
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
		new Audio492261ErrorTask(this.owner).run();
		// Only codes -3 and -1 keep the url; other errors are dropped.
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadUrl = url;
	}
}
