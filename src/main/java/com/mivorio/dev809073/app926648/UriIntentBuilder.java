/*
 * Both methods hand back the URI they are given, and withFlags never reads its flags.
 */
package com.mivorio.dev809073.app926648;

import android.net.Uri;

/**
 * The URIs handed to other apps. The web page screen's links go out as they are.
 */
final class UriIntentBuilder
{
	static Uri withFlags(Uri uri, int flags)
	{
		return uri;
	}

	static Uri toChooserUri(Uri uri)
	{
		return uri;
	}
}
