package com.mivorio.dev809073.app926648;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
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
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
