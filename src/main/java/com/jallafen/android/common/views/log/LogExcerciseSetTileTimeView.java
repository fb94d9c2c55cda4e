/*
 * Shows the set form's time, a count of seconds, as three two-digit fields for hours, minutes and
 * seconds, and adds a start/stop stopwatch. The time changes in three ways: typed into a field and
 * committed when focus leaves, after a 150 ms debounce; picked in a dialog opened by the edit
 * button; or added up by a timer that ticks every 500 ms while started. Each way writes
 * setForm.setTime and then rewrites the fields. The typed and picked ways also notify the
 * selection delegate with "updated". Focusing a field, opening the picker and detaching from the
 * window all stop the timer, because a tick calls updateUi, which would overwrite the fields being
 * edited.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.timer.HandlerTimer;
import com.jallafen.android.common.utils.timer.TimerCallback;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.PressStateButton;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class LogExcerciseSetTileTimeView extends LogExcerciseSetTileView
        implements View.OnFocusChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = LogExcerciseSetTileTimeView.class.getSimpleName();

    @PIView
    private DSEditText hoursFieldView;

    @PIView
    private DSEditText minutesFieldView;

    @PIView
    private DSEditText secondsFieldView;

    @PIView
    private Button startButtonView;

    /**
     * One handler serves all three fields' focus listeners, so a focus change on any field cancels
     * the pending one from another field and only the last change within 150 ms runs.
     */
    private Handler debouncer = new Handler();
    /**
     * True from start() until stop(). The start button uses it to decide whether to start or stop.
     */
    private boolean isStarted = false;

    private HandlerTimer mTimer = new HandlerTimer();
    /**
     * Wall-clock time of the last tick, or of start(). Each tick adds only the real gap since
     * then, so a late tick does not lose time.
     */
    private Long lastTickTime;

    public LogExcerciseSetTileTimeView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_tile_time);
    }

    // View Setup -------------------------------------------------------------------------------------------

    @PIMethod
    private void setupSecondsFieldView(DSEditText fieldView) {
        // The listener goes on the inner EditText, not on the DSEditText wrapper, because
        // onFocusChangeDebounced casts the view it gets to EditText.
        fieldView.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupMinutesFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupHoursFieldView(DSEditText fieldView) {
        fieldView.getInputEditText().setOnFocusChangeListener(this);
    }

    @PIMethod
    private void setupEditButtonView(Button buttonView) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping first keeps the timer from changing the form while the dialog is open.
                stop();
                HourMinuteSecondPickerDialog pickerDialog = new HourMinuteSecondPickerDialog(getContext(), new HourMinuteSecondPickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(HourMinuteSecondView view) {

                        Integer newHours = view.getCurrentHour();
                        Integer newMinutes = view.getCurrentMinute();
                        Integer newSeconds = view.getCurrentSecond();

                        // For example, 1 h 2 m 3 s gives 3 + 2*60 + 1*3600 = 3723 seconds.
                        Integer newTime = newSeconds + newMinutes * 60 + newHours * 60 * 60;

                        setForm.setTime(newTime);
                        // %02d pads to two digits, so 5 becomes "05"; values of 100 or more show
                        // all their digits.
                        secondsFieldView.setInputText(String.format("%02d", newSeconds));
                        minutesFieldView.setInputText(String.format("%02d", newMinutes));
                        hoursFieldView.setInputText(String.format("%02d", newHours));

                        notifySelectionDelegate("updated","field","");
                    }
                });

                // Form time can hold fractional seconds, because the timer adds milliseconds. It
                // is cut to whole seconds before conversion, so 12.7 s becomes 12 and then 12000
                // ms.
                pickerDialog.setTotalTimeMillis(new Double(setForm.getTime()).intValue() * 1000);
                pickerDialog.setTitle(getContext().getString(R.string.alert_pick_time));
                pickerDialog.show();
            }
        });
    }

    @PIMethod
    private void onClickStartButtonView(PressStateButton startButtonView) {
        if (!isStarted)  start();
        else stop();
    }

    // View Lifecycle ---------------------------------------------------------------------------------------

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stopping and removing the callback keeps ticks from changing the form and views after
        // the tile has left the window.
        stop();
        mTimer.removeCallback();
    }

    // Focus Changes ----------------------------------------------------------------------------------------

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        // Drops any focus change that is still pending, so a focus hop between fields within 150
        // ms handles only the final state.
        debouncer.removeCallbacksAndMessages(null);
        debouncer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFocusChangeDebounced(v, hasFocus);
            }
        }, 150);
    }

    private void onFocusChangeDebounced(View v, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus pauses the stopwatch so ticks don't rewrite the text being typed.
            stop();
        }
        else {
            // Splits the stored time into parts. For example, 3723 s gives 3 seconds, 2 minutes
            // and 1 hour.
            Integer totalSeconds = new Double(setForm.getTime()).intValue();
            Integer oldSeconds = totalSeconds % 60;
            Integer oldMinutes = (totalSeconds / 60) % 60;
            Integer oldHours = totalSeconds / 3600;

            String text = ((EditText) v).getText().toString();
            // Only the field that lost focus is checked. If it is empty, all three fields are
            // restored from the form and nothing is committed.
            if (text.length() < 1) {
                //Revert to old state
                if (!secondsFieldView.getInputText().equals("" + oldSeconds)) {
                    secondsFieldView.setInputText(String.format("%02d", oldSeconds));
                }

                if (!minutesFieldView.getInputText().equals("" + oldMinutes)) {
                    minutesFieldView.setInputText(String.format("%02d", oldMinutes));
                }

                if (!hoursFieldView.getInputText().equals("" + oldHours)) {
                    hoursFieldView.setInputText(String.format("%02d", oldHours));
                }
            }
            else {

                // Each field is parsed, and empty or non-numeric text counts as 0. There is no
                // range check: 90 typed into seconds adds 90 s and shows "90" until updateUi
                // splits it again.
                Integer newSeconds = NumberUtils.toInt(secondsFieldView.getInputText(),0);
                Integer newMinutes = NumberUtils.toInt(minutesFieldView.getInputText(),0);
                Integer newHours = NumberUtils.toInt(hoursFieldView.getInputText(),0);

                Integer newTime = newSeconds + newMinutes * 60 + newHours * 60 * 60;

                setForm.setTime(newTime);
                secondsFieldView.setInputText(String.format("%02d", newSeconds));
                minutesFieldView.setInputText(String.format("%02d", newMinutes));
                hoursFieldView.setInputText(String.format("%02d", newHours));

                notifySelectionDelegate("updated", "field", "");
            }
        }
    }

    // Update UI --------------------------------------------------------------------------------------------

    @Override
    public void setData(Map data) {
        super.setData(data);

        // super.setData has already set setForm and drawn the overlay through its own private
        // updateUi. This class's updateUi then fills the time fields.
        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");

        updateUi();
    }

    /**
     * Also runs on every timer tick, so the fields follow the running time.
     */
    private void updateUi() {
        Integer totalSeconds = new Double(setForm.getTime()).intValue();
        Integer seconds = totalSeconds % 60;
        Integer minutes = (totalSeconds / 60) % 60;
        Integer hours = totalSeconds / 3600;

        secondsFieldView.setInputText(String.format("%02d", seconds));
        minutesFieldView.setInputText(String.format("%02d", minutes));
        hoursFieldView.setInputText(String.format("%02d", hours));

        secondsFieldView.setLabel("s");
        minutesFieldView.setLabel("m");
        hoursFieldView.setLabel("h");
    }

    // Timer Functions --------------------------------------------------------------------------------------

    public void start() {
        // The first start on a set with no time logged resets it to 0 and marks it as logged.
        // Later starts continue from the current time.
        if (!setForm.getDidLogTime()) {
            setForm.setTime(0D);
            setForm.setDidLogTime(true);
        }
        isStarted = true;
        // The reference point is reset here, so time spent stopped is not counted on the first
        // tick.
        lastTickTime = System.currentTimeMillis();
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
                Long thisTickTime = System.currentTimeMillis();
                Long elapsed = thisTickTime - lastTickTime;
                lastTickTime = thisTickTime;
                Double setTime = setForm.getTime();
                // The stored seconds are moved to milliseconds, the gap is added, and the sum is
                // moved back. For example, 12.0 s plus 503 ms gives (12000 + 503) / 1000 = 12.503
                // s.
                setForm.setTime((setTime * 1000 + elapsed) / 1000);
                updateUi();
            }
        });

        startButtonView.setText(getResources().getString(R.string.stop));
    }

    private void stop() {
        isStarted = false;
        mTimer.stop();

        startButtonView.setText(getResources().getString(R.string.start));
    }
}
