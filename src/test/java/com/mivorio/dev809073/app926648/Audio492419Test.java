/*
 * Runs the shared AudioScreenTest checks on Audio492419, giving the base its class, three numbers
 * and titles, and reading the running lookup from infoTask.
 */
package com.mivorio.dev809073.app926648;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio492419, the radio screen (streams first): the jobs of AudioScreenTest on its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492419Test extends AudioScreenTest<Audio492419> {
	public Audio492419Test() {
		super(Audio492419.class, 2, 0, 4, "Station one", "Station two", "Station jingle", "Hour chime", "Recorded show",
				"Episode 1", "Episode 2");
	}

	@Override
	TrackInfoTask infoTask() {
		return screen.infoTask;
	}
}
