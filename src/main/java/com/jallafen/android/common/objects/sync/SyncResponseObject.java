/*
 * Holds a sync response parsed by FastJSONParser. It lists the ids of changed plans, badges,
 * exercises, workouts and favorites, together with a last-modified value, a user flag and workout
 * plan details. The source JSON is kept so that toString can print it.
 */
package com.jallafen.android.common.objects.sync;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncResponseObject implements Serializable {
    private long last_modified ;
    /**
     * Each list starts null and stays null unless parsing sets it, so callers must handle null.
     */
    private ArrayList<Integer> plans ;
    private ArrayList<Integer> badges ;
    private ArrayList<Integer> exercises ;
    private ArrayList<Integer> workouts ;
    private boolean user ;
    private long user_plan ;
    private ArrayList<Integer> favorite_exercises ;
    private ArrayList<Integer> favorite_workouts ;
    private boolean workout_plan_updated ;
    private long workout_plan_id ;

    private JSONObject mJson;

    public SyncResponseObject() {

    }

    public SyncResponseObject(JSONObject jsonObject) {
        new FastJSONParser<SyncResponseObject>().parse(this, jsonObject);
        // Stored after parsing, purely for toString.
        mJson = jsonObject;
    }

    public long getLast_modified() {
        return last_modified;
    }

    public ArrayList<Integer> getPlans() {
        return plans;
    }

    public ArrayList<Integer> getBadges() {
        return badges;
    }

    public ArrayList<Integer> getWorkouts() {
        return workouts;
    }

    public boolean isUser() {
        return user;
    }

    public long getUser_plan() {
        return user_plan;
    }

    public ArrayList<Integer> getFavoriteWorkouts() {
        return favorite_workouts;
    }

    public ArrayList<Integer> getFavoriteExercises() {
        return favorite_exercises;
    }

    /**
     * Autoboxes the primitive field, so it never returns null.
     */
    public Boolean getWorkoutPlanUpdated() {
        return workout_plan_updated;
    }

    public long getWorkoutPlanId() {
        return workout_plan_id;
    }

    @Override
    public String toString() {
        // An object built with the no-argument constructor has no JSON and prints Object's default
        // form.
        return mJson != null ? mJson.toString() : super.toString();
    }
}
