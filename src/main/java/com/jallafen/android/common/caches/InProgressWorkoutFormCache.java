package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

/**
 * Holds the single workout form being logged, so it survives the app being closed.
 */
public class InProgressWorkoutFormCache extends SingleObjectCache<UserWorkoutFormObject> {

    private static InProgressWorkoutFormCache cache;

    public InProgressWorkoutFormCache() {
        super("inprogressworkoutform");
    }

    public static InProgressWorkoutFormCache getSharedInstance() {
        if (cache == null) {
            cache = new InProgressWorkoutFormCache();
        }
        return cache;
    }
}
