/*
 * Builds a DSEditTextDistance on the application context and sends raw touch events straight to
 * its input wrapper view. Each case checks that a tap empties the current text. The second case
 * runs at xxhdpi and lets the finger drift between down and up.
 */
package com.jallafen.android.common.views;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.jallafen.android.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DSEditTextDistanceTest {

    /** A tap on the number clears it for typing anew. */
    @Test
    public void tapClearsTheInput() {
        DSEditTextDistance field = new DSEditTextDistance(RuntimeEnvironment.getApplication());
        field.setInputText("5.5");
        // Both events share one timestamp, so down and then up at the same spot form a plain tap.
        long now = SystemClock.uptimeMillis();
        field.findViewById(R.id.inputWrapperView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.findViewById(R.id.inputWrapperView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // An empty string shows that the earlier "5.5" was dropped, not edited.
        assertEquals("", field.getInputText());
    }

    /** On a dense screen a tap whose finger shifts by a pixel or two is still a tap. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void tapClearsTheInputOnADenseScreen() {
        DSEditTextDistance field = new DSEditTextDistance(RuntimeEnvironment.getApplication());
        field.setInputText("5.5");
        long now = SystemClock.uptimeMillis();
        // The finger moves from x=300 to x=302. At xxhdpi's 3x density that is under one
        // density-independent pixel, yet the tap must still clear the field.
        field.findViewById(R.id.inputWrapperView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 0, 0));
        field.findViewById(R.id.inputWrapperView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 302, 0, 0));
        field.findViewById(R.id.inputWrapperView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 302, 0, 0));
        assertEquals("", field.getInputText());
    }
}
