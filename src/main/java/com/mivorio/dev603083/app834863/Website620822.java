/*
 * Shows one WebView screen that loads an asset page named in the launch intent, a saved WebView
 * state, or a configured start URL, and handles link clicks, downloads and geolocation prompts
 * itself. NavigationClient records currentUrl and lastRequestUrl as loads start and links are
 * followed, shows a retry prompt when the current page fails, and sends tel, mailto, geo, market,
 * sms and similar schemes to other apps. ChromeClient asks for location permission at runtime and
 * parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or a dialog answers it. Lifecycle hooks pause and resume the WebView
 * and cookie syncing, and the loading flag lets a menu created mid-load still call
 * startRefreshAnimation.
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

/**
 * Activity whose shared state (webView, currentUrl, loading, resumed, the pending geolocation
 * fields) is read and written by both inner clients, so they must stay non-static inner classes.
 */
public class Website620822 extends MivorioActivity {
    /**
     * -1 means not resolved yet; onCreate fills it once through AppLabels.getLabel.
     */
    int appLabelId = -1;

    WebView webView;

    /**
     * Last URL whose load started, never about:blank; refresh and the Retry button reload it, and
     * showConnectionError uses it to tell a main-page failure from other failures.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * True only between onResume and onPause; the connection-error dialog is shown only while it
     * is true.
     */
    private boolean resumed;

    private int pendingCode = -1;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
        return getString(R.string.Website620822_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * While false, sms and smsto links go through launchSchemeIntent and the generic fallback block
     * in handleUrl is skipped entirely.
     */
    private boolean intentHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can call
     * startRefreshAnimation when the menu is built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; onCreateOptionsMenu repeats
     * the call if a load is still running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * While false the WebView geolocation setting stays off and ChromeClient denies every prompt
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch feeding five zoom and viewport settings in onCreate, so they always change
     * together.
     */
    private boolean zoomEnabled = true;
    private static ParentChecker parentHelper = new ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only on the first onCreate of this instance; later calls keep the cached value.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabel(this);
        }

        setToolbarTitle(R.string.Website620822_activity_title);

        // The sync manager must exist before CookieSyncManager.getInstance is used in
        // onPageFinished, onPause and onResume, so it is created before any page can load.
        CookieSyncManager.createInstance(Website620822.this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These settings only exist from Lollipop on; older devices skip them and keep their
        // default mixed-content and cookie behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden by
        // the next line, leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to another app as
        // ACTION_VIEW, and if no app takes that type the bare URL is opened through IntentHelper
        // instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent loadingIntent = getIntent();
        if (loadingIntent != null) {
            navigationPage = loadingIntent.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
        }
        // A missing or empty extra restores the saved WebView state on recreation, and otherwise
        // loads the start URL from resources.
        if (navigationPage == null|| navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website620822_webview_content));
            }
        } else {
            String url = ASSET_FOLDER + navigationPage;
            webView.loadUrl(url);
        }

        // onDelayedAdLoad loads into this same layout again.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.BOTTOM);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after onRenderProcessGone, in which case nothing is saved.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Request code shared by both requestPermissions calls in ChromeClient and checked here.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set only when ChromeClient must ask for permission; both must be non-null for
     * onRequestPermissionsResult to answer the WebView.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with no pending WebView prompt, go to the
        // superclass.
        if (requestCode == REQUEST_LOCATION_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = true;
            // Allowed only when every result is granted; an empty array counts as denied. For
            // example, granted fine and denied coarse gives false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The final false asks the WebView not to remember the choice; clearing the fields
            // afterwards stops a later result from answering the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static final String ASSET_FOLDER = "file:///android_asset/Website620822";
    /**
     * WebViewClient that decides which navigations stay inside the WebView, returning true for
     * those it handles itself and false for those the WebView should load.
     */
    final class NavigationClient extends WebViewClient {
        /**
         * Last URL the client handled or let through; handleUrl replays it when an about:blank
         * navigation arrives.
         */
        String lastRequestUrl = "";

        /**
         * Returning true keeps the app alive after the renderer dies; the WebView is destroyed and
         * the field nulled, so later users of webView must check for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Reacts only when the failing URL is the current page, so a failed image or script leaves
         * the page alone. The page is replaced by about:blank, which onPageStarted does not store,
         * so currentUrl still names the failed page for Retry.
         */
        private void showConnectionError(final WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing, leaving just
                // the blank page.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website620822.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reads currentUrl at click time, so it retries whatever page
                                // started last.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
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
            // about:blank is ignored here so the error page never replaces the URL that refresh
            // and Retry reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history when the blank error page finishes keeps the back key from stepping
            // through pages before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }


        /**
         * Older error callback; both versions pass the failing URL to showConnectionError.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int failCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastRequestUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        /**
         * Records the URL and starts the intent; any exception shows messageId as a toast unless
         * it is 0. Callers ignore the result and always report the navigation handled.
         */
        private boolean launchIntentForScheme(String action, Uri intentUri, int messageId) {
            lastRequestUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentForScheme, but the intent is built by
         * IntentHelper.createIntent and a failure always shows the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme) {
            lastRequestUrl = uri.toString();
            try {
                Intent intent=IntentHelper.createIntent(uri,scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links first, then the named schemes, then the
         * intentHandling fallback, then asset and about:blank cases. Returning true keeps the
         * WebView from loading the URI.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links never load in the WebView; a failed open shows a toast with the
            // link's display form but is still reported handled.
            if (UrlHelper.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website620822.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestUrl = uri.toString();
                return true;
            }

            // tel links are converted by UrlHelper.getPhoneUri and opened in the dialer, which lets
            // the user confirm before a call is placed.
            if ("tel".equals(scheme)) {
                launchIntentForScheme(Intent.ACTION_DIAL, UriConverter.convert(UrlHelper.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!intentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentForScheme(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentForScheme(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentForScheme(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentForScheme(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Only reached when intentHandling is on: web URLs load in place, anything else is
                // converted to an http URI and opened outside, and any exception shows a toast
                // chosen by how far conversion got.
                if (intentHandling) {
                    String httpUri = null;
                    Uri fallbackUri = null;

                    try {
                        if (UrlHelper.isWebViewUrl(uri)) {
                            lastRequestUrl = uriString;
                            return false;
                        } else {
                            fallbackUri = UriConverter.toExternalUri(uri);
                            httpUri = fallbackUri.toString();

                            try {
                                IntentHelper.openUrl(view.getContext(), httpUri);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastRequestUrl = httpUri;
                            return true;
                        }
                    } catch (Exception e) {
                        if (UrlHelper.isWebViewUrl(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastRequestUrl = uriString;
                        } else if (fallbackUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                            lastRequestUrl = httpUri;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastRequestUrl = uriString;
                        }
                        return true;
                    }
                }

                // Only this exact asset folder URL is let through before the about:blank check.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri original = Uri.parse(lastRequestUrl);
                    if (original != null) {
                        String originalScheme = original.getScheme();
                        boolean isSpecialScheme = "mivorio".equals(originalScheme) || "tel".equals(originalScheme) || "mailto".equals(originalScheme)
                                || "geo".equals(originalScheme) || "market".equals(originalScheme) || "vnd.youtube".equals(originalScheme)
                                || "sms".equals(originalScheme) || "smsto".equals(originalScheme);
                        if (isSpecialScheme) {
                            handleUrl(view, original);
                            return true;
                        } else {
                            view.loadUrl(lastRequestUrl);
                            return true;
                        }
                    } else {
                        view.loadUrl(lastRequestUrl);
                        return true;
                    }
                } else {
                    // Every other URL is remembered and left for the WebView to load.
                    lastRequestUrl = uriString;
                    return false;
                }
            }
        }
    }

    /**
     * WebChromeClient that grows storage quotas and answers WebView geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB requests a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off the prompt is denied without touching permissions.
            if (geolocationEnabled) {
                // Both permissions already granted: allow at once, without asking the WebView to
                // remember it.
                if (ContextCompat.checkSelfPermission(Website620822.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website620822.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so onRequestPermissionsResult, or a dialog button, can
                    // answer the WebView later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If either permission was refused before, a message dialog runs first: OK
                    // requests the permissions, while Cancel or dismissing denies the prompt.
                    // Otherwise the request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website620822.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website620822.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website620822.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website620822.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website620822.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and leaves the screen only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item exists only after inflation; a load already running when the menu is
        // built calls startRefreshAnimation here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl rather than calling reload means that after a failure refresh
                // tries the failed page again instead of the blank error page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // WebView.onPause is called by name through reflection; if the method cannot be found or
        // called, the exception is ignored and nothing happens.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();

        // Blocks connection-error dialogs until the next onResume.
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
        // Loads ads into the same bottom layout used in onCreate.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdPlacement.BOTTOM);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it, doing nothing when
     * webView is null after a renderer crash; all reflection failures are ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
