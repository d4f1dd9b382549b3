package com.mivorio.dev603083.app834863;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links the Website screens meet: the app's own links (scheme mivorio), links the
 * WebView loads itself, and the dial URI of a tel: link; also gives the text a link is shown as.
 */
final class UrlHelper {
    /**
     * Display texts longer than this are cut by formatUrl.
     */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlHelper() {
    }

    /**
     * True for the app's own links, e.g. mivorio://Website620819/index.html.
     */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * True for the schemes the WebView shows itself: http, https, file and about.
     */
    static boolean isWebViewUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /**
     * The link as a user reads it, with escapes decoded.
     */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a display text: drops a leading http:// or https:// and cuts a long rest to
     * MAX_DISPLAY_LENGTH characters ending in "...".
     */
    static String formatUrl(String displayUrl) {
        String text = displayUrl.replaceFirst("^https?://", "");
        if (text.length() > MAX_DISPLAY_LENGTH) {
            text = text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
        }
        return text;
    }

    /**
     * The dial URI of a tel: link, its number stripped of separators such as spaces, dashes and
     * brackets; for example tel:+1%20(555)%20123-4567 gives tel:+15551234567.
     */
    static Uri getPhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
