package com.mivorio.dev603083.app834863;

import android.app.Activity;

/**
 * Counts the app's started and not yet stopped screens, so that it is known whether any of them
 * is still visible.
 */
public class ActivityLifecycle {
    private static int startedActivities;

    public static void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    public static void onActivityStopped(Activity activity) {
        startedActivities--;
    }
}
