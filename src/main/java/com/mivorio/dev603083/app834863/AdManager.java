package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev603083.app834863.ads.StandInAdNetwork;

import java.util.Collections;
import java.util.List;

/**
 * The screens' one way to ads: the banner in a screen's ad slot from the ad network, and the
 * interstitial helpers, asked in priority order before an action such as opening an episode.
 */
public final class AdManager {
    /**
     * The interstitial helpers in priority order, lowest value first; the app has one.
     */
    private static final List<InterstitialHelperBase> interstitialHelpers = Collections.<InterstitialHelperBase>singletonList(new AppBrainInterstitialHelper());

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout layout) {
        showBanner(activity, layout, AdPlacement.DEFAULT);
    }

    /**
     * Replaces whatever the slot holds with a new banner, so repeated calls (onCreate, then
     * onDelayedAdLoad) leave one banner.
     */
    public static void showBanner(Activity activity, LinearLayout layout, AdPlacement placement) {
        layout.removeAllViews();
        layout.addView(StandInAdNetwork.createBanner(activity, placement.name()));
    }

    /**
     * Lets every interstitial helper drop what it holds, e.g. when a screen comes back into view.
     */
    public static void refresh() {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            helper.cleanup();
        }
    }

    /**
     * Offers the activity to the helpers in priority order; when none shows an interstitial, the
     * action runs at once.
     */
    public static void showInterstitial(Activity activity, InterstitialAction action) {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.canLoadInContext(activity) && helper.canShowInActivity(activity)
                    && helper.isShownInActivity(activity)) {
                return;
            }
        }
        action.run();
    }
}
