package com.mivorio.dev603083.app834863;

import android.net.Uri;

/**
 * Prepares the URIs the Website screens hand to other apps.
 */
final class UriConverter {

    private UriConverter() {
    }

    /**
     * Returns the URI with its scheme in lower case, as intent filters match schemes that way.
     * The flags are the per-scheme values the screens pass (5432 for tel, sms and market, 5418 for
     * mailto and geo, 5383 for vnd.youtube); what they once selected is not known, so they do not
     * change the result.
     */
    static Uri convert(Uri uri, int flags) {
        return uri.normalizeScheme();
    }

    /**
     * The form of a link an outside app opens: a link without a scheme gets http://, any other is
     * converted as by convert.
     */
    static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
