/*
 * Static helpers that start activities for web links, intent URIs, e-mail and app store pages,
 * falling back to a browser or a toast when no app answers. The store checks read the static
 * context that MivorioActivity.onCreate sets, so they fail before any screen exists.
 */
package com.mivorio.dev809073.app926648;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents for links, e-mail and store pages.
 */
final class IntentHelper
{
	// The application context, set by the first screen created.
	static Context context;

	static void openUrl(Context context, String url)
	{
		// Throws ActivityNotFoundException when nothing can view the URL; openStoreLink relies on
		// that to fall back.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// Starts the intent an "intent:" URI describes; other URIs are viewed.
	static boolean launchIntentUri(Activity activity, Uri uri)
	{
		try
		{
			activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static Intent createSendIntent(Uri uri, String scheme)
	{
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	static void sendEmail(Context context, String address, String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		// The mailto data limits the choice to mail apps; the extras fill in recipient, subject
		// and body for apps that read them.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
		}
	}

	// True when this copy of the app was installed from the Amazon store.
	static boolean isAmazonStore()
	{
		return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	static boolean isPlayStoreAvailable()
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// The app id of a "details?id=..." sublink, or "" when it has none.
	static String extractAmazonId(String sublink)
	{
		// Text after the first '?' is parsed as a query: "details?id=a.b&hl=en" gives "a.b"; with
		// no '?' the whole sublink is parsed, so "id=a.b" also gives "a.b".
		String id = Uri.parse("store:///?" + sublink.substring(sublink.indexOf('?') + 1)).getQueryParameter("id");
		return id == null ? "" : id;
	}

	// The store's web link for an app or developer sublink, which the store app also opens; null for others.
	static String getPlayStoreLink(Context context, String sublink)
	{
		// For example "details?id=a.b" gets the store's web apps path as prefix; any other
		// sublink, such as "search?q=x", gives null.
		if (sublink.startsWith("details?") || sublink.startsWith("developer?") || sublink.startsWith("dev?"))
			return "https://play.google.com/store/apps/" + sublink;
		return null;
	}

	static void openStoreLink(Context context, String appLink, String browserLink)
	{
		try
		{
			// The app link is tried first, the browser link only when no app handles it, and the
			// toast only when neither opens.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				openUrl(context, browserLink);
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
