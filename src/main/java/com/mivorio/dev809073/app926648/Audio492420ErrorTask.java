/*
 * Ends a failed track-info lookup on the owning screen by dismissing its progress dialog and
 * showing a long toast, without opening the info dialog.
 */
package com.mivorio.dev809073.app926648;

import android.widget.Toast;

final class Audio492420ErrorTask implements Runnable {

	final Audio492420 owner;

	Audio492420ErrorTask(final Audio492420 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {

		// The progress dialog is removed and only a toast is shown. The track-info dialog is not
		// opened.
		owner.removeDialog(Audio492420.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
