/*
 * Header shown while a workout is being logged. It holds a stats panel, a total-time timer that
 * counts up and a rest timer that counts down, and keeps them in step with the CurrentWorkoutForm
 * singleton. That singleton holds the current workout form, the total and rest times, and whether
 * the total timer is running. setupUI registers this view as listener of both timers and of
 * CurrentWorkoutForm, and onDetachedFromWindow removes those registrations. Timer callbacks write
 * stopped or edited values back into the singleton. initialize stops and clears any earlier
 * workout before it installs a new form and starts the total timer, and resume rebuilds both
 * timers from the stored state.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.interfaces.OnValueChangedListener;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.TimerView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.jallafen.android.common.workoutForm.CurrentWorkoutForm;
import com.jallafen.android.common.workoutForm.StatsListener;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;

/*
 * LogWorkoutHeaderView
 * - Represents the UI header when logging a workout
 * - Handles workout timers and user level data
 */

public class LogWorkoutHeaderView extends RelativeLayout implements TimerView.TimeListener, StatsListener {

    /**
     * Bound by PowerInflater.inflate in setupUI, which uses them right after inflating, so the
     * layout must contain all three.
     */
    @PIView private UserWorkoutStatsView userStatsView;
    @PIView private TimerView totalWorkoutTime;
    @PIView private TimerView restTimer;
    /**
     * Gates stats redraws. It starts true, so stats update until a caller turns it off.
     */
    private Boolean shouldUpdateUi = true;

    public LogWorkoutHeaderView(Context context) {
        super(context);
        // All three constructors run setupUI, so each instance inflates its layout and adds itself
        // once as a CurrentWorkoutForm listener.
        setupUI(context);
    }

    public LogWorkoutHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LogWorkoutHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(final Context context) {
        // Use PowerInflater to load view
        PowerInflater.inflate(this, context, R.layout.view_log_workout_header);

        // Setup workout timer
        totalWorkoutTime.setData(
                getResources().getString(R.string.total_workout_time),
                getResources().getString(R.string.start),
                getResources().getString(R.string.edit_time)
        );
        // This view is the listener for both timers, so every callback checks which timer fired
        // with equals.
        totalWorkoutTime.setTimeListener(this);

        // Setup rest timer
        restTimer.setData(
                getResources().getString(R.string.rest_timer),
                getResources().getString(R.string.start),
                getResources().getString(R.string.set_time)
        );
        restTimer.setTimeListener(this);

        // Style stats view
        userStatsView.setBackgroundColor(Color.WHITE);

        // Notify when total workout time is updated
        setTotalWorkoutTimeChangeListener(CurrentWorkoutForm.getInstance());

        // Listen for updates
        CurrentWorkoutForm.addListener(this);
    }

    /*
     * setShouldUpdateUi
     * - Only do UI work when enabled
     */
    public void setShouldUpdateUi(Boolean shouldUpdateUi) {
        this.shouldUpdateUi = shouldUpdateUi;

        // Turning updates back on refreshes at once, so stats changes skipped while updates were
        // off are caught up.
        if(shouldUpdateUi) {
            updateLogStats();
        }
    }

    /*
     * updateLogStats
     * - Change state based on workout data
     */
    @Override
    public void updateLogStats() {
        if(shouldUpdateUi) {
            // Update stats
            UserWorkoutFormObject workoutForm = CurrentWorkoutForm.getWorkoutForm();
            // Reads the singleton's form at call time, so the panel always shows the current
            // workout.
            userStatsView.setStatsObject(workoutForm);
        }
    }

    /*
     * setTime
     * - Update the time of the timer view
     */
    public void setTime(long totalSeconds, long restSeconds) {
        FZLog.d("LogWorkoutHeaderView", "TotalWorkoutTime: " + totalSeconds);

        totalWorkoutTime.setCountingUp(true, totalSeconds);
        // The stats panel gets the same elapsed seconds as the total timer.
        userStatsView.setTime(totalSeconds);
        restTimer.setCountingUp(false, restSeconds);
    }

    public void setTotalTime(long totalSeconds) {
        FZLog.d("LogWorkoutHeaderView", "TotalWorkoutTime: " + totalSeconds);

        totalWorkoutTime.setCountingUp(true, totalSeconds);
        userStatsView.setTime(totalSeconds);
    }

    /*
     * setRestTime
     * - Sets the rest time on the timer view
     */
    public void setRestTime(long restSeconds) {
        restTimer.setCountingUp(false, restSeconds);
        // Stored as seconds times 1000; for example, 60 is stored as 60000.
        CurrentWorkoutForm.setRestTime(restSeconds * 1000);
    }

    /*
     * setTotalWorkoutTimeChangeListener
     * - Set callback for total time timer view
     */
    private void setTotalWorkoutTimeChangeListener(OnValueChangedListener listener) {
        totalWorkoutTime.setOnValueChangedListener(listener);
    }

    public void startTotalWorkoutTimer() {
        totalWorkoutTime.start();
    }

    /*
     * getTotalTime
     * - Returns the total time in milliseconds
     */
    public long getTotalTime() {
        return CurrentWorkoutForm.getTotalWorkoutTime();
    }

    /*
     * getRestTime
     * - Returns the rest time
     */
    public long getRestTime() {
        return CurrentWorkoutForm.getRestTime();
    }

    public long getStartTime() {
        return totalWorkoutTime.getStartTime();
    }


    @Override
    public void onStart(TimerView timer) {
        // Only the total timer's start changes shared state; starting the rest timer records
        // nothing.
        if (timer.equals(totalWorkoutTime)) {
            CurrentWorkoutForm.setTotalTimerIsRunning(true);
        }
    }

    @Override
    public void onStop(TimerView timer, long totalTime) {
        if (timer.equals(totalWorkoutTime)) {
            // Stores the final total, marks the timer as not running, then stops the form's
            // logging clock, so resume can rebuild the time from the stored total.
            CurrentWorkoutForm.setTotalWorkoutTime(totalTime);
            CurrentWorkoutForm.setTotalTimerIsRunning(false);
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();

        } else if (timer.equals(restTimer)) {
            CurrentWorkoutForm.setRestTime(restTimer.getStartTime());
        }
    }

    @Override
    public void onValueSet(TimerView timer, long totalTime) {
        if (timer.equals(totalWorkoutTime)) {
            CurrentWorkoutForm.setTotalWorkoutTime(totalTime);
            // Also notifies the singleton as a value-changed listener with the "time_set" tag, the
            // same listener that setupUI attached to the total timer.
            CurrentWorkoutForm.getInstance().onValueChanged(totalTime,"time_set");

        } else if (timer.equals(restTimer)) {
            CurrentWorkoutForm.setRestTime(totalTime);
        }
    }

    @Override
    public void onTimerFinished(TimerView timer) {
        // Only a countdown timer can raise this alert, and in this view that is the rest timer.
        // The alert shows a dialog, and it vibrates for 5000 ms only when the user's vibrate
        // setting is on.
        if (timer.isCountingUp() == false) {
            DialogModule.makeDialog(getContext(), getContext().getString(R.string.rest_timer_finished_message),
                    getContext().getString(R.string.rest_timer_finished_title), getContext().getString(R.string.close), null);

            // Alert using vibrator
            if(UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired()) {
                VibratorUtils.getSharedInstance().vibrate(5000L);
            }
        }
    }

    public void stopRestTimer() {
        restTimer.stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering keeps the singleton and the timers from calling back into a view that is
        // no longer on screen.
        CurrentWorkoutForm.removeListener(this);
        if (totalWorkoutTime != null) {
            totalWorkoutTime.setTimeListener(null);
        }
        if (restTimer != null) {
            restTimer.setTimeListener(null);
        }
    }

    public void setStats(UserWorkoutFormObject workoutFormObject) {
        this.userStatsView.setStatsObject(workoutFormObject);
    }

    /**
     * Static, so callers without a header instance read the same shared form.
     */
    public static UserWorkoutFormObject getWorkoutForm() {
        return CurrentWorkoutForm.getWorkoutForm();
    }

    public void initialize(UserWorkoutFormObject workoutForm) {
        // Order matters: stop the old timers and logging clock, clear the singleton, and only then
        // install the new form.
        stop();
        destroy();
        CurrentWorkoutForm.setWorkoutForm(workoutForm);
        setRestTime(60);
        // The form stores milliseconds, so for example 125000 becomes 125 seconds on the timer.
        setTotalTime(workoutForm.getTotalWorkoutTime() / 1000);
        startTotalWorkoutTimer();
    }

    public void resume() {
        setRestTime(getRestTime());

        if (!CurrentWorkoutForm.getTotalTimerIsRunning()) {
            // While the timer is paused, the start is moved back so that now minus start equals
            // the stored total. For example, a stored 300000 ms puts the start 300 s in the past.
            long startTime = System.currentTimeMillis() - CurrentWorkoutForm.getTotalWorkoutTime();
            getWorkoutForm().setStartLoggingTime(startTime);
        }

        // When the timer was running, the original start is kept, so the elapsed time includes the
        // time spent away from the screen.
        long difference = (System.currentTimeMillis() - getWorkoutForm().getStartLoggingTime())/1000;
        setTotalTime(difference);
        if (CurrentWorkoutForm.getTotalTimerIsRunning()) {
            // The total timer is restarted only if it was running, so a paused workout stays
            // paused.
            startTotalWorkoutTimer();
        }
    }

    public static void destroy() {
        // Does nothing when no form is set, so calling it twice is harmless.
        if (CurrentWorkoutForm.getWorkoutForm() != null) {
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
            CurrentWorkoutForm.clear();
        }
    }

    public void stop() {
        // The timers are stopped only when a form exists; with no form this call changes nothing.
        if (CurrentWorkoutForm.getWorkoutForm() != null) {
            CurrentWorkoutForm.getWorkoutForm().stopLoggingTime();
            totalWorkoutTime.stop();
            restTimer.stop();
        }
    }
}
