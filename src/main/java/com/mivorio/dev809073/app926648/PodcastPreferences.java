/*
 * Every context gets PlayerType.STREAM, and the context is never read.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;

final class PodcastPreferences
{
	/**
	 * STREAM is the only player there is.
	 */
	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
