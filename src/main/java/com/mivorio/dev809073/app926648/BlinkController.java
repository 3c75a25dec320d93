/*
 * Repeats a callback on the main thread every 500 ms until stop removes the pending post.
 */
package com.mivorio.dev809073.app926648;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
final class BlinkController implements Runnable
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	void start()
	{
		// Clearing first keeps a second start from doubling the tick rate.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 500);
	}

	void stop()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		tick.run();
		handler.postDelayed(this, 500);
	}
}
