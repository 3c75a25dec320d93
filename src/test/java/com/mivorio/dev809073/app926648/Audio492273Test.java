/*
 * Runs the shared checks on Audio492273, reading its running lookup from pendingTask, and adds one
 * test of the refresh menu item.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio492273, the podcast screen (the feed first), through its own playlist manager and track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492273Test extends AudioScreenTest<Audio492273> {
	public Audio492273Test() {
		super(Audio492273.class, 2, 5, 4, "Episode 1", "Episode 2", "Intro", "Outro", "Bonus episode", "Podcast live");
	}

	@Override
	TrackInfoTask infoTask() {
		return screen.pendingTask;
	}

	@Test
	public void refreshExpandsTheFeedThroughItsPlaylistManager() throws Exception {
		assertEquals("Podcasts", screen.getTitle().toString());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// peek leaves the request queued, so runServices can still run it after its action is
		// checked.
		assertEquals(Audio492273_PlaylistManager.ACTION_EXPAND_PLAYLIST, shadowOf(app).peekNextStartedService().getAction());
		runServices();
		// Reaching SAVED shows that the expand request ran all the way through to saving the
		// playlist.
		assertEquals(PlaylistStatus.SAVED, Audio492273_PlaylistManager.getStatus(screen));
	}
}
