/*
 * A lazily created shared instance that looks up the system vibrator on each call and runs it for
 * the given time.
 */
package com.jallafen.android.common.utils;

import android.content.Context;
import android.os.Vibrator;

import com.jallafen.android.common.app.Application;

/**
 * Vibrates the device (needs the VIBRATE permission).
 */
public class VibratorUtils {

    private static VibratorUtils sInstance;

    public static VibratorUtils getSharedInstance() {
        if (sInstance == null) {
            sInstance = new VibratorUtils();
        }
        return sInstance;
    }

    /**
     * Duration in milliseconds.
     */
    public void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service the call does nothing.
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }
}
