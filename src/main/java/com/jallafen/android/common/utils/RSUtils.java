package com.jallafen.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blur that hides content from guests: the bitmap is averaged down in blocks of SCALE pixels,
 * box-blurred there and stretched back, so text and numbers can't be read.
 */
public class RSUtils {

    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    /**
     * Blurs the (mutable) bitmap in place and returns it.
     */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int sw = (w + SCALE - 1) / SCALE, sh = (h + SCALE - 1) / SCALE;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Average each block, per channel (alpha, red, green, blue)
        float[][] small = new float[4][sw * sh];
        int[] counts = new int[sw * sh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y / SCALE) * sw + x / SCALE, p = pixels[y * w + x];
                for (int c = 0; c < 4; c++) {
                    small[c][i] += (p >>> (24 - 8 * c)) & 0xff;
                }
                counts[i]++;
            }
        }
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i < counts.length; i++) {
                small[c][i] /= counts[i];
            }
            for (int pass = 0; pass < 2; pass++) {
                small[c] = boxBlur(small[c], sw, sh, 1, sw);
                small[c] = boxBlur(small[c], sh, sw, sw, 1);
            }
        }

        // Stretch back with bilinear sampling between block centres
        for (int y = 0; y < h; y++) {
            float fy = Math.max(0, Math.min(sh - 1, (y + 0.5f) / SCALE - 0.5f));
            int y0 = (int) fy, y1 = Math.min(y0 + 1, sh - 1);
            float dy = fy - y0;
            for (int x = 0; x < w; x++) {
                float fx = Math.max(0, Math.min(sw - 1, (x + 0.5f) / SCALE - 0.5f));
                int x0 = (int) fx, x1 = Math.min(x0 + 1, sw - 1);
                float dx = fx - x0;
                int p = 0;
                for (int c = 0; c < 4; c++) {
                    float[] s = small[c];
                    float top = s[y0 * sw + x0] * (1 - dx) + s[y0 * sw + x1] * dx;
                    float bottom = s[y1 * sw + x0] * (1 - dx) + s[y1 * sw + x1] * dx;
                    p |= Math.min(255, Math.round(top * (1 - dy) + bottom * dy)) << (24 - 8 * c);
                }
                pixels[y * w + x] = p;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages over 2*RADIUS+1 neighbours along one axis (length values, step apart), for each of
     * the lines (lineStep apart); edges are clamped.
     */
    private static float[] boxBlur(float[] in, int length, int lines, int step, int lineStep) {
        float[] out = new float[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                float sum = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    sum += in[line * lineStep + Math.max(0, Math.min(length - 1, i + k)) * step];
                }
                out[line * lineStep + i * step] = sum / (2 * RADIUS + 1);
            }
        }
        return out;
    }
}
