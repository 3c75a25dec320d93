/*
 * Passes a MetadataTask result for one item back to the owning screen. A result goes to
 * showTrackInfo. A failure runs the error task and may record the failed url in lastBadUrl.
 */
package com.mivorio.dev809073.app926648;

final class Audio492420TrackInfoListener
    implements com.mivorio.dev809073.app926648.MetadataTask.ResultListener {
	final AudioItem item;
	final Audio492420 owner;

	Audio492420TrackInfoListener(final Audio492420 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
   

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		owner.showTrackInfo(item, trackInfo);
		
	}
	   
	@Override
	public final void onError(final String url, final int result) {
		// Runs synchronously on the calling thread, before lastBadUrl is touched.
		new Audio492420ErrorTask(owner).run();
		
		switch (result) {
			
		// Only results -3 and -1 keep the url. Any other code leaves lastBadUrl unchanged.
		case -3:
		case -1:
		    
			// Remember the url whose status page failed
			owner.lastBadUrl = url;

			break;
			
		}
		
	}
		   
}
