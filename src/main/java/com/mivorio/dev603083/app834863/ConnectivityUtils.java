package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check for callers that hold no Context.
 */
public final class ConnectivityUtils {
    /** The application context; AudioCacheService.onCreate sets it before any check is made. */
    static Context context;

    private ConnectivityUtils() {
    }

    /** True when a network connection is up. */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
