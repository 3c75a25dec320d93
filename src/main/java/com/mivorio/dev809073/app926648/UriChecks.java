/*
 * Scheme tests compare exactly, so an uppercase scheme or a URI with no scheme fails them.
 */
package com.mivorio.dev809073.app926648;

import android.net.Uri;

/**
 * Tests and readable forms of the URIs the web page screen meets.
 */
final class UriChecks
{
	// "intent:" URIs and the app's own "mivorio:" scheme are launched as intents.
	static boolean isIntentUri(Uri uri)
	{
		return "intent".equals(uri.getScheme()) || "mivorio".equals(uri.getScheme());
	}

	static boolean isFileUri(Uri uri)
	{
		return "file".equals(uri.getScheme());
	}

	static String displayString(Uri uri)
	{
		// Percent escapes are decoded, so %20 shows as a space; the result is for display only.
		return Uri.decode(uri.toString());
	}

	static String fileName(String path)
	{
		// With no slash, lastIndexOf gives -1 and the whole path comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// tel://123 and tel:123 both dial 123.
	static Uri toDialUri(Uri uri)
	{
		return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceFirst("^//", ""));
	}
}
