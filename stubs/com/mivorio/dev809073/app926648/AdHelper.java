package com.mivorio.dev809073.app926648;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the
 * ad container empty.
 */
final class AdHelper
{
	static void addContentAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement)
	{
	}

	static void reset()
	{
	}
}
