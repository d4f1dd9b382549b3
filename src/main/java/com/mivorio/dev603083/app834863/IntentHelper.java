package com.mivorio.dev603083.app834863;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities the Website screens send links to: the app's own screens, messaging apps
 * and any app that views a URL.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens an app link mivorio://Screen/page: starts the app's activity Screen (a simple class name
     * such as Website620819) and passes /page, when there is one, as its NAVIGATION_PAGE extra.
     * Returns false when the app has no such activity.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if ((page != null) && (page.length() > 1)) {
            intent.putExtra("com.mivorio.dev603083.app834863.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the intent that writes a message to the number of an sms: or smsto: link under the
     * given scheme; a body=... query becomes the message text.
     */
    static Intent createIntent(Uri uri, String scheme) {
        String number = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int queryStart = number.indexOf('?');
        if (queryStart >= 0) {
            for (String param : number.substring(queryStart + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring(5));
                }
            }
            number = number.substring(0, queryStart);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the URL in another app; throws ActivityNotFoundException when no app can view it.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
