/*
 * Lets the user enter a duration as hours, minutes and seconds on three number pickers. Each
 * constructor calls setupUI, which inflates the layout and at once configures the pickers, so the
 * inflate must already have bound the annotated picker fields. setTime pushes a duration into the
 * pickers, and the three getters read each field back separately.
 */
package com.jallafen.android.common.views.dialogviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.jallafen.android.common.R;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

/**
 * Three number pickers for a duration: hours 0 to 99 (a duration can pass 23 hours), minutes and
 * seconds 0 to 59. A typed value is taken when the picker loses focus, as on clearFocus.
 */
public class HourMinuteSecondView extends LinearLayout {

    @PIView
    private NumberPicker hourPicker;

    @PIView
    private NumberPicker minutePicker;

    @PIView
    private NumberPicker secondPicker;

    public HourMinuteSecondView(Context context) {
        super(context);
        setupUI(context);
    }

    public HourMinuteSecondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public HourMinuteSecondView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_hour_minute_second);
        setupPicker(hourPicker, 99);
        setupPicker(minutePicker, 59);
        setupPicker(secondPicker, 59);
    }

    /**
     * Every picker starts at 0, formats values with the shared two-digit formatter and steps every
     * 100 ms while a button is held.
     */
    private void setupPicker(NumberPicker picker, int max) {
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(WorkoutTimePicker.getTwoDigitFormatter());
        picker.setOnLongPressUpdateInterval(100);
    }

    /**
     * Hours above 99 show as 99.
     */
    public void setTime(int hours, int minutes, int seconds) {
        // Only hours are clamped, so 120 becomes 99; minutes and seconds go to the pickers
        // unchecked.
        hourPicker.setValue(Math.min(hours, hourPicker.getMaxValue()));
        minutePicker.setValue(minutes);
        secondPicker.setValue(seconds);
    }

    /**
     * Each getter boxes the picker's int value, so none of them returns null.
     */
    public Integer getCurrentHour() {
        return hourPicker.getValue();
    }

    public Integer getCurrentMinute() {
        return minutePicker.getValue();
    }

    public Integer getCurrentSecond() {
        return secondPicker.getValue();
    }
}
