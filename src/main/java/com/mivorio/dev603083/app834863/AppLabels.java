package com.mivorio.dev603083.app834863;

import android.content.Context;

/**
 * Finds the app's top-level screens in R.array.activity_000_classes (class names relative to the
 * package) and their labels in the parallel R.array.activity_000_labels.
 */
public class AppLabels {

    /**
     * Index of the calling screen in the screen array, or -1 when it is not a top-level screen.
     */
    public static int getLabel(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String prefix = context.getPackageName() + ".";
        for (int index = 0; index < classes.length; index++) {
            if (context.getClass().getName().equals(prefix + classes[index])) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Label of the screen at the given index of the screen array.
     */
    public static String getLabel(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_labels)[index];
    }
}
