/*
 * Serves stored per-exercise workout records as one shared manager, looked up by uid or by
 * exercise_id with the newest created_at first. requestObject is empty, so nothing is fetched from
 * the server through it.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;

import java.util.List;

public class UserWorkoutExerciseManager extends DBManager<UserWorkoutExerciseObject>
{
    private static UserWorkoutExerciseManager manager;

    public static UserWorkoutExerciseManager getSharedInstance()
    {
        if (manager == null)
        {
            manager = new UserWorkoutExerciseManager();
        }
        return manager;
    }

    public UserWorkoutExerciseManager()
    {
        super(UserWorkoutExerciseObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<UserWorkoutExerciseObject> objectReceiver, Object... ids)
    {
    }

    @Override
    public UserWorkoutExerciseObject getObjectById(Object... ids)
    {
        return getObjectById(new String[]{"uid"}, ids);
    }

    /**
     * executeSingle keeps the first row of the created_at DESC order, which is the most recent
     * record for this exercise.
     */
    public UserWorkoutExerciseObject getLatestWorkoutExercise(String exId) {
        return new Select().from(mObjectClass)
                .where("exercise_id = ?", exId)
                .orderBy("created_at DESC")
                .executeSingle();
    }

    /**
     * Every record for the exercise, newest first, in the same order getLatestWorkoutExercise
     * takes its first row from.
     */
    public List<UserWorkoutExerciseObject> getWorkoutHistory(String exId) {
        return new Select().from(mObjectClass)
                .where("exercise_id = ?", exId)
                .orderBy("created_at DESC")
                .execute();
    }
}
