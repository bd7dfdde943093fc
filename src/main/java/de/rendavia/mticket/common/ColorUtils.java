/*
 * Turns a colour string into a packed ARGB int with the platform parser, which throws
 * IllegalArgumentException for a string it cannot read.
 */
package de.rendavia.mticket.common;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" as an ARGB colour.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
