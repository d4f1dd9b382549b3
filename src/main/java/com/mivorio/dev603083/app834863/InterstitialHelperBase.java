package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.content.Context;

/**
 * One ad network's interstitials. AdManager asks the helpers in the order of getPriority; the
 * first that may load in the context, can show in the activity and then reports its interstitial
 * shown over it takes the place of the action that AdManager would otherwise run at once.
 */
public abstract class InterstitialHelperBase {
    protected abstract int getPriority();
    public abstract String getName();
    /**
     * True when an interstitial is ready to be shown over the activity.
     */
    protected abstract boolean canShowInActivity(Activity activity);
    /**
     * True when this network may load interstitials in the context at all.
     */
    protected abstract boolean canLoadInContext(Context context);
    protected abstract boolean isTestMode();
    /**
     * Shows the ready interstitial over the activity and tells whether it is on screen.
     */
    protected abstract boolean isShownInActivity(Activity activity);
    /**
     * Releases whatever the helper holds, so its next use starts afresh.
     */
    protected abstract void cleanup();
}
