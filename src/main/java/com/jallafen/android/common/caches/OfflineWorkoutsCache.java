/*
 * Persisted list of workout forms, stored in "offline_workouts" on top of MultiObjectCache.
 */
package com.jallafen.android.common.caches;

import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.ArrayList;

public class OfflineWorkoutsCache extends
		MultiObjectCache<ArrayList<UserWorkoutFormObject>, UserWorkoutFormObject> {

	private static OfflineWorkoutsCache cache;
	
	public static OfflineWorkoutsCache getSharedInstance() {
		if (cache == null) {
			cache = new OfflineWorkoutsCache();
		}
		return cache;
	}
	
	public OfflineWorkoutsCache() {
		super("offline_workouts", ArrayList.class);
	}
	
	/**
	 * An entry equal to the new one is overwritten in place, keeping its position, and the list is
	 * saved. Otherwise the object is appended. append(object, false) is not overridden and skips
	 * equal entries without replacing them.
	 */
	@Override
	public void append(UserWorkoutFormObject object) {
		ArrayList<UserWorkoutFormObject> objects = getData();
		boolean exists = false;
		for (int i=0; i<objects.size(); i++) {
			UserWorkoutFormObject f = objects.get(i);
			if (f.equals(object)) {
				objects.set(i, object);
				exists=true;
				break;
			}
		}
		if (!exists) {
			super.append(object);
		} else {
			save();
		}
	}

}
