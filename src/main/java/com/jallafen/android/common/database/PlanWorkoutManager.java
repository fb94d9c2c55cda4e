/*
 * Looks up plan workouts by uid, loads a workout's exercise list off the main thread, and works
 * out which workout each active user plan schedules on a given day. The scheduling path takes the
 * user plans and a map of plans by id, counts the user's chosen weekdays from the start date
 * through the target day, and uses that count, shifted by the user's initial workout, to step
 * cyclically through the plan's workout list. The scheduling methods are static and use no manager
 * state.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Weeks;

public class PlanWorkoutManager extends DBManager<PlanWorkoutObject>
{
    private static PlanWorkoutManager manager;

    public static PlanWorkoutManager getSharedInstance()
    {
        if (manager == null)
        {
            manager = new PlanWorkoutManager();
        }
        return manager;
    }

    public PlanWorkoutManager()
    {
        super(PlanWorkoutObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<PlanWorkoutObject> objectReceiver, Object... ids)
    {
    }

    @Override
    public PlanWorkoutObject getObjectById(Object... ids)
    {
        return getObjectById(new String[]{"uid"}, ids);
    }

    /**
     * workout.exercises() runs inside a UI-priority background request and the list is then handed
     * over through processOnForeground; the receiver is not null-checked, so it must be supplied.
     */
    public void fetchWorkoutExerciseForms(final PlanWorkoutObject workout, final CollectionReceiver<PlanWorkoutExerciseObject> formCollectionReceiver)
    {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetchWorkoutExercises", DBRequest.PRIORITY_UI))
        {
            @Override
            public void run()
            {
                final List<PlanWorkoutExerciseObject> forms = workout.exercises();

                processOnForeground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        formCollectionReceiver.onCollectionReceived(forms);
                    }
                });
            }
        });
    }

    /**
     * Null userPlans gives an empty list. Each user plan's Plan is looked up by its workout plan
     * id; plans with nothing scheduled that day, or with no matching Plan in the map, are left
     * out, so the result can be shorter than the input.
     */
    public static List<PlanWorkout> getScheduledWorkoutsForDay(List<UserPlan> userPlans, Map<Long, Plan> workoutPlans, DateTime forDay)
    {
        List<PlanWorkout> planWorkouts = new ArrayList<>();

        if (userPlans != null)
        {
            for (UserPlan userPlan : userPlans)
            {
                Plan workoutPlan = workoutPlans.get(userPlan.getWorkoutPlanId());
                PlanWorkout scheduledWorkout = getScheduledWorkoutForDay(userPlan, workoutPlan, forDay);
                if(scheduledWorkout != null )planWorkouts.add(scheduledWorkout);
            }
        }

        return planWorkouts;
    }

    /**
     * Returns null when either argument is null, the user plan is inactive, the day is not one of
     * the user's workout days, the day falls before the start date, or the plan has no workouts.
     */
    private static PlanWorkout getScheduledWorkoutForDay(UserPlan user, Plan workoutPlan, DateTime forDay)
    {
        PlanWorkout workout = null;

        if (user != null && workoutPlan != null)
        {
            LocalDateTime day = DateUtils.toMidnight(forDay).toLocalDateTime();
            if (!user.getIsActive())
            {
                return null;
            }

            // Workout days are stored as full day names, so the weekday is converted to that form
            // before the contains check.
            if (!user.getWorkoutDays().contains(DateUtils.getFullDayString(forDay.getDayOfWeek())))
            {
                return null;
            }

            // The start time is read in UTC and cut to midnight so it compares with day by date
            // alone.
            LocalDateTime startDate = new LocalDateTime(user.getStartedAt().getMillis(), DateTimeZone.UTC).withMillisOfDay(0);

            if (day.compareTo(startDate) == -1)
            {
                return null;
            }

            // Count how many scheduled workout days have passed since the plan started, up to and including this day
            int workoutOccurrences = 0;
            int startDateDayOfWeek = DateUtils.getDayOfWeekFromJoda(startDate.getDayOfWeek());

            for (int dayIndex = 0; dayIndex < user.getWorkoutDays().size(); dayIndex++)
            {
                int workoutDay = DateUtils.getDayOfWeekFromString(user.getWorkoutDays().get(dayIndex));
                // Days from the start date forward to the first date on this weekday, wrapped into
                // 0..6; e.g. a start on day 3 and a workout day 1 give (1 + 7 - 3) % 7 = 5.
                int daysUntilWorkoutDay = (workoutDay + 7 - startDateDayOfWeek) % 7;
                LocalDateTime firstInstanceOfDay = startDate.plusDays(daysUntilWorkoutDay);
                int daysApart = firstInstanceOfDay.compareTo(day);
                // Only weekdays whose first instance is on or before day count: whole weeks
                // between them plus one for the first instance, e.g. a first instance 10 days back
                // gives 1 week, so 2 occurrences.
                if (daysApart == -1 || daysApart == 0)
                {
                    Weeks w = Weeks.weeksBetween(firstInstanceOfDay, day);
                    workoutOccurrences += w.getWeeks() + 1;
                }
            }

            long workoutCount = workoutPlan.getWorkouts().size();
            if (workoutCount < 1)
            {
                return null;
            }

            int offset = 0;
            // The offset is the position of the user's initial workout in the plan's list, or 0
            // when none is set or it is not found; ids are compared as int values, not as boxed
            // objects.
            if (user.getInitialPlanWorkoutId() != null)
            {
                for (int ndx = 0; ndx < workoutPlan.getWorkouts().size(); ndx++)
                {
                    PlanWorkout workoutInPlan = workoutPlan.getWorkouts().get(ndx);
                    if(workoutInPlan.getPlanWorkoutId().intValue() == user.getInitialPlanWorkoutId().intValue())
                    {
                        offset = ndx;
                        break;
                    }
                }
            }

            // Subtracting 1 puts the first scheduled day on the offset workout, and each later
            // workout day moves one step, wrapping around the list; e.g. 5 occurrences, offset 1
            // and 3 workouts give (5 - 1 + 1) mod 3 = 2.
            int index = MathUtils.getMod(workoutOccurrences - 1 + offset, (int)workoutCount);
            workout = workoutPlan.getWorkouts().get(index);
        }

        return workout;
    }
}
