package com.jallafen.android.common.utils;

import android.graphics.BitmapFactory;

public class CameraUtils {

    /**
     * The largest power of two that keeps both sides of the decoded image (outWidth, outHeight)
     * at or above the requested size; 1 when the image is already small.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
