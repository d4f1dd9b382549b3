/*
 * Shows one web page in a WebView, with an ad area, a refresh menu item and hand-off of non-web
 * links to other apps. onCreate configures the view, installs PageEventClient and
 * ChromeEventClient, and picks the first page from an intent extra, saved state or a string
 * resource. PageEventClient records the current URL and loading state, which drive the refresh
 * item and the offline dialog, and routes tel, sms, mailto, geo, market, vnd.youtube and app links
 * to intents. ChromeEventClient answers location prompts, storing the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers request code 1.
 * onPause and onResume pause and resume the WebView and cookie syncing together.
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

public class Website620825 extends MivorioActivity {

    /**
     * Both permissions are requested together, and onRequestPermissionsResult treats the location
     * prompt as granted only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet set; onCreate fills it from AppLabels only in that case, so a value set
     * beforehand is kept.
     */
    int appLabelId = -1;
    /**
     * Last non-blank URL whose load started. Refresh reloads it, and showOfflineDialog compares
     * against it to decide whether an error belongs to the page on screen.
     */
    private String currentUrl;
    private int pendingRequestId = -1;
    /**
     * When true, sms and smsto links skip launchSchemeIntent and every scheme not matched earlier
     * goes through the conversion branch of handleUrlScheme. It is private and never reassigned
     * after initialisation here.
     */
    private boolean customSchemeHandling = false;
    /**
     * True only between onResume and onPause; the offline dialog is shown only while this is true.
     */
    private boolean resumed;
    /**
     * True from onPageStarted to onPageFinished, so a menu created in the middle of a load can
     * still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Private and never reassigned here, so the WebView geolocation setting is left at its default
     * and every location prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all five zoom and viewport settings in onCreate, so they always agree.
     */
    private boolean zoomEnabled = true;
    /**
     * Held only between a permission request and its answer, and cleared after use so a later
     * code-1 result with nothing pending falls through to the superclass.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website620825_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the app label id if it hasn't already been set
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabel(this);
        }

        String webviewUrl;
        setToolbarTitle(R.string.Website620825_activity_title);
        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl call below, so the first page's events and
        // link clicks already go through them.
        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageEventClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings are applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden by the next call.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // This hides the API displayed zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            webviewUrl = "file:///android_asset/Website620825" + navigationPage;
            webView.loadUrl(webviewUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webviewUrl = getString(R.string.Website620825_webview_content);
            webView.loadUrl(webviewUrl);
        }

        // Ad Support
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The same ad loading is repeated in onDelayedAdLoad.
        AdManager.showBanner(this, contentAdLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView is null after onRenderProcessGone destroys it, hence the check.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        boolean granted = false;
        // Code 1 is the code used by ChromeEventClient, and the pending fields must both be set;
        // any other result goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, leaves granted false, so
            // the page is denied.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The third argument is false, so the WebView does not remember the answer and will
            // prompt again for this origin.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void updateRefreshIcon() {
        // Does nothing until onCreateOptionsMenu sets refreshItem; that method repeats the call
        // for a load that started before the menu existed.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is no
        // page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is used instead of reload because after a load error the WebView
                // shows about:blank, which onPageStarted never stores, so reload would only reload
                // the blank page.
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
        // The call is made by name through reflection, and any failure is ignored, so pausing the
        // page is best effort.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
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
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // Repeats the ad load from onCreate into the same layout when the ad is loaded late.
        AdManager.showBanner(this, contentAdLayout, AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods. A missing method, an access failure or an
                // exception thrown inside the call are all swallowed, leaving the WebView
                // untouched.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each navigation decision records its URL in pendingUrl; handleUrlScheme replays that URL
     * when the page later navigates to about:blank.
     */
    final class PageEventClient extends WebViewClient {

        /**
         * Last URL that was handed off, allowed or consumed; read only in the about:blank branch
         * of handleUrlScheme.
         */
        String pendingUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the field. Returning true tells the system the
            // app handled the renderer loss, so the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only an error for the URL currently shown raises the dialog; failures of other
            // resources on the page are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {

                // Load an empty page to reset the error
                view.loadUrl("about:blank");
                // The page is blanked even when the dialog is skipped because the activity is
                // paused or finishing.
                if (resumed && !isFinishing()) {
                    // Create the Dialog
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website620825.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed URL, because the blank page
                                // loaded above never overwrites it.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored, so refresh and Retry go back to the real page rather than
            // the placeholder.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after every finished page so they are persisted while syncing is
            // running.
            CookieSyncManager.getInstance().sync();

            // If previous url was blank clear the "about:blank" entry from history
            if (url.equals("about:blank")) {
                // Clears the whole back history, including the blank placeholder, so Back does not
                // return to it.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, final int errorCode, String description,
                                          String failingUrl) {
            // Callback used on older API levels; the request-based overload below serves API 24
            // and later, and both go to the same dialog.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failingUrl = request.getUrl().toString();
            showOfflineDialog(view, failingUrl);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing for it.
            if (url == null || url.equals("")) {
                pendingUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Opens the URI with the given action; if starting the activity throws, shows the given
         * message, or no message when the id is 0, and returns false. Callers ignore the result
         * and consume the link either way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int failureStrResId) {
            pendingUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureStrResId != 0) {
                    Toast.makeText(getApplicationContext(), failureStrResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same pattern as launchIntentWithFallback, but IntentHelper builds the intent from the URI
         * and its scheme, and the failure message is fixed.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            pendingUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returning true keeps the WebView from loading the URI; returning false lets it load. The
         * checks run in order, so app links and the fixed schemes win first. When
         * customSchemeHandling is true, its branch catches everything else, so the asset and
         * about:blank checks run only when it is false.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            if (UrlHelper.isAppLink(uri)) {
                // The branch is empty on purpose: a message is shown only when IntentHelper cannot
                // handle the URI.
                if (IntentHelper.openAppLink(Website620825.this, uri)) {
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                pendingUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links go through UrlHelper.getPhoneUri and open the dialer with DIAL, which
                // lets the user confirm before any call is placed.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        UriConverter.convert(UrlHelper.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                // Record how far the conversion got, so the fallback message below can name the
                // right URI.
                Uri lastAttemptedUri = null;
                String lastAttemptUrl = null;
                try {
                    // Let the WebView load this uri itself
                    if (UrlHelper.isWebViewUrl(uri)) {
                        pendingUrl = urlStr;
                        return false;
                    }

                    // Convert the uri and open the result
                    lastAttemptedUri = UriConverter.toExternalUri(uri);
                    lastAttemptUrl = lastAttemptedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), lastAttemptUrl);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    pendingUrl = lastAttemptUrl;
                    return true;
                } catch (Exception e) {
                    // Fall back to the code below if something goes wrong
                }

                // The fallback message names the original URI when it is loadable or nothing was
                // converted, and the converted URI when conversion succeeded but opening it
                // failed. The link is consumed in every case.
                if (UrlHelper.isWebViewUrl(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = urlStr;
                } else if (lastAttemptedUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(lastAttemptedUri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = lastAttemptUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = urlStr;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                boolean isCustomScheme = false;
                Uri pendingUri = Uri.parse(pendingUrl);
                if (pendingUri != null) {
                    isCustomScheme = ("mivorio".equals(pendingUri.getScheme())) ||
                            "tel".equals(pendingUri.getScheme()) ||
                            "mailto".equals(pendingUri.getScheme()) ||
                            "geo".equals(pendingUri.getScheme()) ||
                            "market".equals(pendingUri.getScheme()) ||
                            "vnd.youtube".equals(pendingUri.getScheme()) ||
                            "sms".equals(pendingUri.getScheme()) ||
                            "smsto".equals(pendingUri.getScheme());
                }
                if (isCustomScheme) {
                    // Run the scheme handling again for the pending uri
                    handleUrlScheme(view, pendingUri);
                } else {
                    // Otherwise load the pending url in the WebView
                    view.loadUrl(pendingUrl);
                }
                return true;
            }
            // Ordinary web URLs are recorded and loaded by the WebView.
            pendingUrl = urlStr;
            return false;
        }

    }

    /**
     * Grows the web storage quota and answers geolocation prompts; the location path shares its
     * pending state with onRequestPermissionsResult.
     */
    final class ChromeEventClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated it needs, so an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be held for the page to be allowed at
                // once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website620825.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website620825.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // Allowed without a request, and not retained, so the origin is checked again
                    // on its next prompt.
                    callback.invoke(origin, true, false);
                } else {
                    // Save the pending callback
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When no rationale is needed, the system request is made directly; otherwise
                    // an explanation dialog comes first, and its OK button makes the same request
                    // with code 1.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website620825.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website620825.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website620825.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website620825.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling the explanation denies the page
                                        // directly, without a system permission request.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website620825.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation off, every origin is refused, and the refusal is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }

    }

}
