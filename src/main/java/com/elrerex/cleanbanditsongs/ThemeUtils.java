/*
 * Reads values from Android themes, through resolveAttribute or styled attribute arrays, and
 * builds the colours the mode indicators use. getForegroundColor picks a readable colour for a
 * background, and getActiveColor averages that colour with the theme colour.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme and derives tints from them.
 */
public final class ThemeUtils {

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute pointing at another attribute resolves
        // to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour of a (toolbar) theme: its colorPrimary, 0 when the theme has none. */
    public static int getThemeColor(Context context, int themeId) {
        // Reads colorPrimary from the style resource themeId itself, not from the context's
        // current theme.
        TypedArray a = context.obtainStyledAttributes(themeId, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        // The colour is copied out before the TypedArray is recycled for reuse.
        a.recycle();
        return color;
    }

    /** A foreground colour readable on the given background: light on dark, dark on light. */
    public static int getForegroundColor(int backgroundColor) {
        // Relative luminance weights of sRGB (ITU-R BT.709) on the 0-255 channels.
        double luminance = 0.2126 * Color.red(backgroundColor) + 0.7152 * Color.green(backgroundColor)
                + 0.0722 * Color.blue(backgroundColor);
        // A pure blue background gives 0.0722 × 255 ≈ 18 and takes the light colour; yellow (255,
        // 255, 0) gives about 237 and takes the dark one.
        return luminance < 128 ? 0xdfffffff : 0xde000000;
    }

    /**
     * The second tint of the mode indicators: the foreground blended half way into the theme
     * colour, so it reads as dimmed next to the full foreground colour.
     */
    public static int getActiveColor(int themeColor, int foregroundColor) {
        // Each channel, alpha included, is the integer mean of the two colours: red 63 and red 255
        // give 159.
        return Color.argb(
                (Color.alpha(themeColor) + Color.alpha(foregroundColor)) / 2,
                (Color.red(themeColor) + Color.red(foregroundColor)) / 2,
                (Color.green(themeColor) + Color.green(foregroundColor)) / 2,
                (Color.blue(themeColor) + Color.blue(foregroundColor)) / 2);
    }

    /** The colour a theme attribute resolves to, 0 when the theme does not set it. */
    public static int getColorAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
