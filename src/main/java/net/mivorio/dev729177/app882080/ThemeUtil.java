/*
 * Static helpers over a Context: the colour comes from resolving the attribute through the
 * context's current theme, and the name comes from the application info's label as loaded by the
 * package manager.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.util.TypedValue;

/**
 * The theme's accent colour and the app's name, for the "listening to" text and the RSS detail
 * title.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * R.attr.colorAccent of the context's theme, or 0 when the theme does not resolve it.
     */
    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a theme reference is followed to its final value, so data holds
        // the colour itself.
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The application label. The int is not used.
     */
    public static String getAppName(Context context, int ignored) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
