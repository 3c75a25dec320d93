/*
 * Dismisses the progress dialog and shows a long toast saying track info could not be fetched;
 * callers run it directly.
 */
package com.mivorio.dev809073.app926648;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio492419 audio;
	
	UnableToGetInfoRunnable(Audio492419 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Remove progress dialog
		audio.removeDialog(3);

		// Toast "unable to get info"
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
