/*
 * Static helpers that read colours from a theme for the radio controls. obtainAttributes fetches
 * textColorPrimary from a style. getForegroundColor or getContrastColor then uses the array and
 * recycles it, so each array goes to exactly one of them.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads the toolbar theme's colours, for the radio controls.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The theme's reference value for attr, or 0.
     */
    public static int getThemeResId(Context ctx, int attr) {
        // Returns 0 when the current theme does not set attr or sets it to a plain value.
        TypedArray a = ctx.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static TypedArray obtainAttributes(Context ctx, int themeRes) {
        // Only textColorPrimary is requested, so the colour sits at index 0. The caller must
        // recycle the array, usually by passing it to one of the methods below.
        return ctx.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
    }

    /**
     * The colour at index 0, white by default. Recycles the array.
     */
    public static int getForegroundColor(TypedArray a) {
        // Falls back to white when the style does not define the attribute.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * Black on a light bg, white on a dark one, both at 87% alpha. Recycles the array.
     */
    public static int getContrastColor(TypedArray a, int bg) {
        // Recycled without being read, because the result depends only on bg.
        a.recycle();
        // 0xDE is 222 of 255, about 87% opacity. Backgrounds with luminance above 0.5 get black
        // text, darker ones white.
        return ColorUtils.calculateLuminance(bg) > 0.5 ? 0xDE000000 : 0xDEFFFFFF;
    }
}
