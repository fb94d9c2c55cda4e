/*
 * Builds one exercise entry of a workout block from a fastjson object and produces the short text
 * summaries shown for it. The constructor copies each scalar key when it is present and otherwise
 * keeps the zero, empty or epoch default. It then builds one UserWorkoutBlockExerciseSet per
 * element of workout_exercise_sets. Every set is handed this exercise's own fields list, so the
 * exercise and all its sets share one list of field names, and a change made through any getter
 * shows in all of them. The summary methods only read the parsed sets and totals.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class UserWorkoutBlockExercise implements Serializable {

    protected Long exerciseId = 0L;
    protected Long totalCalories = 0L;
    protected Long totalPoints = 0L;
    protected Long totalReps = 0L;
    protected Long totalTime = 0L;
    protected Long totalWeight = 0L;
    protected Long rest = 0L;
    protected String name = "";
    protected String notes = "";
    /**
     * Names of the values recorded for this exercise; setSummary and totalNumberOfReps decide what
     * to include by testing membership in this list.
     */
    protected ArrayList<String> fields = new ArrayList<>();
    protected ArrayList<UserWorkoutBlockExerciseSet> sets = new ArrayList<>();
    /**
     * Stays at the epoch (0 ms) unless the constructor finds a timestamp.
     */
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    public UserWorkoutBlockExercise(JSONObject jsonObject) {
        if (jsonObject.getLong("exercise_id") != null)
            this.exerciseId = jsonObject.getLong("exercise_id");

        if (jsonObject.getLong("total_calories") != null)
            this.totalCalories = jsonObject.getLong("total_calories");

        if (jsonObject.getLong("total_points") != null)
            this.totalPoints = jsonObject.getLong("total_points");

        if (jsonObject.getLong("total_reps") != null)
            this.totalReps = jsonObject.getLong("total_reps");

        if (jsonObject.getLong("total_time") != null)
            this.totalTime = jsonObject.getLong("total_time");

        if (jsonObject.getLong("total_weight") != null)
            this.totalWeight = jsonObject.getLong("total_weight");

        if (jsonObject.getLong("rest") != null)
            this.rest = jsonObject.getLong("rest");

        if (jsonObject.getString("name") != null)
            this.name = jsonObject.getString("name");

        if (jsonObject.getString("notes") != null)
            this.notes = jsonObject.getString("notes");

        // Each array element is read as a string; without the key the list stays empty, and so do
        // the fields every set sees.
        if (jsonObject.get("fields") != null) {
            JSONArray fields = jsonObject.getJSONArray("fields");

            for (int i = 0; i < fields.size(); i++) {
                String field = fields.getString(i);
                this.fields.add(field);
            }
        }

        if (jsonObject.get("workout_exercise_sets") != null) {
            JSONArray sets = jsonObject.getJSONArray("workout_exercise_sets");

            for (int i = 0; i < sets.size(); i++) {
                JSONObject set = sets.getJSONObject(i);

                UserWorkoutBlockExerciseSet exerciseSet = new UserWorkoutBlockExerciseSet(set);
                // Hands over this exercise's list instance itself, so every set built here shares
                // it with the exercise.
                exerciseSet.setFields(this.fields);

                this.sets.add(exerciseSet);
            }
        }

        // Timestamps arrive in seconds and are multiplied by 1000 for DateTime's milliseconds,
        // e.g. 90 becomes 90000 ms after the epoch.
        if (jsonObject.getLong("created_at") != null) {
            Long timestamp = jsonObject.getLong("created_at");
            if (timestamp != null)
                this.createdAt = new DateTime(timestamp * 1000);
        }

        if (jsonObject.getLong("updated_at") != null) {
            Long timestamp = jsonObject.getLong("updated_at");
            if (timestamp != null)
                this.updatedAt = new DateTime(timestamp * 1000);
        }
    }

    public Long getExerciseId() {
        return exerciseId;
    }

    public Long getTotalCalories() {
        return totalCalories;
    }

    public Long getTotalPoints() {
        return totalPoints;
    }

    public Long getTotalReps() {
        return totalReps;
    }

    public Long getTotalTime() {
        return totalTime;
    }

    public Long getTotalWeight() {
        return totalWeight;
    }

    public Long getRest() {
        return rest;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    public ArrayList<UserWorkoutBlockExerciseSet> getSets() {
        return sets;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public Integer totalNumberOfSets() {
        return sets.size();
    }

    /**
     * Adds reps only from sets whose fields include "reps", narrowing each long to int; sets of 10
     * and 8 reps give 18. For sets built by the constructor, which share one list, either every
     * set counts or none does, giving 0.
     */
    public Integer totalNumberOfReps() {
        Integer totalReps = 0;

        for (UserWorkoutBlockExerciseSet set : sets) {
            if (set.fields.contains("reps")) {
                totalReps += set.reps.intValue();
            }
        }

        return totalReps;
    }

    /**
     * Pluralises on the set count and appends each set's setSummary joined by ", "; two sets give
     * "2 sets: " followed by both summaries, and zero sets also take the plural "0 sets: ".
     */
    public String exerciseSummary() {
        String summary = "";
        String setsString;

        if (sets.size() == 1) {
            setsString = "set";
        } else {
            setsString = "sets";
        }

        summary += sets.size() + " " + setsString + ": ";

        List<String> setSummaries = new ArrayList<>();

        for (UserWorkoutBlockExerciseSet set : sets) {
            setSummaries.add(set.setSummary());
        }

        summary += StringUtils.join(setSummaries, ", ");

        return summary;
    }

    /**
     * Singular only when totalPoints equals exactly 1: 1 gives "1 pt", while 0 and 5 give "0 pts"
     * and "5 pts".
     */
    public String pointsSummary() {
        String summary = "";
        String pointsString = "";

        if (totalPoints == 1) {
            pointsString = "pt";
        } else {
            pointsString = "pts";
        }

        summary = totalPoints + "";

        if (summary.length() <= 0) {
            summary = "0";
        }

        summary += " " + pointsString;
        return summary;
    }

    /**
     * Same pattern for totalCalories: 1 gives "1 cal", 250 gives "250 cals".
     */
    public String caloriesSummary() {
        String summary = "";
        String caloriesString = "";

        if (totalCalories == 1) {
            caloriesString = "cal";
        } else {
            caloriesString = "cals";
        }

        summary = totalCalories + "";

        if (summary.length() <= 0) {
            summary = "0";
        }

        summary += " " + caloriesString;
        return summary;
    }
}
