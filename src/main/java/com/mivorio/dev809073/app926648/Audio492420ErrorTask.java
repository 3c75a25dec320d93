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

		// Dialog 3 is removed and only a toast is shown. Dialog 2 is not opened.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
