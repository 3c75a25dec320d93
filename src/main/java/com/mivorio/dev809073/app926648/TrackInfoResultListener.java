package com.mivorio.dev809073.app926648;

/**
 * Holds the screen and item for one request. Results go to Audio492419 along with the item.
 */
final class TrackInfoResultListener implements MetadataTask.ResultListener {
	final Audio492419 audio;
	final AudioItem item;
	
	TrackInfoResultListener(Audio492419 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int reason) {
		new UnableToGetInfoRunnable(audio).run();
		// Keep the URL only for these two failure reasons
		switch (reason) {
		// Any other reason leaves lastBadUrl unchanged.
		case -3: // fall through
		case -1:
			audio.lastBadUrl = url;
			break;
		}
	}
}
