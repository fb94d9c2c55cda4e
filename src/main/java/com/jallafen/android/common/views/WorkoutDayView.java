/*
 * Shows one day's workouts as a vertical stack of GroupCell rows taken from a WorkoutDayAdapter,
 * and rebuilds them when the adapter reports a change. setWorkoutDayAdapter wires two listeners.
 * The first is a day listener on the cached CalendarDay, which asks the adapter to refresh on the
 * UI thread. The second is a data set observer, which refills the rows. Attaching and detaching
 * register and unregister that observer in pairs, tracked by mObserverRegistered, and detaching
 * also drops the day listener. Row clicks go to the responder and are split by whether the row
 * holds a workout.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.calendar.CalendarDay;
import com.jallafen.android.common.calendar.EndlessDayAdapter;

import org.joda.time.DateTime;

public class WorkoutDayView extends LinearLayout implements View.OnClickListener {

    /**
     * This listener is registered on the CalendarDay for mDate. It is set to null on detach, so
     * later unbinding code skips it.
     */
    private CalendarDay.OnDayUpdatedListener mDayUpdatedListener;

    private DateTime mDate;

    private EndlessDayAdapter.WorkoutResponder mResponder;

    private WorkoutDayAdapter mAdapter;

    private DataSetObserver mDataSetObserver;

    /**
     * Tracks whether mDataSetObserver is currently registered on mAdapter, so it is never
     * registered or unregistered twice.
     */
    private boolean mObserverRegistered;

    public WorkoutDayView(Context context) {
        super(context);
        setupUI(context);
    }

    public WorkoutDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public WorkoutDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        this.setOrientation(VERTICAL);
    }

    /**
     * On reattach the observer is registered again and the rows are rebuilt, because changes made
     * while detached were not observed.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mAdapter != null && mDataSetObserver != null && !mObserverRegistered) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
            fillView(mAdapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAdapter != null && mDataSetObserver != null && mObserverRegistered) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mObserverRegistered = false;
        }

        // Looks up the CalendarDay for mDate again so the listener can be removed from it.
        if (mDate != null && mDayUpdatedListener != null) {
            CalendarDay day = CalendarCache.getCalendarDayForDay(mDate);
            day.unregisterDayListener(mDayUpdatedListener);
        }

        mDayUpdatedListener = null;
    }

    /**
     * The adapter must be non-null, since getDay is called on it. The listener on the previously
     * bound day is removed first, so that day's updates stop refreshing this view.
     */
    public void setWorkoutDayAdapter(final WorkoutDayAdapter workoutDayAdapter) {
        if (mDate != null && mDayUpdatedListener != null) {
            CalendarDay oldDay = CalendarCache.getCalendarDayForDay(mDate);
            oldDay.unregisterDayListener(mDayUpdatedListener);
        }

        mDate = workoutDayAdapter.getDay();

        CalendarDay day = CalendarCache.getCalendarDayForDay(mDate);

        mDayUpdatedListener = new CalendarDay.OnDayUpdatedListener() {
            @Override
            public void onDayUpdated(CalendarDay calendarDay) {
                // post runs refreshData from this view's UI-thread message queue, whichever thread
                // reported the day update.
                WorkoutDayView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        workoutDayAdapter.refreshData();
                    }
                });
            }
        };

        day.registerDayListener(mDayUpdatedListener);
        // Rows are filled from the new adapter right away, before its observer is registered.
        fillView(workoutDayAdapter);
        // The observer from the previous binding is removed before the new one is registered.
        if (mAdapter != null && mDataSetObserver != null && mObserverRegistered) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mObserverRegistered = false;
        }
        mAdapter = workoutDayAdapter;
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                fillView(workoutDayAdapter);
            }
        };
        workoutDayAdapter.registerDataSetObserver(mDataSetObserver);
        mObserverRegistered = true;
    }

    /**
     * Discards all current rows and asks the adapter for a fresh view at each position, passing no
     * view to reuse. Each cell's id is its position, and null views are skipped, so ids can have
     * gaps: a count of 3 with a null at position 1 gives cells with ids 0 and 2.
     */
    private void fillView(WorkoutDayAdapter workoutDayAdapter) {
        removeAllViews();

        for (int i = 0; i < workoutDayAdapter.getCount(); i++) {
            GroupCell groupCell = workoutDayAdapter.getView(i, null, this);
            if (groupCell != null) {
                groupCell.setId(i);
                groupCell.setOnClickListener(this);
                addView(groupCell);
            }
        }
    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder mResponder) {
        this.mResponder = mResponder;
    }

    @Override
    public void onClick(View v) {
        // A row counts as a workout when either its plan id or its workout date is positive.
        // Otherwise the cell's text goes to onNoWorkoutClick. Both calls pass mDate, the day
        // currently bound.
        if (mResponder != null && v instanceof GroupCell) {
            GroupCell cell = (GroupCell) v;
            if (cell.getUserWorkout().getWorkout_plan_id() > 0 || cell.getUserWorkout().getWorkout_date() > 0) {
                mResponder.onWorkoutClick(cell.getUserWorkout(), mDate);
            } else {
                mResponder.onNoWorkoutClick(cell.getText(), mDate);
            }
        }
    }
}
