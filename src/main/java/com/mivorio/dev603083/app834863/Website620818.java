/*
 * Hosts a single WebView that shows a configured page or a bundled asset page, and sends links the
 * WebView should not open itself to other apps through intents. The WebViewClient tracks the main
 * page URL in currentUrl and the last handled link in lastUrl. When the main page fails, it swaps
 * in about:blank and offers a retry, and the refresh menu item reloads currentUrl. The
 * WebChromeClient answers geolocation prompts, parking the callback until
 * onRequestPermissionsResult resolves it. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and a resumed flag keeps dialogs from showing while the activity is in the
 * background.
 */
package com.mivorio.dev603083.app834863;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Website620818 extends MivorioActivity{

	WebView webView;
	MenuItem refreshItem;
	/**
	 * True from onPageStarted until onPageFinished; read when the menu is created so that a load
	 * already under way is reflected on the refresh item.
	 */
	private boolean loading = false;
	/**
	 * Set in onResume and cleared in onPause; handleLoadError shows its dialog only while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * URL of the last page that started loading, never about:blank; used for retry and refresh,
	 * and to tell main page errors apart from other errors.
	 */
	private String currentUrl;
	/**
	 * -1 means the id has not been fetched yet; onCreate fills it from AppLabels.
	 */
	int appLabelId = -1;

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	  return getResources().getStringArray(R.array.activity_000_classes);
	}

    private static ParentChecker parentHelper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website620818_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
	  return false;
	}
	/**
	 * Fixed feature switches. When externalOpenEnabled is false, web links stay in the WebView and
	 * sms links go through IntentHelper. geolocationEnabled gates both the WebView setting and the
	 * prompt handling, and zoomEnabled drives every zoom and viewport setting in onCreate.
	 */
	private boolean externalOpenEnabled = false;

	private int pendingRequestCode = -1;

	private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Set together when a geolocation prompt needs a runtime permission request, so the dialog
     * listeners or onRequestPermissionsResult can answer the same WebView callback later.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    /**
     * Does nothing until onCreateOptionsMenu has found the refresh item, which is why
     * onCreateOptionsMenu calls it again when a load is already in progress.
     */
    protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, a 5 MB estimate yields a 10 MB quota,
			// leaving headroom before the next quota request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is refused at once. Otherwise both fine and
			// coarse permissions must already be held to grant without asking; the final false
			// argument means the decision is not retained.
			if (geolocationEnabled) {
				int permissionCheckFine = ContextCompat.checkSelfPermission(Website620818.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int permissionCheckCoarse = ContextCompat.checkSelfPermission(Website620818.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				if ((permissionCheckFine == PackageManager.PERMISSION_GRANTED) &&
					(permissionCheckCoarse == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// A rationale dialog comes first when the system reports an earlier refusal.
					// OK issues the request with code 1, while Cancel or dismissing the dialog
					// denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website620818.this,
						Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website620818.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website620818.this, locationPermissions,1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Only called when OK or Cancel is pressed, not in the case of dismissal
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website620818.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create().show();
					} else {
						// Request code 1 is the value onRequestPermissionsResult matches.
						ActivityCompat.requestPermissions(Website620818.this, locationPermissions,1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class CustomWebViewClient extends WebViewClient {

		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
			// Render process went away, so the WebView can no longer be used
			if (Website620818.this.webView != null) {
				Website620818.this.webView.destroy();
				Website620818.this.webView = null;
			}
			// Returning true tells the system the crash was handled, so the process is not killed.
			// The activity then continues with webView set to null, and the null checks in
			// refresh, state saving and invokeWebViewMethod rely on that.
			return true;
		}

		public void onLoadResource(WebView view, String url) {

		}

		private void handleLoadError(final WebView webView, String url) {
			// Only a failure of the page recorded in currentUrl is handled; failures of images,
			// scripts or other subresources are ignored. Because onPageStarted skips about:blank,
			// currentUrl still holds the failed URL for Retry after the blank page replaces the
			// error page.
			if ((currentUrl != null) && currentUrl.equals(url)) {
				webView.loadUrl("about:blank");
				// A dialog needs a foreground window, so nothing is shown while the activity is
				// paused or finishing; the page then stays blank until it is refreshed.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website620818.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so the blank error placeholder never overwrites the URL that
			// Retry and refresh reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies from this load to storage, using the CookieSyncManager instance
			// created in onCreate.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears the back stack once the blank placeholder is showing, so Back leaves the
				// activity instead of stepping into the failed page or the blank page.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			handleLoadError(webView, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			// Both error callbacks pass the failing URL to handleLoadError as a string, so the
			// comparison with currentUrl works the same on every API level.
			handleLoadError(webView, request.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty target is swallowed: returning true stops the WebView from loading
			// it.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Both overloads share handleUrlOverride. A true result means the app took the link;
			// false means the WebView loads it.
			return handleUrlOverride(view, uri);
		}

		/**
		 * Records the URI in lastUrl, then launches an activity for the given action. On any
		 * launch failure it shows the given message, unless errorResourceId is 0, and returns
		 * false; callers ignore this and still report the link as handled.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}catch(Exception e){
				if (errorResourceId != 0) {
					Toast.makeText(Website620818.this.getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like startActivityForUri, but builds the intent through IntentHelper from the URI
		 * and its scheme and always shows the no-app message on failure.
		 */
		private boolean openUriWithIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}catch(Exception e){
				Toast.makeText(Website620818.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in order: app URIs first; then tel; then sms and smsto, only while external
		 * opening is off; then mailto, geo, market and vnd.youtube, each opened in another app and
		 * reported as handled. Remaining links go to other apps when externalOpenEnabled is set
		 * and otherwise load in the WebView. Every branch records the link in lastUrl so a later
		 * about:blank navigation can be replayed.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlHelper.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Website620818.this, uri)) {
					Toast.makeText(Website620818.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Uri fixedUri = UriConverter.convert(UrlHelper.getPhoneUri(uri), 5432);
				startActivityForUri(Intent.ACTION_DIAL, fixedUri, R.string.dialer_not_available);
				return true;
			}
			else if (!externalOpenEnabled && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				Uri fixedUri = UriConverter.convert(uri, 5432);
				openUriWithIntent(fixedUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri fixedUri = UriConverter.convert(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, fixedUri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				Uri fixedUri = UriConverter.convert(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				Uri fixedUri = UriConverter.convert(uri, 5432);
				startActivityForUri(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri fixedUri = UriConverter.convert(uri, 5383);
				startActivityForUri(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalOpenEnabled) {
				// Open the link in an external app
				Uri fixedUri = null;
				String fixedUrl = null;
				try {
					// Even in external mode, links the WebView can show still load inside it; only
					// the rest are normalized and handed to another app.
					if (UrlHelper.isWebViewUrl(uri)) {
						lastUrl = url;
						return false;
					}
					fixedUri = UriConverter.toExternalUri(uri);
					fixedUrl = fixedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fixedUrl);
					} catch (ActivityNotFoundException e1) {
						Toast.makeText(Website620818.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fixedUrl;
					return true;
				}
				catch (Exception e2) {
					// The toast names the original link if it was loadable, the normalized link if
					// normalization finished, and the original link otherwise; lastUrl follows the
					// same choice.
					if (UrlHelper.isWebViewUrl(uri)) {
						Toast.makeText(Website620818.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (fixedUri != null) {
						Toast.makeText(Website620818.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fixedUrl;
					}
					else {
						Toast.makeText(Website620818.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
				return true;
			}
			else {
				// This asset URL is always left to the WebView.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// A navigation to about:blank is treated as a return from the last handled link.
				// After a tel link, for example, lastUrl holds the dial URI, so it is dispatched
				// again through handleUrlOverride; for an ordinary web link the WebView reloads
				// lastUrl. In both cases the blank page itself is not loaded by this path.
				if ("about:blank".equalsIgnoreCase(url)) {
					uri = Uri.parse(lastUrl);
					boolean isSpecial = false;
					if (uri != null) {
						String lastScheme = uri.getScheme();
						isSpecial = "mivorio".equals(lastScheme) ||
											"tel".equals(lastScheme) ||
											"mailto".equals(lastScheme) ||
											"geo".equals(lastScheme) ||
											"market".equals(lastScheme) ||
											"vnd.youtube".equals(lastScheme) ||
											"sms".equals(lastScheme) ||
											"smsto".equals(lastScheme);
					}
					if (isSpecial) {
						handleUrlOverride(view, uri);
					}
					else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				lastUrl = url;
				return false;
			}
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		  }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		// The -1 check keeps the AppLabels lookup from repeating within an instance.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabel(this);
		}
		setToolbarTitle(R.string.Website620818_activity_title);
		// Must run before any CookieSyncManager.getInstance call, which onPageFinished, onPause
		// and onResume all make.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are set only on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to an app that can view the URL with the server's MIME type; if there is
		// none, IntentHelper.openUrl opens the bare URL instead.
		webView.setDownloadListener(new DownloadListener(){
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
		    }
		});

		String pageName = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
		}
		// Content comes from, in priority order, a navigation page extra, then saved WebView
		// state, then the configured start page. The extra is appended to the asset prefix with no
		// separator added, so an extra of "/a.html" yields the prefix followed by "/a.html".
		if ((pageName != null) && (!pageName.equals(""))) {
			pageName = "file:///android_asset/Website620818" + pageName;
			webView.loadUrl(pageName);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Website620818_webview_content));
		}
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		// Loads the ad into the contentAdLayout container; onDelayedAdLoad repeats the same call.
		AdManager.showBanner(this, layout, AdPlacement.DEFAULT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Skipped once the render process has gone and webView has been set to null.
		if (webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the geolocation request. Other codes, or a result that arrives with no pending
		// prompt, go to the superclass.
		if (requestCode == 1) {
			if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
				boolean granted = true;
				// Permission counts as granted only when every returned result is granted; an
				// empty array, as happens when a request is interrupted, counts as denied.
				if (grantResults.length > 0) {
					for (int r: grantResults) {
						if (r != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}
				else {
					granted = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				// Cleared so that a later result cannot answer the same prompt twice.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first and leaves the activity only when there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept for updateRefreshItem and onPageFinished; it is null if the menu has no refresh
		// item.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
    	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			// currentUrl is preferred over reload because after an error the WebView shows
			// about:blank, and reload would only reload that.
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			}
			else {
				webView.reload();
			}
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie syncing while the activity is hidden; onResume reverses
		// each step and sets resumed again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout, AdPlacement.DEFAULT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. It does nothing when
	 * webView is null or the method does not exist, and it ignores failures of the call.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				try {
					m.invoke(webView);
				}
				catch (IllegalAccessException e) {

				}
				catch (InvocationTargetException e) {

				}
			}
			catch (NoSuchMethodException e) {

			}
		}
	}
}
