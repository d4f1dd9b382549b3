package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.content.Intent;

/**
 * What to do once the interstitial step is over: start the intent from the activity.
 */
public class InterstitialAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public InterstitialAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
