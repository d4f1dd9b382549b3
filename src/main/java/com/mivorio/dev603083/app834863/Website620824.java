/*
 * Hosts one WebView screen that opens a bundled asset page, a saved state or a configured start
 * URL, then decides for each link whether the WebView loads it or another app opens it.
 * AppWebViewClient keeps currentPageUrl (the page being loaded) and lastUrl (the last link it
 * dispatched). A failed main page is swapped for about:blank and a retry dialog is shown; a later
 * about:blank navigation re-dispatches lastUrl. AppChromeClient answers page geolocation prompts,
 * parking the WebView callback in geoCallback/geoOrigin until onRequestPermissionsResult gets
 * request code 1. Lifecycle hooks pause and resume the WebView and cookie syncing, and the loading
 * flag drives the refresh menu item.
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

public class Website620824 extends MivorioActivity
{
    /**
     * -1 means not yet set; onCreate fills it from AppLabels only while it still holds -1.
     */
    int appLabelId = -1;
    private int requestCode = -1;
    /**
     * Only assigned here, so as written sms/smsto links take their own branch in handleUrlOverride
     * and the custom-intent branch there is not reached.
     */
    private boolean useCustomIntents = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still starts the animation.
     */
    private boolean loading = false;
    /**
     * Fine and coarse are requested together under request code 1, and onRequestPermissionsResult
     * allows location only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]
            {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
    /**
     * While false, onCreate leaves WebView geolocation off and onGeolocationPermissionsShowPrompt
     * denies every origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport, with on-screen controls always hidden.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with geoOrigin only while a runtime permission answer is pending; both are
     * cleared once onRequestPermissionsResult has answered the page.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website620824_activity_title);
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
     * Becomes null after onRenderProcessGone destroys it, which is why saving state, refresh and
     * callWebViewMethod check for null first.
     */
    WebView webView;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(appLabelId == -1)
            appLabelId = AppLabels.getLabel(this);

        setToolbarTitle(R.string.Website620824_activity_title);

        // The singleton must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which fails if createInstance was never called.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());

        // Geolocation stays off in settings unless the flag is set, matching the early denial in
        // AppChromeClient.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so for a package "com.example" it becomes
        // "/data/data/com.example/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie control only exist from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not stored by the WebView: an app that can view the URL with its MIME type
        // is started, and if none exists IntentHelper.openUrl gets the same URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch(android.content.ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE");
        }

        // A null extra (no intent or no key) and an empty string both fall through to the other
        // two sources.
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String url = "file:///android_asset/" + "Website620824" + navigationPage;
            webView.loadUrl(url);
        }
        else if(savedInstanceState != null)
        {
          // Saved state is used only when no navigation page was requested, so an explicit page
          // always wins after recreation.
          webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website620824_webview_content));
        }


        // The same banner load is repeated in onDelayedAdLoad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a renderer crash webView is null and nothing is saved, so a later onCreate falls
        // back to the default URL.
        if(webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; any other code, or a result
        // with nothing pending, goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            // An empty result array, which can come back when the request is interrupted, counts
            // as a denial because allow stays false.
            if(grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    // if any one permission is denied, we'll assume that they have denied location
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            // The last argument false means the WebView does not remember the answer and will
            // prompt again next time; clearing the fields stops a stale callback being reused.
            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class AppChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota (String url,	String databaseIdentifier,	long currentQuota,	long estimatedSize,	long totalQuota,	WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the estimated size, e.g. an estimate of 5 MB raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already held the page is allowed at once and nothing is
            // stored.
            if(ContextCompat.checkSelfPermission(Website620824.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website620824.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or request so the dialog listeners and
                // onRequestPermissionsResult can answer the page later.
                geoCallback = callback;
                geoOrigin = origin;
            // When the system says a rationale should be shown, a dialog explains first: OK
            // requests the permissions, while Cancel or dismissing the dialog denies the page.
            if(ActivityCompat.shouldShowRequestPermissionRationale( Website620824.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale( Website620824.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer arrives in onRequestPermissionsResult under request
                                // code 1.
                                ActivityCompat.requestPermissions( Website620824.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                AlertDialog.Builder builder = new AlertDialog.Builder( Website620824.this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // No rationale needed, so the system permission request is shown straight away.
                ActivityCompat.requestPermissions( Website620824.this, locationPermissions, 1);
            }
        }

    }

    final class AppWebViewClient extends WebViewClient
    {
        /**
         * Last URL handled by handleUrlOverride or its launch helpers, recorded even when a launch
         * fails; the about:blank branch re-dispatches it.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is the placeholder loaded after errors, so it must not replace
            // currentPageUrl or retry and refresh would reload the blank page.
            if(url.equals("about:blank") == false)
            {
                currentPageUrl = url;
            }

            loading = true;
            startLoadingAnimation();
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
        {
            // The dead WebView is destroyed and dropped; returning true tells the system the app
            // handled the renderer loss, so the app process is not killed.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showNoConnectionDialog(final WebView view, String url)
        {
            if(currentPageUrl == null || currentPageUrl.equals(url) == false)
                return;

            // Replaces the error page with a blank one; onPageFinished then clears history so Back
            // does not return to it.
            view.loadUrl("about:blank");

            // When the activity is paused or finishing the blank page stays without a dialog, and
            // refresh can still reload currentPageUrl.
            if (!resumed || isFinishing()) {
                return;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Website620824.this);
            alertDialog.setTitle("No Internet connection");
            alertDialog.setMessage("Please check your connection and try again.");
            alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // currentPageUrl still holds the failed page because onPageStarted ignores
                    // about:blank, so retry reloads that page.
                    if(currentPageUrl != null)
                        view.loadUrl(currentPageUrl);
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.create().show();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String url)
        {
            // Older error callback; it reports the failing URL directly and shares the same
            // current-page check.
            showNoConnectionDialog(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {

            // The request-based callback also fires for subresources, so its URL goes through the
            // same comparison that filters those out.
            String url = request.getUrl().toString();
            showNoConnectionDialog(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            // refreshItem is null until the options menu has been created.
            if(refreshItem != null)
            {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank placeholder finishes keeps the failed page and the
            // blank page off the Back stack.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading and recorded as lastUrl.
            if(url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            // Both overloads funnel into handleUrlOverride so they share one routing policy.
            return handleUrlOverride(view, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        /**
         * Returns true only if an activity started; any exception is caught, shows errorResource
         * as a toast when it is nonzero, and returns false. lastUrl is set before the attempt.
         */
        private boolean launchIntent(String action, Uri uri, int errorResource)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
                if (errorResource != 0)
                {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme,
         * and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentFromUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true keeps the URL out of the WebView, false lets it load. Branch order
         * matters: app links first, then tel, sms/smsto, mailto, geo, market, vnd.youtube, the
         * custom-intent branch, one asset URL, about:blank, and finally ordinary URLs. The scheme
         * branches return true even when the launch failed, so the WebView never tries to render
         * those schemes.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String intentType = null;
            int errorResource = 0;

            String url = uri.toString();

            // A failed app-link open only shows a toast; the link is still consumed and recorded.
            if(UrlHelper.isAppLink(uri))
            {
                if(!IntentHelper.openAppLink(Website620824.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if("tel".equals(scheme))
            {
                // The number is pulled out and rebuilt into a dial URI, and a missing dialer shows
                // dialer_not_available.
                Uri phone = UrlHelper.getPhoneUri(uri);
                intentType = Intent.ACTION_DIAL;
                uri = UriConverter.convert(phone, 5432);
                errorResource = R.string.dialer_not_available;
                launchIntent(intentType, uri, errorResource);
                return true;
            }
            else if(useCustomIntents == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                uri = UriConverter.convert(uri, 5432);
                launchIntentFromUri(uri, scheme);
                return true;
            }
            else if("mailto".equals(scheme))
            {
                intentType = Intent.ACTION_VIEW;
                uri = UriConverter.convert(uri, 5418);
                errorResource = R.string.no_email_clients_configured;
                launchIntent(intentType, uri, errorResource);
                return true;
            }
            else if("geo".equals(scheme))
            {
                intentType = Intent.ACTION_VIEW;
                uri = UriConverter.convert(uri, 5418);
                errorResource = R.string.no_app_found_to_open_map_location;
                launchIntent(intentType, uri, errorResource);
                return true;
            }
            else if("market".equals(scheme))
            {
                intentType = Intent.ACTION_VIEW;
                uri = UriConverter.convert(uri, 5432);
                errorResource = R.string.no_app_found_to_open_market_link;
                launchIntent(intentType, uri, errorResource);
                return true;
            }
            else if("vnd.youtube".equals(scheme))
            {
                intentType = Intent.ACTION_VIEW;
                uri = UriConverter.convert(uri, 5383);
                errorResource = R.string.no_app_found_to_open_url;
                launchIntent(intentType, uri, errorResource);
                return true;
            }
            else if(useCustomIntents)
            {
                // Declared outside the try so the fallback below can tell how far it got: a
                // non-null convertedUri means conversion succeeded and only opening failed.
                Uri convertedUri = null;
                String convertedUrl = null;

                try
                {
                    // URLs that UrlHelper says belong in the WebView are recorded and loaded
                    // there; all others are converted and sent out.
                    if(UrlHelper.isWebViewUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    convertedUri = UriConverter.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    // A missing handler is reported here and the URL still counts as handled, so
                    // the fallback below only sees other exceptions.
                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                }
                catch(Exception e)
                {
                }

                // Converting or opening the URL failed: report it
                if(UrlHelper.isWebViewUrl(uri)) {
                    // The fallback reports the original URL when it belongs in the WebView, the
                    // converted URL when conversion worked, and the original otherwise; in every
                    // case the WebView does not load it.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if(convertedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }
            else if("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is left for the WebView to load and is not recorded in
                // lastUrl.
                return false;
            }
            else if("about:blank".equalsIgnoreCase(url))
            {
                // Re-handle the previous URL if it used one of the schemes handled above
                Uri lastUri = Uri.parse(lastUrl);
                // Example: a tel: link records "tel:123" in lastUrl, and a following about:blank
                // navigation sends that URI back through handleUrlOverride; a last URL with
                // another scheme is simply loaded instead.
                boolean isMivorioUri = false;
                if(lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    isMivorioUri = ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme));
                }

                // The recursive call cannot loop, because lastUri carries one of the listed
                // schemes and is never about:blank.
                if(isMivorioUri)
                    handleUrlOverride(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            else
            {
                // Ordinary links are recorded and the WebView loads them itself.
                lastUrl = url;
                return false;
            }
        }
    }

    MenuItem refreshItem;
    /**
     * Last non-blank page the WebView started loading; the error check, the retry button and the
     * refresh item all read it.
     */
    private String currentPageUrl;

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu catches up by checking loading.
     */
    protected final void startLoadingAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when there is no earlier page does the
        // activity's own Back handling run.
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may already have run before the menu existed, so the loading flag decides
        // whether to start the animation now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startLoadingAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentPageUrl is used instead of reload() so that after an error, when the
                // WebView shows about:blank, refresh goes back to the failed page rather than the
                // blank one.
                if (currentPageUrl != null) {
                    webView.loadUrl(currentPageUrl);
                } else {
                    webView.reload();
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The WebView's own pause is called by name through callWebViewMethod.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // While false, showNoConnectionDialog skips the dialog.
        resumed = false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * False until the first onResume, so errors before then never show a dialog.
     */
    private boolean resumed;

    @Override
    public void onResume()
    {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate when the base class signals a delayed ad load.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdPlacement.DEFAULT);

    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; a missing
     * method or a failed call is swallowed, so each call is best effort, and a null webView makes
     * it a no-op.
     */
    private void callWebViewMethod(String methodName)
    {
        if(webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException unsupported) {
        } catch (IllegalAccessException unsupported) {
        } catch(InvocationTargetException e2) {

        }
    }

}
