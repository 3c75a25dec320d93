package com.mivorio.dev809073.app926648;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio492261ErrorTask
	implements Runnable
{
	final Audio492261 owner;

	Audio492261ErrorTask(Audio492261 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio492261.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
