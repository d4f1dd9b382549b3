package com.mivorio.dev603083.app834863;

/**
 * What the data binding compiler generates for an app: the ids of the bindable variables and
 * properties. The binding classes use the same numbers.
 */
public class BR {
    public static final int _all = 0;
    public static final int icon = 2;
    public static final int duration = 4;
    public static final int item = 9;
    public static final int subtitle = 10;
    public static final int title = 11;
    public static final int themeColor = 14;
    public static final int isPlaying = 32;
    public static final int parentBinding = 35;
    public static final int progress = 38;
    public static final int viewModel = 49;
    public static final int tintColor = 52;
}
