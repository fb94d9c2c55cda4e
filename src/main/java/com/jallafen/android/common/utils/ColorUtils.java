package com.jallafen.android.common.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Subtracts delta (0..255 scale) from red, green and blue, clamping at 0; alpha is kept.
     */
    public static int darkerColorWithDelta(int color, float delta) {
        return Color.argb(Color.alpha(color),
                (int) Math.max(Color.red(color) - delta, 0),
                (int) Math.max(Color.green(color) - delta, 0),
                (int) Math.max(Color.blue(color) - delta, 0));
    }
}
