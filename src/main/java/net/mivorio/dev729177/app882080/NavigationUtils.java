/*
 * Starts an activity from another activity through one static helper; the class cannot be
 * instantiated.
 */
package net.mivorio.dev729177.app882080;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen from an activity. ActivityNotFoundException reaches the caller.
 */
public final class NavigationUtils {

    private NavigationUtils() {
    }

    public static void navigateTo(Activity activity, Intent intent) {
        // Launches the intent as given, with no flags added or resolution checked first.
        activity.startActivity(intent);
    }
}
