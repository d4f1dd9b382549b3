package com.mivorio.dev603083.app834863;

import android.app.Activity;

/**
 * Tells whether a screen's parent screen can be navigated to. The parent of a detail screen is the
 * entry of its parent class names that its own class name extends with "_", so Podcast33400 is
 * the parent of Podcast33400_Episode.
 */
public class ParentChecker {

    /**
     * Only the "material" navigation style, the one with an Up arrow, reaches a parent screen.
     */
    public boolean isReachable(Activity activity, String style) {
        return "material".equals(style) && getParent(activity) != null;
    }

    /**
     * The parent screen's class, or null when there is none.
     */
    static Class<?> getParent(Activity activity) {
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        String name = activity.getClass().getSimpleName();
        for (String parent : ((MivorioActivity) activity).getParentClassNamesArray()) {
            if (name.startsWith(parent + "_")) {
                try {
                    return Class.forName(activity.getPackageName() + "." + parent);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
