/*
 * Shows web content in a WebView and routes links. On create it loads one of three things, in
 * order: a bundled asset page named by an intent extra, a saved state, or a configured start URL.
 * ChromeClient answers geolocation prompts and storage quota requests, and PageClient tracks page
 * start, finish and errors and decides which links stay in the view and which go to other apps.
 * Both share the activity's fields: loading and refreshItem drive the refresh indicator,
 * currentUrl feeds Retry and Refresh, lastUrl lets a blank page replay the previous link, and
 * resumed gates dialogs. A geolocation callback waits in pendingGeoCallback until
 * onRequestPermissionsResult or a dialog answers it.
 */
package com.mivorio.dev603083.app834863;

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
import android.support.v7.app.AlertDialog;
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

public class Website620826 extends MivorioActivity {
    

    @Override
    protected boolean isParentReachable() {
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
        return getString(R.string.Website620826_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
        
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null before onCreate and after onRenderProcessGone destroys the view, so the refresh, save
     * and pause/resume paths check it first.
     */
    WebView webView;
    /**
     * -1 marks the app label id as not yet loaded, so onCreate asks AppLabels for it only once per
     * instance.
     */
    int appLabelId = -1;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabel(this);
        }
        setToolbarTitle(R.string.Website620826_activity_title);
        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
        // fetch with getInstance, so it must run before any page loads.
        CookieSyncManager.createInstance(this);
        
        webView = findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled is a field initializer, so it is already set here; while false,
        // ChromeClient denies every origin.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package named a.b it becomes
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and the third-party cookie setting exist only from API 21, so
        // older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all zoom and viewport settings together, while the on-screen zoom
        // buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Hands a download to another app as an ACTION_VIEW of the URL with its reported MIME
        // type; if no activity matches, it falls back to IntentHelper.openUrl with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, String userAgent,
					String contentDisposition, final String mimetype,
					long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anf) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
        });
        
        String pageAddress = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageAddress = intent.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
        }
        if (pageAddress != null && !pageAddress.equals("")) {
            String navPage = "file:///android_asset/" + "Website620826" + pageAddress;
            webView.loadUrl(navPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website620826_webview_content));
        }

        // The content ad is requested here and again in onDelayedAdLoad, both times into the same
        // layout slot.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }
    
    private int pendingValue = -1;
    /**
     * Only assigned here, so the sms branch of handleUrlScheme is always taken and its
     * external-handling branch never runs.
     */
    private boolean externalHandlingEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
     * indicator when the menu is built during a load.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The back/forward list written here comes back through the Bundle that onCreate passes to
        // restoreState.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        // Code 1 matches the requestPermissions calls that ChromeClient makes for location.
        case 1: // geolocation
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
            	// Access is allowed only when results exist and every one is granted. An empty
            	// array, as from an interrupted request, counts as a denial, and a result of
            	// {GRANTED, DENIED} gives false.
            	boolean allGranted = false;
            	if (grantResults.length > 0) {
            		allGranted = true;
            		for (int grantResult : grantResults) {
            			if (grantResult != PackageManager.PERMISSION_GRANTED) {
            				allGranted = false;
            			}
            		}
            	}
                // The last argument false tells the WebView not to remember the decision. The
                // pending fields are then cleared, so a later result with code 1 falls through to
                // super.
                pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Both permissions are requested together, and both the prompt handler and the result handler
     * require both to be granted.
     */
    private static String[] locationPermissions = {
    	android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    final class ChromeClient extends WebChromeClient {
        @Override 
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean hasPermission = true;
                // If either location permission is missing, the origin is not answered at once but
                // waits for a request.
                if ((ContextCompat.checkSelfPermission(Website620826.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(Website620826.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    hasPermission = false;
                }
                if (hasPermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before any asynchronous path starts, so the result
                    // handler or the dialog can answer it; a new prompt overwrites an unanswered
                    // one.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The permission request is made directly unless the system asks for a
                    // rationale for either permission, in which case the explaining dialog comes
                    // first.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website620826.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) &&
                        (!ActivityCompat.shouldShowRequestPermissionRationale(Website620826.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {

                        ActivityCompat.requestPermissions(Website620826.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons: positive makes the permission request
                        // and negative denies the origin without remembering it. The cancel
                        // listener covers a dialog dismissed by back or an outside touch.
                        DialogInterface.OnClickListener okCancelOnClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website620826.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        
                        DialogInterface.OnCancelListener okCancelOnCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website620826.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, okCancelOnClick).setNegativeButton(android.R.string.cancel, okCancelOnClick).setOnCancelListener(okCancelOnCancel).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        @Override 
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy(); 
                webView = null; 
            }
            return true;
        }

        /**
         * The last URL passed to the view or to another app, even when launching that app failed;
         * the about:blank branch of handleUrlScheme replays it.
         */
        String lastUrl = "";
        
        private void showConnectionError(final WebView view, String url) {
            // Only a failure of the page in currentUrl raises the dialog, so errors on
            // sub-resources are ignored. The blank page is not recorded as currentUrl, so Retry
            // reloads the page that failed.
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                view.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing, since it can
                // only be shown on a foreground window.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website620826.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override 
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that currentUrl keeps the last real page for Retry and
            // Refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            } 
            loading = true;
            showLoadingIndicator();
        }
        
        @Override 
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the history after the blank error page leaves canGoBack false, so the back
            // key in onKeyDown leaves the screen instead of moving through it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Uri failingUri = request.getUrl();
            // The newer overload passes the request URL through the same currentUrl check as the
            // older one.
            showConnectionError(view, failingUri.toString());
        }
        

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are blocked by returning true, and the value is still recorded in
            // lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }


        /**
         * Records lastUrl before launching. Any exception counts as failure, and a message id of 0
         * fails without a toast. The callers below ignore the result and always return true, so
         * the view never loads these schemes.
         */
        private boolean launchIntentAction(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage == 0) {
                    return false;
                } else {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        

        /**
         * Builds the intent with IntentHelper.createIntent for the given scheme; any failure
         * shows the generic no-app toast.
         */
        private boolean launchUriWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        
        /**
         * Returning true keeps the view from loading the URL and false lets it load. App links are
         * tested first, then the fixed schemes, then the external-handling branch, and last the
         * special URLs.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website620826.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number goes through UrlHelper.getPhoneUri before conversion, and only
                // the dialer is opened, so no call is placed.
                Uri callUri = UriConverter.convert(UrlHelper.getPhoneUri(uri), 5432);
                launchIntentAction(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            } else if (("sms".equals(scheme) || "smsto".equals(scheme)) &&
                       !externalHandlingEnabled) {
                uri = UriConverter.convert(uri, 5432);
                launchUriWithApp(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = UriConverter.convert(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = UriConverter.convert(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriConverter.convert(uri, 5432);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriConverter.convert(uri, 5383);
                launchIntentAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } 

            // In this mode web URIs still load in the view, and any other URI is converted and
            // sent to an outside app. An exception from the conversion reaches the toast fallback
            // below, so every non-web path returns true.
            if (externalHandlingEnabled) {
                String appUrl = null;
                Uri appUri = null;
                try {
                    if (UrlHelper.isWebViewUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    appUri = UriConverter.toExternalUri(uri);
                    appUrl = appUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), appUrl);
                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appUrl;
                    return true;
                } catch (Exception e) {
                }

                // The toast shows the shortened original URI for web links, the converted URI if
                // conversion succeeded, and otherwise the original URI.
                if (UrlHelper.isWebViewUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (appUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = appUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after an external link: handle that link again or reload the last page
                boolean isSpecialScheme = false;
                // Example: if lastUrl had the mailto scheme, isSpecialScheme is true and the mail
                // link is sent out again; if lastUrl was a web page, that page is reloaded instead of
                // showing the blank one.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    isSpecialScheme = "mivorio".equals(lastUriScheme) ||
                                 "tel".equals(lastUriScheme) ||
                                 "mailto".equals(lastUriScheme) ||
                                 "geo".equals(lastUriScheme) ||
                                 "market".equals(lastUriScheme) ||
                                 "vnd.youtube".equals(lastUriScheme) ||
                                 "sms".equals(lastUriScheme) ||
                                 "smsto".equals(lastUriScheme);
                }
                if (isSpecialScheme) {
                    // The recursive call sets lastUrl again through the scheme handlers.
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary links are recorded and left for the view to load.
                lastUrl = url;
                return false;
            }
        }
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, and onCreateOptionsMenu calls
     * it again if a load is still running.
     */
    protected final void showLoadingIndicator() {
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    	}
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first and leaves the screen only at its start.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override public void onStart() {
        super.onStart();
    }
    
    @Override public void onStop() {
        super.onStop();
    }
        
    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // A page may have started before the menu existed, so the indicator state is copied from
        // loading.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl instead of calling reload() returns from the blank error page
                // to the failed page; reload() is used only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView, stopping cookie sync and clearing resumed keep error dialogs from
        // opening while the screen is in the background.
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
        // The reverse of onPause: the WebView and cookie sync restart, and resumed allows error
        // dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    
    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public method with no arguments; a missing method or a failed call is
                // swallowed, so the caller cannot tell whether it ran.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override 
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same slot that onCreate filled.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Null until the first non-blank page starts; Refresh then falls back to reload().
     */
    private String currentUrl;
    /**
     * False until the first onResume, which blocks the connection dialog before then.
     */
    private boolean resumed;
}
