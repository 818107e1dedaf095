/*
 * Builds a VIEW intent for the parsed URL and starts it from whatever context the caller passes.
 */
package net.mivorio.dev729177.app882080;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the browser. ActivityNotFoundException reaches the caller, which shows
 * error_loading_url.
 */
public final class BrowserUtils {

    private BrowserUtils() {
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so without NEW_TASK
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
