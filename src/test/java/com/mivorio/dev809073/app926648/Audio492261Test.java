/*
 * Runs the shared AudioScreenTest checks on Audio492261, giving the base its class, three numbers
 * and titles, and reading the running lookup from pendingTask.
 */
package com.mivorio.dev809073.app926648;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio492261 as a user meets it: the jobs of AudioScreenTest on its list (assets, a stream, a file, the feed).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492261Test extends AudioScreenTest<Audio492261> {
	public Audio492261Test() {
		super(Audio492261.class, 0, 2, 3, "Tone in A", "Tone in C", "Live radio", "Track one", "Episode 1", "Episode 2");
	}

	@Override
	TrackInfoTask infoTask() {
		return screen.pendingTask;
	}
}
