/*
 * Starts Activity000 under Robolectric, taps its list entries by the class each one opens, and
 * checks the intent each tap starts. The checked intents are the web page screen, a mail draft
 * filled from string resources, and the store entry's link with and without the store package
 * installed.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test
{
	private Activity000 root = Robolectric.setupActivity(Activity000.class);

	private Intent tap(Class<?> entry)
	{
		// The list must be the first child of the content view; a layout that wraps it in another
		// view breaks tap.
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		// The position is the entry's index in ENTRIES, and a class that is not listed there gives
		// -1.
		int position = java.util.Arrays.asList(Activity000.ENTRIES).indexOf(entry);
		list.performItemClick(null, position, position);
		// Robolectric records started activities instead of launching them, and this takes the
		// oldest one not read yet.
		return shadowOf(root).getNextStartedActivity();
	}

	@Test
	public void webPageEntryOpensTheWebPageScreen()
	{
		assertEquals(Custompage946508.class.getName(), tap(Custompage946508.class).getComponent().getClassName());
	}

	@Test
	public void emailEntryComposesTheMessageFromTheStrings()
	{
		Intent intent = tap(Email31858.class);
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:contact@example.com", intent.getDataString());
		assertArrayEquals(new String[] {"contact@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello from the app", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I would like to tell you about the app.", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeEntryOpensTheMarketLinkWithoutThePlayStore()
	{
		assertEquals("market://details?id=com.mivorio.dev809073.app926648", tap(Market331075.class).getDataString());
	}

	@Test
	public void storeEntryOpensThePlayLinkWhenThePlayStoreIsInstalled()
	{
		// Installing a package named com.android.vending in the shadow package manager switches
		// the entry from the market scheme to the https link.
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(root.getPackageManager()).installPackage(store);
		assertEquals("https://play.google.com/store/apps/details?id=com.mivorio.dev809073.app926648",
				tap(Market331075.class).getDataString());
	}
}
