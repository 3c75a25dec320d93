package com.mivorio.dev809073.app926648;

final class Audio492420$16
    implements com.mivorio.dev809073.app926648.MetadataTask.ResultListener {
	final AudioItem item;
	final Audio492420 owner;

	Audio492420$16(final Audio492420 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
   

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		Audio492420.access$3300(owner, item, trackInfo);
		
	}
	   
	@Override
	public final void onResult(final String html, final int result) {
		
		switch (result) {
			
		// Only results -3 and -1 keep the html. Any other code leaves lastHtml unchanged.
		case -3:
		case -1:
		    
			// Remember the returned html
			owner.lastHtml = html;

			break;
			
		}
		
	}
		   
}
