/*
 * Shared base for dashboard children that list one day's workouts below their own header views.
 * setWorkoutDay builds a fresh WorkoutDayAdapter for a day and installs it on the bound
 * LoadingDayView. Clicks on its cells are sorted into workouts and empty days and handed to a
 * WorkoutResponder, which is the parent dashboard once the day view is bound. Subclasses must sit
 * inside DashboardParentFragment, since getDashboard casts the parent fragment to it.
 */
package com.jallafen.android.common.fragments.dashboard;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jallafen.android.common.adapters.dashboard.WorkoutDayAdapter;
import com.jallafen.android.common.calendar.EndlessDayAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.interfaces.ISelectAdapter;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.LoadingDayView;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;

import java.util.List;

import org.joda.time.DateTime;

/**
 * DashSwipeListBaseFragment is the base for dashboard children
 * that show the workouts of the selected day
 *
 */
public abstract class DashSwipeListBaseFragment extends AppFragment implements AdapterView.OnItemClickListener, UserWorkoutStatsView.UserStatsChangedListener, AbsListView.OnScrollListener {

    @PIView
    protected LoadingDayView workoutDayView;
    /**
     * Set by subclasses to the view that tracks the selected day.
     */
    protected ISelectAdapter mSelectAdapter;

    /**
     * Receives cell clicks. It is overwritten with the parent dashboard when the day view is
     * bound, so a value set earlier through setWorkoutResponder does not survive that step.
     */
    private EndlessDayAdapter.WorkoutResponder mResponder;
    private UserWorkoutStatsView.UserStatsChangedListener mStatsListener;

    public DashSwipeListBaseFragment() {
    }

    public DashboardParentFragment getDashboard() {
        return (DashboardParentFragment) getParentFragment();
    }

    public void refresh() {

    }

    public void setWorkoutResponder(EndlessDayAdapter.WorkoutResponder resp) {
        mResponder = resp;
    }

    public void setStatsChangedListener(UserWorkoutStatsView.UserStatsChangedListener listener) {
        mStatsListener = listener;
    }

    @PIMethod
    // LoadingDayView
    private void setupWorkoutDayView(LoadingDayView view) {
        // Loads the parent's current day first; subclasses call the same method again whenever the
        // day changes.
        setWorkoutDay(getDashboard().getCurrentDay());
        mResponder = getDashboard();
        // events
        view.setOnScrollListener(this);
    }

    protected void setWorkoutDay(DateTime day) {
        // Each call installs a new adapter, so the list only ever shows the given day.
        WorkoutDayAdapter adapt = new WorkoutDayAdapter(day, this);
        adapt.setOnItemClickListener(this);
        workoutDayView.setAdapter(adapt);
        workoutDayView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof GroupCell && mResponder != null) {
            GroupCell cell = (GroupCell) view;
            // A cell counts as a workout when its plan id or its workout date is above zero. The
            // parent then logs it if the date is zero and opens its details otherwise. Cells with
            // neither pass their text to onNoWorkoutClick.
            if (cell.getUserWorkout().getWorkout_plan_id() > 0 || cell.getUserWorkout().getWorkout_date() > 0) {
                mResponder.onWorkoutClick(cell.getUserWorkout(), cell.getDate());
            } else {
                mResponder.onNoWorkoutClick(cell.getText(), cell.getDate());
            }
        }
    }

    @Override
    public void userStatsChanged(List<UserWorkoutObject> completedWorkouts) {
        // Stats are dropped when no listener has been set.
        if (mStatsListener != null)
            mStatsListener.userStatsChanged(completedWorkouts);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        FZLog.d("DashSwipeListBaseFragment", "Stats: " + firstVisibleItem + " " + visibleItemCount + " " + totalItemCount);
    }
}
