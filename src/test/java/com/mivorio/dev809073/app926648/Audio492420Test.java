/*
 * Runs the shared AudioScreenTest checks on Audio492420, giving the base its class, three numbers
 * and titles, and reading the running lookup from infoTask.
 */
package com.mivorio.dev809073.app926648;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio492420 as a user meets it: the jobs of AudioScreenTest on its list (the feed before the stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492420Test extends AudioScreenTest<Audio492420> {
	public Audio492420Test() {
		super(Audio492420.class, 0, 5, 2, "Square song", "Triangle song", "Remote song", "Episode 1", "Episode 2", "Album radio");
	}

	@Override
	TrackInfoTask infoTask() {
		return screen.infoTask;
	}
}
