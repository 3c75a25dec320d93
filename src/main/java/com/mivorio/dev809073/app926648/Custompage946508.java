/*
 * An activity that shows one web page in a WebView, with a toolbar, a refresh menu item and a
 * content ad. onCreate sets up the WebView and picks what to load: an offline asset page named by
 * an intent extra, the saved WebView state, or a configured URL. An inner WebViewClient decides
 * for each link whether another app opens it or the WebView loads it, and an inner WebChromeClient
 * handles storage quota and geolocation prompts. Both clients share the activity's fields:
 * currentUrl is used by refresh and error retry, loading and refreshItem drive the refresh
 * animation, and geoCallback with geoOrigin carry a pending geolocation prompt through the runtime
 * permission request.
 */
package com.mivorio.dev809073.app926648;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage946508 extends MivorioActivity
{
	/**
	 * Both entries are checked one by one in the geolocation prompt and requested together with
	 * request code 1, which onRequestPermissionsResult looks for.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"};
	WebView webView;
	/**
	 * Last main-frame URL whose load started, ignoring about:blank; stays null until the first
	 * page starts loading.
	 */
	private String currentUrl;
	/**
	 * Set in onCreateOptionsMenu, so it is null until the menu exists; every use checks for null
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause; the load-error dialog is shown only while this
	 * holds.
	 */
	private boolean resumed;
	int appLabelId = -1;
	private int pendingFlag = -1;
	/**
	 * When true, most links leave the app through a chooser; when false they load inside the
	 * WebView and sms links are sent as send intents.
	 */
	private boolean openExternally = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still start the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Being false, onCreate leaves WebView geolocation off and every geolocation prompt is
	 * answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt while the runtime permission request is in progress;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Static, so every instance of this activity shares one reachability checker.
	 */
	private static ParentReachability parentReachability = new ParentReachability();
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override protected boolean isParentReachable()
	{
		// The check is made with the key "material".
		return parentReachability.isReachable(this, "material");
	}
	// Individual activities return true or false to indicate whether they want
	// the default toolbar.
	@Override protected boolean isToolbarEnabled() { return true; }
	// Override this method to return true if you want activity to handle
	// custom window color changes.
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means the app label has not been looked up yet.
		if (appLabelId == -1)
		{
			// Looked up only while the field still holds its -1 default.
			appLabelId = AppInfo.getLabelId(this);
		}
		setToolbarTitle(R.string.Custompage946508_activity_title);

		
		// initalize the web view
		CookieSyncManager.createInstance(this);
		// The view comes from the webview_main layout set in setContentView().
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's private data folder, named from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Mixed content and third-party cookies can only be set on API 21 and above.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are switched on only above API 7.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom stays possible by gesture, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {

		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		            // Downloads are handed to any app that can view the URL with its MIME type; if
		            // none exists, the URL is opened through IntentHelper.
		            Intent i = new Intent(Intent.ACTION_VIEW);
		            i.setDataAndType(Uri.parse(url), mimetype);
		        try
		        {
		            startActivity(i);
		        }
		        catch (ActivityNotFoundException e)
		        {
		            IntentHelper.openUrl(Custompage946508.this.webView.getContext(), url);
		        }
		    }
		});

		// If this is a page in the offline experience
		String navigationPage = "";
		Intent intent = getIntent();
		if( intent != null ) {
			navigationPage = intent.getStringExtra( "com.mivorio.dev809073.app926648.NAVIGATION_PAGE" );
		}
		if ( navigationPage != null && !navigationPage.equals( "" ) ) {
			String pageUrl = "file:///android_asset/Custompage946508" + navigationPage;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			// This is the default page, used on first launch when no offline page was asked for.
			webView.loadUrl(getString(R.string.Custompage946508_webview_content));
		}
		
		// Add content ad to the layout
		AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Adds the content ad again once the delayed ad load finishes.
		AdHelper.addContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The back key first steps back through WebView history; the activity handles it only when
		// there is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown( keyCode, event );
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page that started loading before the menu was created.
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
    		if( webView != null ) {
    			// After a load error the view shows about:blank, so reload() would only reload the
    			// blank page; loading currentUrl retries the page that failed.
    			if( currentUrl != null ) {
    				webView.loadUrl( currentUrl );
    			}
    			else {
    				webView.reload();
    			}
    		}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name)
	{
		// webView becomes null after onRenderProcessGone, and if the method is missing or throws,
		// the call is dropped.
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}
	protected final void startRefreshAnimation()
	{
		// Expanding the action view acts as the refresh animation; onPageFinished collapses it.
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 1, with a stored prompt, belongs to the geolocation flow; any other result
		// goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Location is allowed only if every requested permission was granted
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}
		// The answer is not retained, and the stored prompt is cleared so it is not answered
		// twice.
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The state saved here is what onCreate restores when no offline page is asked for.
		if (webView != null)
			webView.saveState(outState);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage946508_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	private final class CustomWebViewClient extends WebViewClient {
		
		/**
		 * Last URL this client loaded or handed to another app; a later about:blank load uses it
		 * to replay that request.
		 */
		String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String urlString ) {
        	
        	// A null or empty URL is blocked and remembered as the last URL.
        	if ((urlString == null) || urlString.equals(""))
        	{
        		lastUrl = urlString;
        		return true;
        	}
        	Uri uri = Uri.parse(urlString);
        	return handleUrl(view, uri);
        }
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request) {
        	Uri uri = request.getUrl();
        	return handleUrl(view, uri);
        }
        
    	/**
    	 * Returns true when the link was handled here, whether launched elsewhere or ignored, and
    	 * false to let the WebView load it. The checks run in order: intent URIs, tel, sms in
    	 * in-app mode, then mailto, geo, market and vnd.youtube, and last the external or in-app
    	 * branch.
    	 */
    	private boolean handleUrl(WebView view, Uri uri)
    	{
        	String scheme = uri.getScheme();
        	String uriString = uri.toString();
        	if (UriChecks.isIntentUri(uri))
        	{
        		// This URI should actually be handled as an intent
        		if (!IntentHelper.launchIntentUri(Custompage946508.this, uri))
        		{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayString(uri)),
								   Toast.LENGTH_SHORT).show();
        		}
        		lastUrl = uri.toString();
        		return true;
        	}
        	if ("tel".equals(scheme))
        	{
        		// tel links open the dialer with the number filled in, not a direct call.
        		startActivityForUri(Intent.ACTION_DIAL, UriIntentBuilder.withFlags(UriChecks.toDialUri(uri), 5432),
        				R.string.dialer_not_available);
        		return true;
        	}
        	// In external mode sms links are not caught here, so they fall through to the chooser
        	// branch below.
        	if (!openExternally)
        	{
	        	if ("sms".equals(scheme) || "smsto".equals(scheme))
	        	{
	        		launchUriIntent(UriIntentBuilder.withFlags(uri, 5432), scheme);
	        		return true;
	        	}
        	}
        	if ("mailto".equals(scheme))
        	{
        		startActivityForUri(Intent.ACTION_VIEW, UriIntentBuilder.withFlags(uri, 5418),
        				R.string.no_email_clients_configured);
        		return true;
        	}
        	if ("geo".equals(scheme))
        	{
        		startActivityForUri(Intent.ACTION_VIEW, UriIntentBuilder.withFlags(uri, 5418),
        				R.string.no_app_found_to_open_map_location);
        		return true;
        	}
        	if ("market".equals(scheme))
        	{
        		startActivityForUri(Intent.ACTION_VIEW, UriIntentBuilder.withFlags(uri, 5432),
        				R.string.no_app_found_to_open_market_link);
        		return true;
        	}
        	if ("vnd.youtube".equals(scheme))
        	{
        		startActivityForUri(Intent.ACTION_VIEW, UriIntentBuilder.withFlags(uri, 5383),
        				R.string.no_app_found_to_open_url);
        		return true;
        	}
        	// External mode: file URIs stay in the WebView, and every other URI is opened as a
        	// chooser URI through IntentHelper.
        	if( openExternally ) {
        		Uri chooserUri = null;
        		String chooserUriString = null;
        		try {
        			// URIs that would open a file are left to the WebView.
        			if (UriChecks.isFileUri(uri))
        			{
        				lastUrl = uriString;
        				return false;
        			}
        			
        			chooserUri = UriIntentBuilder.toChooserUri(uri);
        			chooserUriString = chooserUri.toString();
                	try
                	{
                		IntentHelper.openUrl(view.getContext(), chooserUriString);
                	}
                	catch (android.content.ActivityNotFoundException anfe)
                	{
            			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                	}
        			lastUrl = chooserUriString;
        			return true;
        		}
        		catch( Exception e ) {
        			// The failure message names the file for file URIs, the chooser URI if one was
        			// built, and otherwise the original URI.
        			if (UriChecks.isFileUri(uri))
        			{
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.fileName(UriChecks.displayString(uri))),
            						   Toast.LENGTH_SHORT).show();
        			}
        			else
        			{
        				if (chooserUri != null)
        				{
	            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayString(chooserUri)),
										   Toast.LENGTH_SHORT).show();
	            			lastUrl = chooserUriString;
	            			return true;
        				}
	        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayString(uri)),
							   Toast.LENGTH_SHORT).show();
        			}
        			lastUrl = uriString;
        			return true;
        		}
        	}
        	// We are launching everything in-app.
        	if ("file:///android_asset/webkit/".equals(uriString))
        		return false;
        	// For example, if lastUrl is "tel:123", its scheme is in the list below, so it goes
        	// back through handleUrl and the dialer opens again; if lastUrl is an https page, the
        	// WebView loads it.
        	if ("about:blank".equalsIgnoreCase(uriString))
        	{
        		// The lastUrl we have registered must have either started with "about:blank", or launched
        		// some other activity.  Either way, reissue a load of that request.  If the last request
        		// was of a custom protocol, pass it back to our handler.
        		Uri lastUrlUri = Uri.parse(lastUrl);
        		boolean launchedIntent = false;
        		if (lastUrlUri != null)
        		{
        			String lastUrlScheme = lastUrlUri.getScheme();
        			launchedIntent =
     	           			"mivorio".equals(lastUrlScheme) ||
        	         		"tel".equals(lastUrlScheme) ||
	            	      	"mailto".equals(lastUrlScheme) ||
	            	        "geo".equals(lastUrlScheme) ||
	                	     "market".equals(lastUrlScheme) ||
	                    	 "vnd.youtube".equals(lastUrlScheme) ||
	                    	 "sms".equals(lastUrlScheme) ||
	                    	 "smsto".equals(lastUrlScheme);

        		}
        		if (launchedIntent)
        		{
					handleUrl(view, lastUrlUri);
        		}
        		else
        		{
        			view.loadUrl(lastUrl);
        		}
        		return true;
        	}
        	// Any other URL loads in the WebView and is remembered.
        	lastUrl = uriString;
        	return false;
    	}
        private boolean launchUriIntent(Uri uri, String scheme)
        {
    		// The URI is recorded before launching, so it is remembered even when no app can take
    		// it.
    		lastUrl = uri.toString();
    		try
    		{
        		Intent sendIntent = IntentHelper.createSendIntent(uri, scheme);
        		startActivity( sendIntent );
        		return true;
    		}
    		catch( Exception e )
    		{
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
    		}
    		return false;
        }
    	/**
    	 * Starts an activity for the action and URI; a failure shows errorResource as a toast,
    	 * unless errorResource is 0, in which case nothing is shown.
    	 */
    	private boolean startActivityForUri(String action, Uri uri, int errorResource)
    	{
    		lastUrl = uri.toString();
    		try
    		{
    			Intent intent = new Intent(action, uri);
        		startActivity( intent );
        		return true;
    		}
    		catch( Exception e )
    		{
    			if (errorResource != 0)
    				Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT ).show();
    		}
    		return false;
    	}

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        private void handleLoadError(final WebView view, String failingUrl)
        {
            // Reacts only when the main page itself fails; errors on other resources are ignored.
            // about:blank hides the WebView error page, and since onPageStarted skips about:blank,
            // currentUrl still holds the failed page for Retry.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl( "about:blank" );

                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder( Custompage946508.this );
                builder.setTitle( "No Internet connection" );
                builder.setMessage( "Please check your connection and try again." );
                builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which ) {
                        if( currentUrl != null ) {
                            view.loadUrl( currentUrl );
                        }
                    }
                });

                builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which ) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                }
            }
        }
   

    	/**
    	 * Older callback, used before API 23; the newer overload below passes its failing URL the
    	 * same way.
    	 */
    	@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
       	}

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			Uri failingUrlUri = request.getUrl();
            handleLoadError(view, failingUrlUri.toString());
        }
		@Override
		public boolean onRenderProcessGone(WebView view,
										   RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and dropped; other methods check webView for null
			// before using it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// The return value is true if the crash was handled by the application otherwise false.
			// False means that the application will crash.
			// We destroy the view above (necessary) so need to return true to prevent the application from crashing
			return true;
		}

		@Override
    	public void onLoadResource(WebView view, String url) {
    	}

    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is the error placeholder, so it must not replace the page that Retry and
        	// refresh use.
        	if (!url.equals("about:blank"))
        		currentUrl = url;
    		loading = true;
    		startRefreshAnimation();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
    		loading = false;
    		if (refreshItem != null)
    			MenuItemCompat.collapseActionView(refreshItem);
            // Writes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page means the back key cannot step back into
            // the pages loaded before it.
            if (url.equals("about:blank"))
            {
            	view.clearHistory();
            }
        }
    }
    private final class CustomWebChromeClient extends WebChromeClient
    {

  	  @Override
  	  public void onExceededDatabaseQuota(String url, String databaseIdentifier,
  	          long quota, long estimatedSize, long totalUsedQuota,
  	          WebStorage.QuotaUpdater quotaUpdater) {
  	      // The quota has already been reached; grant twice the estimated size.
  	      final long spaceNeeded = 2 * estimatedSize;
  	      quotaUpdater.updateQuota(spaceNeeded);
  	  }

  	@Override
  	public void onGeolocationPermissionsShowPrompt(final String origin,
  			final android.webkit.GeolocationPermissions.Callback callback) {
  	    if (geolocationEnabled) {
                // When both location permissions are already granted, the origin is allowed at
                // once without being retained.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage946508.this, locationPermissions[0]) ==
                        PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage946508.this, locationPermissions[1]) ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
					// The prompt is stored so the permission result, or the dialog below, can
					// answer it later.
					geoCallback = callback;
					geoOrigin = origin;
					// If the system says a rationale should be shown, the user first sees an
					// explanation dialog; OK requests the permissions, and Cancel or dismissing
					// the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage946508.this, locationPermissions[0]) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage946508.this, locationPermissions[1]))
					{
						String permissionRequestMessage = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage946508.this, locationPermissions, 1/* Code */);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage946508.this);
						builder.setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
					}
					else
					{
						// With no rationale needed, the permissions are requested right away and
						// the answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage946508.this, locationPermissions, 1/* Code */);
					}
                }
  	    }
  	    else {
  			// With geolocation off, every origin is denied and not retained.
  			callback.invoke(origin, false, false);
  	    }
  	}

    	}

}
