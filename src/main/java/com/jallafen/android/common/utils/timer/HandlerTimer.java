package com.jallafen.android.common.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats onTick on the main thread every interval until stopped. The callback is read at each
 * tick, so it may be set after start().
 */
public class HandlerTimer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TimerCallback mCallback;
    private long mInterval;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, mInterval);
            if (mCallback != null) {
                mCallback.onTick();
            }
        }
    };

    /**
     * A restart drops the pending tick first, so ticks never come twice as often.
     */
    public void start(long intervalMs) {
        mHandler.removeCallbacks(mTick);
        mInterval = intervalMs;
        mHandler.postDelayed(mTick, intervalMs);
        if (mCallback != null) {
            mCallback.onStart();
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        if (mCallback != null) {
            mCallback.onStop();
        }
    }

    public void setCallback(TimerCallback callback) {
        mCallback = callback;
    }

    public void removeCallback() {
        mCallback = null;
    }
}
