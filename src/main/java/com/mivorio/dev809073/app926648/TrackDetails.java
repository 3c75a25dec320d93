/*
 * Plain holder that TrackInfoTask.readDetails fills and PlaylistLoadCallback receives.
 */
package com.mivorio.dev809073.app926648;

/** Tags of one track, as a details lookup reads them; a missing tag is null. */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}
