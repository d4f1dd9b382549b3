package com.mivorio.dev603083.app834863;

/**
 * Priorities of the interstitial helpers; AdManager asks the lower values first.
 */
public final class InterstitialPriority {
    public static final int APPBRAIN = 10;

    private InterstitialPriority() {
    }
}
