package com.jallafen.android.common.calendar;

import android.util.Log;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class CalendarDay implements Messenger.Observer {
    private CalendarCellView.State mState = CalendarCellView.State.NONE;
    private DateTime mDay;
    private UserWorkoutObject mEmptyWorkout;
    private List<UserWorkoutObject> mScheduledWorkouts;
    private ArrayList<UserWorkoutObject> mLoggedWorkouts = new ArrayList<>();
    private final ArrayList<WeakReference<OnDayUpdatedListener>> mListeners = new ArrayList<>();
    private boolean hasLoaded = false;

    /**
     * Loads both workout lists synchronously, then listens for plan refreshes and workout changes
     * so the day stays current after caching.
     */
    public CalendarDay(DateTime day) {
        mDay = day;
        refreshScheduledWorkout();
        refreshLoggedWorkouts();

        Messenger.getInstance().register("models::user::plans::refreshed", this);
        Messenger.getInstance().register("services::api::user::workouts::changed", this);
    }

    public boolean hasLoaded() {
        return hasLoaded;
    }

    public void setHasLoaded(boolean bool) {
        hasLoaded = bool;
    }

    /**
     * Rebuilds scheduled workouts from cached plans. The placeholder says to start a plan when the
     * user has none, or that nothing is scheduled when plans exist but none fall on this day.
     */
    public void refreshScheduledWorkout() {
        mScheduledWorkouts = new ArrayList<>();
        List<UserPlan> userPlans = UserPlan.cachedUserPlans();

        Map<Long, Plan> cachedPlans = Plan.cachedPlans(userPlans);
        if (userPlans != null && userPlans.size() > 0) {
            List<PlanWorkout> workouts = PlanWorkoutManager.getScheduledWorkoutsForDay(userPlans, cachedPlans, mDay);
            if (workouts.size() > 0) {
                for (PlanWorkout workout : workouts) {
                    mScheduledWorkouts.add(new UserWorkoutObject(workout));
                }
            } else {
                mEmptyWorkout = new UserWorkoutObject(Application.getInstance().getString(R.string.no_scheduled_workout));
            }
        } else {
            mEmptyWorkout = new UserWorkoutObject(Application.getInstance().getString(R.string.start_new_workout_plan));
        }
        // Listeners are notified later through the application handler, not during this call.
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                fireOnDayUpdatedListeners();
            }
        });
    }

    // fetch user's logged workouts from API
    public void refreshLoggedWorkouts() {
        List<UserWorkoutObject> list = Api.getInstance().getWorkouts(mDay);
        setLoggedWorkouts(list);
    }

    public int getLoggedWorkoutsCount() {
        return mLoggedWorkouts != null ? mLoggedWorkouts.size() : 0;
    }

    /**
     * Get a list of this calendar day's scheduled workouts. This list will contain the user's
     * workouts that have been marked complete.
     *
     * @return the list of workouts
     */
    public List<UserWorkoutObject> getScheduledWorkouts() {
        // Each scheduled workout is replaced by the logged workout with the same plan_workout_id,
        // so completed ones show their logged version.
        List<UserWorkoutObject> objects = new ArrayList<>();
        if (mLoggedWorkouts != null) {
            for (UserWorkoutObject object : mScheduledWorkouts) {
                UserWorkoutObject logged = loggedWorkout(object);
                if (logged != null) {
                    objects.add(logged);
                } else {
                    objects.add(object);
                }
            }
        } else if (mScheduledWorkouts != null) {
            objects.addAll(mScheduledWorkouts);
        }

        // The placeholder appears only when nothing is scheduled for the day.
        if (objects.size() < 1 && mEmptyWorkout != null) {
            objects.add(mEmptyWorkout);
        }

        return objects;
    }

    /**
     * Get a list of this calendar day's additional workouts. These workouts include workouts the
     * user has done that were not previously scheduled.
     *
     * @return the list of workouts
     */
    public List<UserWorkoutObject> getAdditionalWorkouts() {
        // Logged workouts that match no scheduled plan_workout_id count as extra work the user
        // did.
        List<UserWorkoutObject> objects = new ArrayList<>();
        if (mLoggedWorkouts != null) {
            for (UserWorkoutObject object : mLoggedWorkouts) {
                if (scheduledWorkout(object) == null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    public DateTime getDay() {
        return mDay;
    }

    public void setState(CalendarCellView.State state) {
        mState = state;
    }

    /**
     * The list is copied, so later changes to the caller's list have no effect here. A null
     * argument throws.
     */
    public void setLoggedWorkouts(List<UserWorkoutObject> logged) {
        mLoggedWorkouts = new ArrayList<>(logged);
        // Listeners run before hasLoaded becomes true, so hasLoaded() still returns false inside
        // them.
        fireOnDayUpdatedListeners();
        hasLoaded = true;
    }

    /**
     * Check if this calendar day has a plan workout scheduled for the day.
     *
     * @return true, if there are planned workouts
     */
    private boolean hasScheduled() {
        return (mScheduledWorkouts != null && mScheduledWorkouts.size() > 0);
    }

    /**
     * Check if the user has logged a workout for this calendar day.
     *
     * @return true, if there are logged workouts
     */
    private boolean hasLogged() {
        return (mLoggedWorkouts != null && mLoggedWorkouts.size() > 0);
    }

    /**
     * Find the scheduled workout matching the logged workout provided.
     * Scheduled and logged workouts must have the same plan_workout_id field.
     *
     * @param object the logged workout, not null
     * @return the scheduled workout, or null if there is none
     */
    private UserWorkoutObject scheduledWorkout(UserWorkoutObject object) {
        if (mScheduledWorkouts != null) {
            for (UserWorkoutObject sObject : mScheduledWorkouts) {
                if (sObject.getPlan_workout_id() == object.getPlan_workout_id()) {
                    return sObject;
                }
            }
        }

        return null;
    }

    /**
     * Check if there is a logged workout for the scheduled workout provided.
     * Scheduled and logged workouts must have the same plan_workout_id field.
     *
     * @param object the scheduled workout, not null
     * @return the logged workouts, or null if there is none
     */
    private UserWorkoutObject loggedWorkout(UserWorkoutObject object) {
        if (mLoggedWorkouts != null) {
            for (UserWorkoutObject wObject : mLoggedWorkouts) {
                if (wObject.getPlan_workout_id() == object.getPlan_workout_id()) {
                    return wObject;
                }
            }
        }

        return null;
    }

    /**
     * Check if all plan workouts are logged.
     *
     * @return true, if all scheduled workouts have been completed today
     */
    private boolean allScheduledAreLogged() {
        if (mScheduledWorkouts != null && mLoggedWorkouts != null) {
            for (UserWorkoutObject wObject : mScheduledWorkouts) {
                if (loggedWorkout(wObject) == null) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Priority order: scheduled with nothing logged gives NOT_STARTED; some scheduled still
     * unlogged gives IN_PROGRESS; all scheduled logged, or only unscheduled logs, gives COMPLETE.
     * Example: 2 scheduled with 1 matching log gives IN_PROGRESS. An unmatched log also makes
     * hasLogged true.
     */
    public CalendarCellView.State getCellState() {
        if (hasScheduled() && !hasLogged()) {
            mState = CalendarCellView.State.NOT_STARTED;
        } else if (hasScheduled() && !allScheduledAreLogged() && hasLogged()) {
            mState = CalendarCellView.State.IN_PROGRESS;
        } else if (hasScheduled() && allScheduledAreLogged()) {
            mState = CalendarCellView.State.COMPLETE;
        } else if ((!hasScheduled() && hasLogged())) {
            mState = CalendarCellView.State.COMPLETE;
        } else {
            mState = CalendarCellView.State.NONE;
        }
        return mState;
    }

    public interface OnDayUpdatedListener {
        void onDayUpdated(CalendarDay calendarDay);
    }

    /**
     * Duplicates are detected by identity and ignored. Only a weak reference is stored, so the
     * caller must keep the listener reachable.
     */
    public void registerDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            boolean registered = false;
            for (WeakReference<OnDayUpdatedListener> weakListener : mListeners) {
                if (weakListener != null && weakListener.get() == listener) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                mListeners.add(new WeakReference<>(listener));
            }
        }
    }

    /**
     * Matches with equals and removes only the first match; cleared weak references stay in the
     * list.
     */
    public void unregisterDayListener(OnDayUpdatedListener listener) {
        synchronized (mListeners) {
            int removeIndex = -1;

            for (int i = 0; i < mListeners.size(); i++) {
                WeakReference<OnDayUpdatedListener> registeredListener = mListeners.get(i);
                if (registeredListener != null && registeredListener.get() != null) {
                    if (registeredListener.get().equals(listener)) {
                        removeIndex = i;
                        break;
                    }
                }
            }
            if (removeIndex != -1) {
                mListeners.remove(removeIndex);
            }
        }
    }

    /**
     * The listener list is iterated under the lock, so a listener must not register or unregister
     * on this same day from onDayUpdated.
     */
    protected void fireOnDayUpdatedListeners() {
        synchronized (mListeners) {
            for (WeakReference<OnDayUpdatedListener> weakListener : mListeners) {
                if (weakListener != null) {
                    OnDayUpdatedListener listener = weakListener.get();
                    if (listener != null) {
                        listener.onDayUpdated(this);
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(String identifier, Map<String, ?> object) {
        // refresh workout schedule from cache when the user's plans have changed
        if (identifier.equals("models::user::plans::refreshed")) {
            List<UserPlan> plans = UserPlan.cachedUserPlans();
            Log.i("XXX", "### access cache: " + (plans != null ? plans.size() : 0));
            refreshScheduledWorkout();
        } else if (identifier.equals("services::api::user::workouts::changed")) {
            refreshLoggedWorkouts();
        }
    }
}
