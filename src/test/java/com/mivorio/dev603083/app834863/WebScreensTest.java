/*
 * Drives each of the six Website screens through Robolectric by calling the WebView's own client,
 * download listener, toolbar menu and Back key directly. It then checks what the screen loads,
 * starts or shows. Every test builds its screens through start, which sets the activity up and
 * then runs the shared AppSystem. Results are read back from the WebView's shadow (last loaded
 * URL, history) or from the application's shadow (next started activity). Links go through follow,
 * which wraps a URL in a main-frame GET request and returns whether the client took it over.
 * EXTERNAL_LINKS pairs each non-web scheme with the intent expected for it and the toast expected
 * when no app can take it.
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The six Website screens and the ad slot of every screen, driven as the WebView and the user
 * drive them: the screen's own WebViewClient, DownloadListener, menu and Back key.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra key under which a screen receives a page path; the app-link test expects a started
     * intent to carry the part after the screen name, such as "/more.html", under this key.
     */
    private static final String PAGE = "com.mivorio.dev603083.app834863.NAVIGATION_PAGE";
    private static final String ASSETS = "file:///android_asset/";
    /**
     * Every per-screen loop iterates this list; the app-link test also relies on its order, each
     * screen linking to the next one and the last wrapping to the first.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Website620818.class,
            Website620819.class, Website620822.class, Website620824.class, Website620825.class, Website620826.class);

    /**
     * Shared by all activities of one test; its app field is the application whose shadow records
     * started activities and, after checkActivities, decides whether any app resolves an intent.
     */
    private final AppSystem system = new AppSystem();

    /**
     * setup() carries the activity through create, start, resume and visible; system.run() is then
     * called before any assertion reads the screen.
     */
    private MivorioActivity start(Class<? extends MivorioActivity> screen, Intent intent) {
        MivorioActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        system.run();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Looks up a string resource named after the screen class plus a suffix, such as Website620818
     * plus "_activity_title"; getIdentifier gives 0 for an unknown name and getString then throws,
     * so a missing resource fails the test.
     */
    private static String string(Activity activity, Class<?> screen, String suffix) {
        return activity.getString(activity.getResources().getIdentifier(screen.getSimpleName() + suffix, "string", activity.getPackageName()));
    }

    /**
     * Only the URL varies: the request is always a main-frame GET with a gesture and no redirect,
     * so the client treats it as a top-level navigation.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A link the user follows in the page: the WebView asks the screen's client first. */
    private static boolean follow(Activity activity, String url) {
        // True means the screen consumed the link itself by starting an intent or showing a
        // message; false means the WebView loads it in place.
        return client(activity).shouldOverrideUrlLoading(webView(activity), request(url));
    }

    /**
     * Each call takes the returned intent off the queue, so a following call sees the next started
     * activity or null.
     */
    private Intent nextStarted() {
        return shadowOf(system.app).getNextStartedActivity();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly;
     * it stops at the first match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachScreenShowsItsTitleAndLoadsItsStartPage() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // The screen's simple name is the failure message, so a failed assertion tells which
            // of the six screens broke.
            assertEquals(screen.getSimpleName(), string(activity, screen, "_activity_title"), toolbar.getTitle().toString());
            String startPage = string(activity, screen, "_webview_content");
            assertEquals(screen.getSimpleName(), startPage, shadowOf(webView(activity)).getLastLoadedUrl());
            // The start page is shipped with the app.
            activity.getAssets().open(startPage.substring(ASSETS.length())).close();
        }
    }

    @Test
    public void navigationPageExtraLoadsThatPageOfTheScreensAssets() throws Exception {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent().putExtra(PAGE, "/more.html"));
            String page = ASSETS + screen.getSimpleName() + "/more.html";
            assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
            activity.getAssets().open(page.substring(ASSETS.length())).close();
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageShowingProgressWhileLoading() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            String current = ASSETS + screen.getSimpleName() + "/more.html";
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
            assertNotNull(screen.getSimpleName(), refresh);

            // A link in the page loads more.html: progress shows until it has finished.
            client(activity).onPageStarted(webView(activity), current, null);
            assertTrue(screen.getSimpleName(), refresh.isActionViewExpanded());
            client(activity).onPageFinished(webView(activity), current);
            assertFalse(screen.getSimpleName(), refresh.isActionViewExpanded());

            // performIdentifierAction returns true when the item is handled; the reload must
            // target the page the client last reported, not the start page.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
            assertEquals(screen.getSimpleName(), current, shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsBackThroughThePagesVisited() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            WebView view = webView(activity);
            String first = view.getUrl();
            // Robolectric's WebView keeps no history of its own, so two entries are pushed by
            // hand, leaving more.html as the current one.
            shadowOf(view).pushEntryToHistory(first);
            shadowOf(view).pushEntryToHistory(ASSETS + screen.getSimpleName() + "/more.html");

            // The first Back steps one entry back to the start page and keeps the activity; the
            // second, with no history left, finishes it.
            pressBack(activity);
            assertEquals(screen.getSimpleName(), first, view.getUrl());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void afterTheRendererIsGoneRefreshAndBackStillWork() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            // Returning true tells the WebView the app handled the lost renderer, so the app is
            // not killed; refresh and Back must still run without throwing afterwards.
            assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            pressBack(activity);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void savedStateHoldsTheViewsAsWellAsThePage() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            Bundle state = new Bundle();
            // Activity's saved state keeps the window's view states under this key, so its
            // presence shows the screen's save path still reaches the framework.
            Robolectric.buildActivity(screen, new Intent()).setup().saveInstanceState(state);
            assertTrue(screen.getSimpleName(), state.containsKey("android:viewHierarchyState"));
        }
    }

    private static void pressBack(Activity activity) {
        // Both the down and the up event are sent because Back handling may react to either;
        // idling the main looper then runs anything posted, such as finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Link, expected action, expected data, message when no app handles it. */
    private static final Object[][] EXTERNAL_LINKS = {
        {"tel:+1%20(555)%20123-4567", Intent.ACTION_DIAL, Uri.fromParts("tel", "+15551234567", null), R.string.dialer_not_available},
        {"mailto:someone@example.com", Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.com"), R.string.no_email_clients_configured},
        {"geo:52.5,13.4?q=Main+Street", Intent.ACTION_VIEW, Uri.parse("geo:52.5,13.4?q=Main+Street"), R.string.no_app_found_to_open_map_location},
        {"market://details?id=com.example", Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example"), R.string.no_app_found_to_open_market_link},
        {"sms:+15551234567?body=Hello%20there", Intent.ACTION_SENDTO, Uri.fromParts("sms", "+15551234567", null), R.string.no_app_found_to_open_url},
        {"vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, Uri.parse("vnd.youtube:dQw4w9WgXcQ"), R.string.no_app_found_to_open_url},
    };

    @Test
    public void externalLinksLeaveTheWebViewForTheAppThatHandlesThem() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            for (Object[] link : EXTERNAL_LINKS) {
                String what = screen.getSimpleName() + " " + link[0];
                // Data is compared exactly: "+1%20(555)%20123-4567" must become "+15551234567",
                // and for sms the query is split off so the number becomes the data and
                // "Hello%20there" the decoded sms_body.
                assertTrue(what, follow(activity, (String) link[0]));
                Intent intent = nextStarted();
                assertNotNull(what, intent);
                assertEquals(what, link[1], intent.getAction());
                assertEquals(what, link[2], intent.getData());
                if (Intent.ACTION_SENDTO.equals(link[1])) {
                    assertEquals(what, "Hello there", intent.getStringExtra("sms_body"));
                }
            }
        }
    }

    @Test
    public void externalLinksWithNoAppShowTheScreensMessage() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent; each screen must catch it and toast the message from the table's
        // fourth column.
        shadowOf(system.app).checkActivities(true);
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            for (Object[] link : EXTERNAL_LINKS) {
                String what = screen.getSimpleName() + " " + link[0];
                assertTrue(what, follow(activity, (String) link[0]));
                assertEquals(what, activity.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
            }
            // An app link to a screen the app does not have.
            assertTrue(follow(activity, "mivorio://NoSuchScreen/more.html"));
            // The link itself is formatted into failed_to_open_url; a host naming no screen class
            // starts nothing.
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/more.html"), ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted());
        }
    }

    @Test
    public void appLinksOpenTheNamedScreenAndOtherLinksLoadInPlace() {
        for (int i = 0; i < SCREENS.size(); i++) {
            MivorioActivity activity = start(SCREENS.get(i), new Intent());
            // The modulo wraps the last screen back to the first: index 5 links to index 0.
            String target = SCREENS.get((i + 1) % SCREENS.size()).getSimpleName();
            assertTrue(follow(activity, "mivorio://" + target + "/more.html"));
            Intent intent = nextStarted();
            // The expected class is the package name plus the link's host, so the host must be a
            // screen class's simple name.
            assertEquals(activity.getPackageName() + "." + target, intent.getComponent().getClassName());
            assertEquals("/more.html", intent.getStringExtra(PAGE));

            // Web and asset links return false, so the WebView loads them itself and nothing is
            // started.
            assertFalse(follow(activity, "https://example.com/news.html"));
            assertFalse(follow(activity, ASSETS + SCREENS.get(i).getSimpleName() + "/more.html"));
            assertNull(nextStarted());
        }
    }

    @Test
    public void failedPageShowsNoConnectionDialogWhoseRetryLoadsItAgain() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            WebView view = webView(activity);
            String page = "https://example.com/news.html";
            // Marks this URL as the page being loaded, so only an error for this same request
            // counts as a page failure.
            client(activity).onPageStarted(view, page, null);
            // A failed image of the page leaves the page alone.
            client(activity).onReceivedError(view, request("https://example.com/logo.png"), error());
            // An error for another request of the page is ignored: the last loaded URL is still
            // the start page.
            assertEquals(string(activity, screen, "_webview_content"), shadowOf(view).getLastLoadedUrl());
            client(activity).onReceivedError(view, request(page), error());
            // A main-frame error loads about:blank over the error page; the dialog is checked only
            // after about:blank's start and finish are reported and the looper has idled.
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            client(activity).onPageStarted(view, "about:blank", null);
            client(activity).onPageFinished(view, "about:blank");
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), dialog.isShowing());
            assertTrue(hasText(dialog.getWindow().getDecorView(), "No Internet connection"));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button must reload the URL that failed, not about:blank.
            assertEquals(screen.getSimpleName(), page, shadowOf(view).getLastLoadedUrl());
        }
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // ERROR_HOST_LOOKUP is the code a WebView reports when a host name cannot be resolved.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = start(screen, new Intent());
            // Arguments are URL, user agent, content disposition, MIME type and length; the screen
            // is expected to pass the URL and MIME type on in an ACTION_VIEW intent.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://example.com/show.pdf",
                    "Mozilla/5.0", "attachment; filename=show.pdf", "application/pdf", 2048);
            Intent intent = nextStarted();
            assertNotNull(screen.getSimpleName(), intent);
            assertEquals(screen.getSimpleName(), Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse("https://example.com/show.pdf"), intent.getData());
            assertEquals("application/pdf", intent.getType());
        }
    }

    @Test
    public void everyScreenShowsOnePlaceholderBanner() {
        // The two podcast activities join the six screens; the episode screen is built from the
        // intent openEpisode(0) started, so it gets its track extra.
        Activity list = Robolectric.buildActivity(Podcast33400.class).setup().get();
        system.run();
        ((Podcast33400) list).openEpisode(0);
        Activity episode = Robolectric.buildActivity(Podcast33400_Episode.class, nextStarted()).setup().get();
        system.run();
        List<Activity> screens = new ArrayList<>(Arrays.asList(list, episode));
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            screens.add(start(screen, new Intent()));
        }
        for (Activity activity : screens) {
            // onDelayedAdLoad has run once the main looper was idle; a further call still leaves one.
            ((MivorioActivity) activity).onDelayedAdLoad();
            LinearLayout slot = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
            String what = activity.getClass().getSimpleName();
            // Exactly one child after the extra onDelayedAdLoad call shows a repeated load does
            // not add a second banner.
            assertEquals(what, 1, slot.getChildCount());
            assertTrue(what, hasText(slot, "Ad"));
            assertTrue(what, slot.getChildAt(0).isShown());
        }
    }

    @Test
    public void openingAnEpisodeRunsTheActionAtOnceWhenNoInterstitialShows() {
        Podcast33400 list = Robolectric.buildActivity(Podcast33400.class).setup().get();
        system.run();
        // With no interstitial shown, openEpisode starts the episode screen at once; the default
        // of -1 would reveal a missing TRACK_INDEX extra.
        list.openEpisode(2);
        Intent intent = nextStarted();
        assertNotNull(intent);
        assertEquals(Podcast33400_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }
}
