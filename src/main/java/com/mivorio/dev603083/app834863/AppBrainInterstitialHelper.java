/*
 * Reports the priority InterstitialPriority.APPBRAIN and the name "appbrain", but every check
 * returns false: it says it cannot show in an activity or load in a context, is not in test mode
 * and is not shown. cleanup() does nothing.
 */
package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.content.Context;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getPriority() { return InterstitialPriority.APPBRAIN; }
    @Override
    public final String getName() { return "appbrain"; }

    @Override
    protected final boolean canShowInActivity(Activity activity) { return false;}
    @Override
    protected final boolean canLoadInContext(Context context) { return false;}

    @Override
    protected final boolean isTestMode() { return false; }
    @Override
    protected final boolean isShownInActivity(Activity activity) {
        return false;
    }
    @Override
    protected final void cleanup() {

    }
}
