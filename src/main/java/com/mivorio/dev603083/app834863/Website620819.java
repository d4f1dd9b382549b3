/*
 * Shows one web page in a WebView inside an activity with a toolbar and an ad slot, and decides
 * for each link whether the view loads it or another app opens it. onCreate sets up the WebView.
 * It attaches PageViewClient for page events and URL routing and ChromeClient for storage quota
 * and location prompts. It then picks the start page from an intent extra, from saved state or
 * from a string resource. PageViewClient records the last non-blank URL, which the error dialog's
 * Retry button and the refresh menu item both reload. A location request waits in geoCallback and
 * geoOrigin until the permission result or the rationale dialog answers it.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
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

public class Website620819 extends MivorioActivity {

	/**
	 * Most recent URL whose load started, never about:blank, so it still names the failed page
	 * after an error swaps in the blank page.
	 */
	private String lastUrl;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not fetched yet; onCreate fills it once from AppLabels.
	 */
	int appLabelId = -1;
	private int menuState = -1;
	/**
	 * True between onResume and onPause; the connection error dialog appears only while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * When true, handleUrl sends every URL the WebView should not load to an external app, and sms
	 * links take that path instead of the sms branch.
	 */
	private boolean externalIntentMode = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load still gets
	 * its refresh item updated.
	 */
	private boolean loadingPage = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and ChromeClient; while false,
	 * every location request from a page is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView location callback, kept across the asynchronous permission request; request
	 * code 1 links the reply back to it.
	 */
	private Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both permissions are requested together, and both must be granted for the page to get
	 * location.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * currentUrl holds the last URL that handleUrl or the launch helpers dealt with; navigating to
	 * about:blank replays it.
	 */
	final class PageViewClient extends WebViewClient {
		String currentUrl = "";

        /**
         * Destroys the WebView and drops the reference after its renderer dies; returning true
         * reports the crash as handled. Later code then sees webView as null, which the pause,
         * resume and refresh paths check for.
         */
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Reacts only when the failing URL equals lastUrl, so failures of other URLs, such as
         * resources a page pulls in, are ignored.
         */
        private void handleLoadError(WebView view, String url) {
			if (lastUrl != null && lastUrl.equals(url)) {
				// Swaps in a blank page first; onPageFinished then clears the history for it.
				view.loadUrl("about:blank");

				// A dialog needs a visible, live window, so none is shown while the activity is
				// paused or finishing.
				if (!resumed || isFinishing()) {
					return;
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(Website620819.this);
				alert.setTitle("No Internet connection");
				alert.setMessage("Please check your connection and try again.");
				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reads lastUrl when Retry is pressed; since about:blank never overwrites
						// it, it still names the failed page.
						if (lastUrl != null) {
							view.loadUrl(lastUrl);
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Excluding about:blank keeps the error page from replacing the URL to retry.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}

			loadingPage = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies after every finished page.
			CookieSyncManager.getInstance().sync();

			// Clears the history once the blank error page has loaded, so Back does not step
			// through failed loads.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

        /**
         * Newer platforms call this overload with a request object; both overloads pass the
         * failing URL to handleLoadError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            handleLoadError(view, request.getUrl().toString());
        }

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

        @SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true, and it is still recorded as
			// currentUrl.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Records the URI before launching so that a later about:blank replays it. Any exception
		 * shows the toast unless errorMessage is 0. handleUrl ignores the result and consumes the
		 * link either way.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			currentUrl = uri.toString();

			try {
				Intent activityIntent = new Intent(action, uri);
				startActivity(activityIntent);

				return true;
			} catch (Exception exception) {
				if (errorMessage != 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							errorMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
			}

			return false;
		}

		/**
		 * Same as launchIntent, but builds the intent through IntentHelper for the given scheme
		 * and always shows the same toast on failure.
		 */
		private boolean launchSchemeIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();

			try {
				Intent activityIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(activityIntent);
				return true;
			} catch (Exception exception) {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}

			return false;
		}

		/**
		 * Returns true when the URL is consumed, whether opened elsewhere or blocked, and false
		 * when the WebView should load it. The checks run in order: app links, then known schemes,
		 * then the external catch-all, then the asset directory and about:blank, and finally the
		 * default load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			// App links are handled outside the view whatever their scheme; if they fail, only a
			// toast appears and the link is still consumed.
			if (UrlHelper.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Website620819.this, uri)) {
					Toast toast = Toast.makeText(getApplicationContext(),
						 	getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}

				currentUrl = uri.toString();
				return true;
			}

			 // DIAL only fills in the dialer, so the user still confirms the call. UrlHelper
			 // builds the phone URI.
			 if("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UrlHelper.getPhoneUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if(!externalIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchSchemeIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if(externalIntentMode) {
				Uri tempUri = null;
				String url = null;
				
				try {
					if (UrlHelper.isWebViewUrl(uri)) {
						currentUrl = urlStr;
						return false;
					} 
					
					url = (tempUri = UriConverter.toExternalUri(uri)).toString();
					
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
					
					currentUrl = url;
					return true;
				} catch (Exception e) {
				}
				
				// Fallback toasts, in order: a formatted display URL for WebView URLs, then the
				// converted URI if one was made, otherwise the original.
				if (UrlHelper.isWebViewUrl(uri)) {
					Toast toast = Toast.makeText(getApplicationContext(),
						 	getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))),
						 	Toast.LENGTH_SHORT);
					toast.show();

					currentUrl = urlStr;
					return true;
				} 
				
				if(tempUri != null) {
					Toast toast = Toast.makeText(getApplicationContext(),
						 	getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(tempUri)),
						 	Toast.LENGTH_SHORT);
					toast.show();

					currentUrl = url;
					return true;
				}
				
				Toast toast = Toast.makeText(getApplicationContext(),
					 	getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)),
					 	Toast.LENGTH_SHORT);
				toast.show();

				currentUrl = urlStr;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				Uri currentUri = Uri.parse(currentUrl);
				String currentScheme = null;
				
				if(currentUri != null) {
					currentScheme = currentUri.getScheme();
				}
				
				boolean currentSchemeIsIntent = (("mivorio".equals(currentScheme))
						|| ("tel".equals(currentScheme))
						|| ("mailto".equals(currentScheme))
						|| ("geo".equals(currentScheme))
						|| ("market".equals(currentScheme))
						|| ("vnd.youtube".equals(currentScheme))
						|| ("sms".equals(currentScheme))
						|| ("smsto".equals(currentScheme)));
				
				if(currentSchemeIsIntent) {
					handleUrl(view, currentUri);
				} else {
					view.loadUrl(currentUrl);
				}
				
				return true;
			}

			// Default case: remember the URL and let the WebView load it.
			currentUrl = urlStr;
			return false;
		}
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
		// Null after renderer loss, in which case nothing is called. Only public methods can be
		// found by getMethod.
		if (webView != null) {
			try {
				Method m = android.webkit.WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
				// method not available on this WebView; ignore it
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website620819_activity_title);
	}

	/**
	 * Answers WebView chrome callbacks for database quota and location prompts.
	 */
	final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            		long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate each time it is asked, for example 10 MB for a 5 MB
            // estimate; no upper limit is applied here.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		/**
		 * If geolocation is disabled, the request is denied. If both permissions are already held,
		 * it is granted. Otherwise the callback is parked and the permissions are requested, with
		 * a rationale dialog first when the system asks for one.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final Callback callback) {
			if (!geolocationEnabled) {
				// The last argument false means the decision is not remembered, so the page is
				// asked again next time.
				callback.invoke(origin, false, false);
				return;
			}

			if ((ContextCompat.checkSelfPermission(Website620819.this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(Website620819.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED))
			{
				// The answer arrives later, so the callback is stored; a second prompt before the
				// first answer replaces the pending one.
				geoCallback = callback;
				geoOrigin = origin;

				if(ActivityCompat.shouldShowRequestPermissionRationale(Website620819.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website620819.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public  void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the check in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Website620819.this, locationPermissions,  1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};

					// Cancelling by Back or by tapping outside counts as a denial, so the page's
					// callback is not left waiting.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(Website620819.this);
					builder.setMessage(message)
						   .setPositiveButton(android.R.string.ok, listener)
						   .setNegativeButton(android.R.string.cancel, listener)
						   .setOnCancelListener(cancelListener);

					builder.create().show();
				} else {
					ActivityCompat.requestPermissions(Website620819.this, locationPermissions,  1);
				}
			} else {
				callback.invoke(origin, true, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Location is granted only when grantResults is non-empty and every entry is granted. For
		// example, fine denied and coarse granted gives a denial, and an empty array also gives a
		// denial. Clearing the pending fields sends later code-1 results to super.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean allPermissionsGranted =  grantResults.length > 0;

			if(allPermissionsGranted) {
				for(int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allPermissionsGranted = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, allPermissionsGranted, false);

			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(appLabelId == -1) {
			appLabelId = AppLabels.getLabel(Website620819.this);
		}

		setToolbarTitle(R.string.Website620819_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the page callbacks, onResume
		// or onPause.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// Database files go into the app's own data directory, built from the package name.
		String databasePath = "/data/data/" + this.getPackageName()
				+ "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies are set only on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Pinch zoom still works when enabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first try an app that handles the URL and MIME type; if none is found,
		// IntentHelper opens the URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
		});

		Intent intent = getIntent();

		String navigationPage = "";

		if (intent != null) {
			navigationPage = intent
					.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && !navigationPage.equals("")) {
			String url = "file:///android_asset/Website620819" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website620819_webview_content));
		}

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(Website620819.this, adLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Beside the framework's own state, the WebView's navigation state is written; onCreate
		// restores it when no navigation extra is present.
		if (webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

	/**
	 * Called when a load starts, and when the menu is built during a load; the null check covers
	 * the time before the menu exists.
	 */
	protected final void updateRefreshItem() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only with nothing to go back to does the
		// activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can update the refresh item while loading.
		refreshItem = menu.findItem(R.id.refresh);

		if(loadingPage) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:

			if (webView != null) {
				// Loading lastUrl retries the failed page even when the view shows about:blank;
				// reload() is used only before any page has started.
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection, stops cookie syncing, and clears resumed so error
		// dialogs are suppressed while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirror of onPause; resumed allows error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);

		// Repeats the content ad load that onCreate performs.
		AdManager.showBanner(Website620819.this, adLayout, AdPlacement.CONTENT);
	}

}
