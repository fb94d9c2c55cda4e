/*
 * A number-entry field for distances, built on DSEditText, which inflates its own layout, only
 * accepts numeric input, and routes taps into the text field. A tap on the input wrapper or the
 * focus button clears the field, focuses it and shows the keyboard. A horizontal drag on the
 * wrapper past the paging touch slop counts as a swipe, so it does nothing. The toggle button
 * reports a unit press to a delegate that is held only weakly.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.ref.WeakReference;

public class DSEditTextDistance extends DSEditText {

    /**
     * A weak reference, so this view never keeps its delegate alive; once the delegate is
     * collected, unit presses are silently dropped.
     */
    private WeakReference<EditTextDistanceDelegate> delegateRef;

    @PIView
    private ViewGroup inputWrapperView;

    @PIView
    private Button toggleButtonView;

    public DSEditTextDistance(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DSEditTextDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DSEditTextDistance(Context context) {
        super(context);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_edit_text_distance);

        setOrientation(HORIZONTAL);

        // Layout previews stop after inflation, because the superclass input field is only
        // configured on a real device.
        if (isInEditMode()) {
            return;
        }

        // Restricts typing to digits via the superclass input field, and makes the inner EditText
        // focusable so the requestFocus calls below can take effect.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        getInputEditText().setFocusable(true);
    }

    @PIMethod
    private void setupInputWrapperView(ViewGroup inputWrapperView) {
        // The listener state persists across gestures: mPreviousX holds the last down position and
        // wasFromMove marks the current gesture as a drag.
        inputWrapperView.setOnTouchListener(new OnTouchListener() {
            private float mPreviousX;
            private boolean wasFromMove = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN falls through to return true, which claims the gesture so that MOVE
                // and UP events are delivered here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPreviousX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a tap clears and focuses the field, never a swipe. For example, a down
                    // at x=100 and an up at x=105 with no qualifying move focuses the input.
                    if (!wasFromMove) {
                        ViewUtils.showKeyboard(view.getContext());
                        DSEditText viewAsDSEditText = DSEditTextDistance.this;
                        viewAsDSEditText.getInputEditText().requestFocus();
                        viewAsDSEditText.getInputEditText().setText("");
                    }
                    // Reset on every UP, so the next gesture starts as a tap.
                    wasFromMove = false;
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(
                            ViewConfiguration.get(getContext()));

                    // A down at exactly x=0 leaves mPreviousX at 0, which skips drag detection.
                    // Otherwise, with a slop of 24 px, a down at 100 and a move to 130 (distance
                    // 30) marks a drag.
                    if (mPreviousX != 0 && Math.abs(event.getX() - mPreviousX) > touchSlop) {
                        wasFromMove = true;
                    }

                    return false;
                }
                return true;
            }
        });
    }

    @PIMethod
    private void onClickToggleButtonView(Button buttonView) {
        notifyDelegate();
    }

    @PIMethod
    private void onClickFocusButtonView(Button buttonView) {
        ViewUtils.showKeyboard(getContext());
        input.requestFocus();
        input.setText("");
    }

    public void setEditTextDistanceDelegate(EditTextDistanceDelegate delegate) {
        this.delegateRef = new WeakReference<EditTextDistanceDelegate>(delegate);
    }

    private void notifyDelegate() {
        if (delegateRef != null) {
            EditTextDistanceDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.onDistanceUnitPress(this);
            }
        }
    }

    /**
     * Never intercepts, so child views such as the buttons and the wrapper's touch listener
     * receive all events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /*
     * Delegate
     */

    public interface EditTextDistanceDelegate {
        public void onDistanceUnitPress(View view);
    }
}
