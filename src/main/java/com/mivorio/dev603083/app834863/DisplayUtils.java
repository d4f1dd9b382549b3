package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Screen size and theme lookups.
 */
public class DisplayUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, false)) {
            return 0;
        }
        return value.data;
    }

    /**
     * The primary text colour of the given theme, to be read with getColorValue.
     */
    public static TypedArray getThemeValue(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
    }

    /**
     * Reads and releases a colour looked up by getThemeValue; -1 when it is not set.
     */
    public static int getColorValue(TypedArray value) {
        int color = value.getColor(0, -1);
        value.recycle();
        return color;
    }
}
