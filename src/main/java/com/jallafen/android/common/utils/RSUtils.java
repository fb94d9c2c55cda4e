package com.jallafen.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Blur that hides content from guests: the bitmap is scaled down by SCALE and stretched back with
 * filtering, so text and numbers can't be read.
 */
public class RSUtils {

    private static final int SCALE = 8;

    /**
     * Blurs the (mutable) bitmap in place and returns it.
     */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w / SCALE + 1, h / SCALE + 1, true);
        bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(bitmap).drawBitmap(small, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        small.recycle();
        return bitmap;
    }
}
