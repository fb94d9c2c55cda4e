/*
 * A stopwatch or countdown with a time display, a start/stop label and a tappable time area.
 * HandlerTimer ticks add or subtract the real time elapsed since the previous tick to mTotalTime,
 * in milliseconds. A countdown that reaches zero or below stops and returns to mStartTime. Tapping
 * the time stops the timer and opens a picker that sets both values. TimeListener hears starts,
 * stops, picked values and finished countdowns, while OnValueChangedListener gets the running
 * total on each tick that does not finish the countdown.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.concurrent.TimeUnit;

public class TimerView extends RelativeLayout {
    @PIView
    public TextView stopStart, timeText, headerText, timeDisplay;

    private OnValueChangedListener onValueChangedListener;
    private TimeListener mTimeListener;

    /**
     * Drives onTick once start has set the callback; isStarted records whether it should be
     * running.
     */
    private HandlerTimer mTimer = new HandlerTimer();
    private boolean isCountingUp = true;
    private boolean isStarted = false;

    public static final String VALUE_TYPE_TIME = "time";
    public static final String VALUE_TYPE_TIME_SET = "time_set";

    /**
     * All values are in milliseconds. mPreviousTime is the clock at the last tick, mTotalTime is
     * the shown total, and mStartTime is what a finished countdown returns to.
     */
    private long
            mPreviousTime = 0,
            mTotalTime = 0,
            mStartTime = 0;

    public TimerView(Context context) {
        super(context);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes ticks for a timer that was running when it was detached. mPreviousTime is kept,
        // so the first tick also counts the time spent detached.
        if (isStarted) {
            mTimer.start(500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The value listener is dropped and the ticks pause until the view is attached again.
        // mTimeListener is left as it is.
        onValueChangedListener = null;
        mTimer.stop();
        super.onDetachedFromWindow();
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_timer);

        int pad = DeviceInfo.dip(5, context);
        this.setPadding(pad, pad, pad, pad);
    }

    public void setTimeListener(TimeListener timeListener) {
        mTimeListener = timeListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.onValueChangedListener = onValueChangedListener;
    }

    public void setData(String header, String startText, String timeText) {
        stopStart.setText(startText);
        this.timeText.setText(timeText);
        headerText.setText(header);
    }

    public void setTime(String time) {
        timeDisplay.setText(time);
    }

    /**
     * startTime is in seconds. For a countdown it becomes both the total and the reset value: 90
     * gives 90000 ms for each. Counting up sets mStartTime to the current clock instead.
     */
    public void setCountingUp(boolean countingUp, long startTime) {
        this.isCountingUp = countingUp;
        if(!this.isCountingUp) {
            mStartTime = startTime * 1000;
        } else {
            mStartTime = System.currentTimeMillis();
        }
        mTotalTime = startTime * 1000;
        this.setTime(DateUtils.getTimerTime(startTime * 1000));
    }

    public void start() {
        // Set to now first, so the first tick measures only the time since this start.
        mPreviousTime = System.currentTimeMillis();
        mTimer.start(500);
        mTimer.setCallback(new TimerCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onTick() {
                // Uses the real elapsed time rather than the 500 passed to the timer, so late
                // ticks cause no drift. Example: a countdown at 90000 with the previous tick at
                // 10000 and this one at 10520 drops to 89480.
                long curTime = System.currentTimeMillis();

                if(!isCountingUp) {
                    mTotalTime -= (curTime - mPreviousTime);
                } else {
                    mTotalTime += (curTime - mPreviousTime);
                }
                timeDisplay.setText(DateUtils.getTimerTime(mTotalTime));
                mPreviousTime = curTime;

                // Once the total reaches zero or below, reset runs and the value listener is
                // skipped for this tick.
                if(mTotalTime <= 0) {
                    reset();
                } else {
                    if (onValueChangedListener != null) {
                        onValueChangedListener.onValueChanged(mTotalTime, VALUE_TYPE_TIME);
                    }
                }
            }
        });
        stopStart.setText(getResources().getString(R.string.stop));
        isStarted = true;
        if(mTimeListener != null) {
            mTimeListener.onStart(this);
        }
    }

    private void reset() {
        // The order matters: stop first reports the final total, still zero or below, to onStop.
        // Then the display and total go back to mStartTime, and only after that does
        // onTimerFinished fire.
        stop();
        timeDisplay.setText(DateUtils.getTimerTime(mStartTime));
        mPreviousTime = 0;
        mTotalTime = mStartTime;
        if(mTimeListener != null) {
            mTimeListener.onTimerFinished(this);
        }
    }

    /**
     * Reports the current total to the listener on every call, including the stops made by reset
     * and by opening the picker.
     */
    public void stop() {
        mTimer.stop();
        stopStart.setText(getResources().getString(R.string.start));
        isStarted = false;
        if(mTimeListener != null) {
            mTimeListener.onStop(this, mTotalTime);
        }
    }

    public boolean isCountingUp() {
        return isCountingUp;
    }

    /**
     * Toggles between stop and start according to isStarted.
     */
    @PIMethod(id = R.id.stopStart)
    private void onClickStopStart() {
        if(isStarted) {
            stop();
        } else {
            start();
        }
    }

    @PIMethod(id = R.id.time_container)
    private void onClickTimeContainer() {
        // Stops first, so no tick changes mTotalTime while the picker is open.
        stop();
        HourMinuteSecondPickerDialog mHourMinuteSecondPickerDialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(HourMinuteSecondView hourMinuteSecondView) {
                int hour = hourMinuteSecondView.getCurrentHour();
                int minute = hourMinuteSecondView.getCurrentMinute();
                int second = hourMinuteSecondView.getCurrentSecond();

                // Example: 1 hour, 2 minutes and 3 seconds gives 3600000 + 120000 + 3000 = 3723000
                // ms.
                mTotalTime = TimeUnit.HOURS.toMillis(hour) +
                                TimeUnit.MINUTES.toMillis(minute) +
                                TimeUnit.SECONDS.toMillis(second);
                // Store this for if we reset.
                mStartTime = mTotalTime;
                timeDisplay.setText(DateUtils.getTimerTime(mTotalTime));

                if (mTimeListener != null)
                    mTimeListener.onValueSet(TimerView.this, mTotalTime);
            }
        });

        // The picker opens on the current total, and choosing a time does not restart the timer.
        mHourMinuteSecondPickerDialog.setTotalTimeMillis(mTotalTime);
        mHourMinuteSecondPickerDialog.setTitle(getContext().getString(R.string.alert_select_time));
        mHourMinuteSecondPickerDialog.show();
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public void setHeaderVisibility(int visibility) {
        headerText.setVisibility(visibility);
    }

    /**
     * Callbacks from TimerView: onStart after start, onStop with the total on any stop, onValueSet
     * after a picker choice, and onTimerFinished after a countdown resets.
     */
    public interface TimeListener {
        public void onStart(TimerView timerView);
        public void onStop(TimerView timerView, long finishTime);
        public void onValueSet(TimerView timerView, long time);
        public void onTimerFinished(TimerView timerView);
    }
}
