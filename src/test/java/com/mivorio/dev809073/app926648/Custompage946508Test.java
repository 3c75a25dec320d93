/*
 * Tests the web page screen: it loads its page from the app's assets, hands phone, mail and web
 * links to other apps instead of loading them, finishes on back once its renderer is gone, and
 * reloads the page it last started when refreshed. The fields are rebuilt for each test, since
 * JUnit creates a new instance per test method.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage946508Test
{
	private Custompage946508 screen = Robolectric.setupActivity(Custompage946508.class);
	private WebView webView = (WebView) screen.findViewById(R.id.webView1);
	private ShadowWebView shadowWebView = shadowOf(webView);

	private Intent follow(String url)
	{
		// true means the screen took the link over; the intent it started is returned for
		// checking.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url));
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void showsThePageOfItsString()
	{
		assertEquals("file:///android_asset/Custompage946508/index.html", shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void routesLinksToOtherApps()
	{
		// A phone link opens the dialer with the number unchanged.
		Intent dial = follow("tel:+15550100");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
		assertEquals("mailto:contact@example.com", follow("mailto:contact@example.com").getDataString());
		Intent web = follow("http://localhost:18080/");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://localhost:18080/", web.getDataString());
	}

	@Test
	public void afterTheRendererIsGoneBackLeavesAndStateIsSaved()
	{
		ActivityController<Custompage946508> controller = Robolectric.buildActivity(Custompage946508.class).setup();
		WebView view = (WebView) controller.get().findViewById(R.id.webView1);
		// The renderer is reported gone; back must then leave the screen instead of going back in
		// the page.
		shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		Bundle state = new Bundle();
		// Saving state after the renderer is gone still stores the view hierarchy.
		controller.pause().saveInstanceState(state);
		assertTrue(state.containsKey("android:viewHierarchyState"));
	}

	@Test
	public void refreshReloadsTheCurrentPage()
	{
		// The screen records the started page, so refresh reloads it even though the view has
		// since loaded a blank page.
		shadowWebView.getWebViewClient().onPageStarted(webView, "http://localhost:18080/page.html", null);
		webView.loadUrl("about:blank");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("http://localhost:18080/page.html", shadowWebView.getLastLoadedUrl());
	}
}
