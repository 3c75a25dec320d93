/*
 * Parses one status-page reply into listener counts, bitrate and title, with one shared EMPTY
 * instance serving as the no-data value.
 */
package com.mivorio.dev809073.app926648;

/**
 * One answer of a SHOUTcast v1 status page (/7.html), whose body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	/**
	 * online holds the second field of the reply, the stream status.
	 */
	public int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String streamTitle = "";

	/** The one "no data" answer; callers compare with it by reference. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** Reads a status page; null if its text is not the seven fields. */
	static TrackInfo parse(String page) {
		// Tags are stripped first, and the split limit of 7 keeps commas inside the title, so
		// "5,1,9,100,7,128,Song, Live" yields the title "Song, Live".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7)
			return null;
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0]);
			info.online = Integer.parseInt(values[1]);
			info.peakListeners = Integer.parseInt(values[2]);
			info.maxListeners = Integer.parseInt(values[3]);
			info.uniqueListeners = Integer.parseInt(values[4]);
			info.bitrate = Integer.parseInt(values[5]);
		} catch (NumberFormatException e) {
			// Any non-number in the first six fields, including one with surrounding spaces,
			// rejects the whole page.
			return null;
		}
		info.streamTitle = values[6];
		return info;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
