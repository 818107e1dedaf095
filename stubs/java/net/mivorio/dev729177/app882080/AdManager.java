package net.mivorio.dev729177.app882080;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build cannot have: no SDK, no network. It leaves the
 * screens' ad container empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Empties the container; null is allowed.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /**
     * Same as loadAd.
     */
    public static void loadAdWithPlacement(Activity activity, LinearLayout container,
            AdConfig.AdPlacement placement, boolean suppressAdmob) {
        loadAd(activity, container);
    }

    public static void refresh() {
    }
}
