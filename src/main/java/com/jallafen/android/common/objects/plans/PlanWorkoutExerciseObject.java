/*
 * Models one exercise within a plan workout, parsed from JSON and stored by column. Sets and reps
 * are free-form strings that may be comma lists such as 10,8,6 or ranges such as 8-10. parseField
 * lets the sets_string and reps_string keys win over plain sets and reps, and joins the
 * rep_max_percentages array into one comma string. getRepsList and getRepsMaxList split those
 * strings once and cache the arrays, and getReps and getSetsMax turn entries into integers.
 * buildList is a static helper that expands a count and a comma list into per-set values.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.objects.AppObject;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PlanWorkoutExerciseObject extends AppObject implements FieldParsible {
    @Column
    private int time;
    @Column
    private double distance;
    @Column
    private long exercise_id;
    @Column
    private int hours;
    @Column
    private int minutes;
    @Column
    private int seconds;
    @Column
    private double rest_interval;
    @Column
    private boolean is_series;
    /**
     * Raw maps, each turned into an AltExercise by getAlternateExercises.
     */
    @Column
    private ArrayList<Map> alternate_exercises;
    @Column
    private String sets;
    @Column
    private String reps;
    @Column
    private long plan_workout_id;
    @Column
    private long rep_max_exercise_id;
    @Column
    private String rep_max_count;
    @Column
    private String rep_max_percentages;
    @Column
    private double weight;
    @Column
    private String notes;
    @Column
    private int sort_order;
    private String reps_string;
    private String sets_string;
    /**
     * Both arrays are cached from reps and rep_max_percentages on first use and are not rebuilt if
     * those strings change later.
     */
    private String[] mRepsList;
    private Double[] mRepsMaxList;

    public PlanWorkoutExerciseObject(JSONObject objectData) {
        super(objectData);
    }

    public PlanWorkoutExerciseObject() {
    }

    /**
     * Splits reps on commas without trimming, so "10, 8" yields "10" and " 8"; null or empty reps
     * gives an empty array.
     */
    public String[] getRepsList() {
        if (mRepsList == null) {
            if (StringUtils.stringNotNullOrEmpty(reps)) {
                mRepsList = reps.split(",");
            }
            else {
                mRepsList = new String[0];
            }
        }
        return mRepsList;
    }

    /**
     * Each comma-separated percentage becomes a Double, and unparsable entries become 0, so
     * 70,80,x gives 70.0, 80.0, 0.0.
     */
    public Double[] getRepsMaxList() {
        if (mRepsMaxList == null) {
            if (StringUtils.stringNotNullOrEmpty(rep_max_percentages)) {
                String[] temp = rep_max_percentages.split(",");
                mRepsMaxList = new Double[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    try {
                        mRepsMaxList[i] = Double.valueOf(temp[i]);
                    }
                    catch (NumberFormatException e) {
                        mRepsMaxList[i] = new Double(0);
                    }
                }
            }
            else {
                mRepsMaxList = new Double[0];
            }
        }
        return mRepsMaxList;
    }

    public int getTime() {
        return time;
    }

    public double getDistance() {
        return distance;
    }

    public long getExercise_id() {
        return exercise_id;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public double getRest_interval() {
        return rest_interval;
    }

    public boolean isIs_series() {
        return is_series;
    }

    public String getSets() {
        return sets;
    }

    public String getReps() {
        return reps;
    }

    public long getPlan_workout_id() {
        return plan_workout_id;
    }

    public long getRep_max_exercise_id() {
        return rep_max_exercise_id;
    }

    public String getRep_max_count() {
        return rep_max_count;
    }

    public String getRep_max_percentages() {
        return rep_max_percentages;
    }

    public double getWeight() {
        return weight;
    }

    public String getNotes() {
        return notes;
    }

    public List<AltExercise> getAlternateExercises() {
        // Builds a new list on each call; a null alternate_exercises gives an empty list.
        List<AltExercise> alternateExercises = new ArrayList<>();
        if (alternate_exercises != null) {
            for (Map map : alternate_exercises) {
                alternateExercises.add(new AltExercise(map));
            }
        }
        return alternateExercises;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PlanWorkoutExerciseObject that = (PlanWorkoutExerciseObject) o;

        if (distance != that.distance) return false;
        if (exercise_id != that.exercise_id) return false;
        if (hours != that.hours) return false;
        if (is_series != that.is_series) return false;
        if (minutes != that.minutes) return false;
        if (plan_workout_id != that.plan_workout_id) return false;
        if (rest_interval != that.rest_interval) return false;
        if (seconds != that.seconds) return false;
        if (sort_order != that.sort_order) return false;
        if (time != that.time) return false;
        if (reps != null ? !reps.equals(that.reps) : that.reps != null) return false;
        if (sets != null ? !sets.equals(that.sets) : that.sets != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + time;
        // Distance is added as a double and the sum truncated to int, so with result 2 and
        // distance 1.5 the value 63.5 becomes 63; rest_interval is mixed in the same way.
        result = (int) (31 * result + distance);
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + seconds;
        result = (int) (31 * result + rest_interval);
        result = 31 * result + (is_series ? 1 : 0);
        result = 31 * result + (sets != null ? sets.hashCode() : 0);
        result = 31 * result + (reps != null ? reps.hashCode() : 0);
        result = 31 * result + (int) (plan_workout_id ^ (plan_workout_id >>> 32));
        result = 31 * result + sort_order;
        return result;
    }

    /**
     * Positions past the end reuse the last entry, so with reps 10,8,6 position 5 gives 6; an
     * empty list gives 0.
     */
    public int getReps(int position) {
        String[] items = getRepsList();
        if (items.length >= 1) {
            String reps;
            if (items.length <= position) {
                reps = items[items.length - 1];
            }
            else {
                reps = items[position];
            }

            // For a range such as "8-10" the upper bound is used
            if (StringUtils.stringNotNullOrEmpty(reps)) {
                if (reps.contains("-")) {
                    final String[] splitReps = reps.split("-");
                    reps = splitReps[splitReps.length - 1];
                }
            }
            try {
                // An entry that is still not an integer, such as the empty middle entry of
                // "10,,8", ends in the catch and yields 0.
                return Integer.valueOf(reps);
            }
            catch (Exception e) {
                // not a number, fall through to 0
            }
        }

        return 0;
    }

    public int getSetsMax() {
        // Takes the second part of a dash range or the whole string, so 3-5 gives 5, 4 gives 4,
        // and null or empty gives 0.
        String set = StringUtils.stringNotNullOrEmpty(sets) ? (sets.contains("-") ? sets.split("-")[1] : sets) : "0";

        return Integer.valueOf(set);
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;

        if (inFieldName.equals("rep_max_percentages")) {
            JSONArray data = (JSONArray) inData;
            // Resets the string before joining, so elements 70 and 80 become "70,80" and an empty
            // array gives an empty string.
            this.rep_max_percentages = "";
            for (int i = 0; i < data.size(); i++) {
                this.rep_max_percentages += data.getString(i);
                if (i < data.size() - 1) {
                    this.rep_max_percentages += ",";
                }
            }

            handled = true;
        }
        else if (inFieldName.equals("sets_string")) {
            // The string forms write straight into sets and reps, replacing any earlier value.
            this.sets = (String) inData;
            handled = true;
        }
        else if (inFieldName.equals("reps_string")) {
            this.reps = (String) inData;
            handled = true;
        }
        // Keep values already taken from the *_string fields
        else if (inFieldName.equals("sets") && StringUtils.stringNotNullOrEmpty(sets)) {
            handled = true;
        }
        else if (inFieldName.equals("reps") && StringUtils.stringNotNullOrEmpty(reps)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Treats repsString as a count and adds that many entries, taken by index from the comma list
     * setsString and falling back to the first entry once the list runs out; for 3 and 10,8 the
     * result is 10, 8, 10. Null or empty inputs become 0, so a missing count gives an empty list,
     * and a non-integer count makes parseInt throw NumberFormatException.
     */
    public static List<String> buildList(String repsString, String setsString) {
        List<String> result = new ArrayList<>();

        if (repsString == null || repsString.length() == 0) {
            repsString = "0";
        }
        if (setsString == null || setsString.length() == 0) {
            setsString = "0";
        }

        Integer reps = Integer.parseInt(repsString);

        List<String> setsList = Arrays.asList(setsString.split(","));
        for (int i = 0; i < reps; i++) {
            String set = setsList.get(i < setsList.size() ? i : 0);

            result.add(set);
        }

        return result;
    }
}
