package com.mivorio.dev809073.app926648;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio492273ErrorTask
	implements Runnable
{
	final Audio492273 owner;

	Audio492273ErrorTask(Audio492273 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio492273.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
