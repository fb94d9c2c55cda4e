/*
 * Named queues of Integer entries, each a lazily created shared MultiObjectCache instance backed
 * by its own file. The getters create their queue on first call, and later calls return that same
 * instance. reset clears all seven queues, deleting their files and emptying memory.
 */
package com.jallafen.android.common.caches;

import java.util.ArrayList;
import java.util.LinkedList;

public class SyncQueueCache extends MultiObjectCache<ArrayList<Integer>, Integer> {
	/**
	 * One static slot per queue; each file name passed in below matches its field name.
	 */
	private static SyncQueueCache exerciseCache;
    private static SyncQueueCache planCache;
    private static SyncQueueCache currentPlanCache;
    private static SyncQueueCache badgeCache;
    private static SyncQueueCache workoutCache;
    private static SyncQueueCache favoriteExercisesCache;
    private static SyncQueueCache favoriteWorkoutsCache;

	public static SyncQueueCache getExerciseCache() {
		if (exerciseCache == null)
			exerciseCache = new SyncQueueCache("exerciseCache");
		return exerciseCache;
	}

    public static SyncQueueCache getPlanCache() {
		if (planCache == null)
			planCache = new SyncQueueCache("planCache");
		return planCache;
	}

    public static SyncQueueCache getCurrentPlanCache() {
		if (currentPlanCache == null)
			currentPlanCache = new SyncQueueCache("currentPlanCache");
		return currentPlanCache;
	}

    public static SyncQueueCache getBadgeCache() {
		if (badgeCache == null)
			badgeCache = new SyncQueueCache("badgeCache");
		return badgeCache;
	}
	
	public static SyncQueueCache getWorkoutCache() {
		if (workoutCache == null)
			workoutCache = new SyncQueueCache("workoutCache");
		return workoutCache;
	}

    public static SyncQueueCache getFavoriteExercisesCache() {
         if (favoriteExercisesCache == null)
             favoriteExercisesCache = new SyncQueueCache("favoriteExercisesCache");
         return favoriteExercisesCache;
    }

    public static SyncQueueCache getFavoriteWorkoutsCache() {
        if (favoriteWorkoutsCache == null)
            favoriteWorkoutsCache = new SyncQueueCache("favoriteWorkoutsCache");
        return favoriteWorkoutsCache;
    }
	
	/**
	 * Goes through the getters, so a queue not yet created is first created and then cleared.
	 */
	public static void reset() {
        getExerciseCache().clear();
        getPlanCache().clear();
        getCurrentPlanCache().clear();
        getBadgeCache().clear();
        getWorkoutCache().clear();
        getFavoriteExercisesCache().clear();
        getFavoriteWorkoutsCache().clear();
	}

	/**
	 * LinkedList is the class instantiated when a queue's file is missing or unreadable.
	 */
	public SyncQueueCache(String file) {
		super(file, LinkedList.class);
	}

}
