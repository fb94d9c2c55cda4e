/*
 * Gives the app one shared manager for stored user workouts, looked up by the uid column;
 * requestObject is empty, so it fetches nothing from the server.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;

public class UserWorkoutManager extends DBManager<UserWorkoutObject> {
    private static UserWorkoutManager manager;

    public static UserWorkoutManager getSharedInstance() {
        if (manager == null) {
            manager = new UserWorkoutManager();
        }

        return manager;
    }

    public UserWorkoutManager() {
        super(UserWorkoutObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<UserWorkoutObject> objectReceiver, Object... ids) {
    }

    /**
     * Treats the given ids as values for the uid column.
     */
    @Override
    public UserWorkoutObject getObjectById(Object... ids) {
        return getObjectById(new String[]{"uid"}, ids);
    }
}
