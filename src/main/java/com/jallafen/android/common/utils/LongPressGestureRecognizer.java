/*
 * Watches touches on a view. A press schedules a long-press callback after the system timeout, a
 * release or cancel removes it, and a long press that fired swallows the release. One instance
 * holds the state of a single touch at a time.
 */
package com.jallafen.android.common.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports a long press to its delegate once. When the long press fired, the
 * release is consumed so the view's click does not run as well.
 */
public class LongPressGestureRecognizer implements View.OnTouchListener {

    public interface LongPressDelegate {
        void onButtonLongPress(View view);
    }

    private final LongPressDelegate mDelegate;
    private Runnable mLongPress;
    /**
     * True once the long press has run during the current touch; reset on each new press.
     */
    private boolean mFired;

    public LongPressGestureRecognizer(LongPressDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFired = false;
                mLongPress = new Runnable() {
                    @Override
                    public void run() {
                        mFired = true;
                        mDelegate.onButtonLongPress(view);
                    }
                };
                view.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                // Not consuming the press lets the view still show its pressed state and handle a
                // normal click.
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(mLongPress);
                if (mFired) {
                    view.setPressed(false);
                    // After a long press, clearing the pressed state and consuming the release
                    // keeps the click from running.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
