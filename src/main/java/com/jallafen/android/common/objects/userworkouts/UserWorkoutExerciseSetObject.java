/*
 * A stored set within a workout exercise, built from JSON by the superclass constructor. It is
 * linked to its parent through workout_exercise_id, the column the parent exercise's lazy loader
 * queries. setSummary renders the set's nonzero values as a short " x "-joined line.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseSetObject extends AppObject {
    @Column
    private int reps;
    @Column
    private double weight;
    @Column
    private long time;
    @Column
    private long total_points;
    @Column
    private double total_weight;
    @Column
    private int difficulty;
    @Column
    private long workout_exercise_id;
    @Column
    private double distance;
    @Column
    private String distance_measurement;
    @Column
    private boolean pr;
    @Column
    private boolean sr;

    public UserWorkoutExerciseSetObject() {

    }

    public UserWorkoutExerciseSetObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public int getReps() {
        return reps;
    }

    public double getWeight() {
        return weight;
    }

    public long getTime() {
        return time;
    }

    public long getTotal_points() {
        return total_points;
    }

    public double getTotal_weight() {
        return total_weight;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public long getWorkout_exercise_id() {
        return workout_exercise_id;
    }

    public double getDistance() {
        return distance;
    }

    public String getDistance_measurement() {
        return distance_measurement;
    }

    public boolean isPr() {
        return pr;
    }

    public boolean isSr() {
        return sr;
    }


    /**
     * Each part appears only when its value is above zero. For example, reps 10 and weight 50 give
     * "10" followed by " x " and the formatted weight with its unit.
     */
    public String setSummary() {
        List<String> fields = new ArrayList<>();
        if (this.reps > 0) {
            // Reps are shown as a bare number, with no unit word.
            String repsField = reps + "";
            fields.add(repsField);
        }

        if (this.weight > 0) {
            String weightField = MetricConversionStrategy.displayWeightValue(weight);
            weightField += " ";
            weightField += MetricConversionStrategy.displayWeightUnit(weight);
            fields.add(weightField);
        }

        if (this.time > 0) {
            // The stored time is multiplied by 1000 before it is formatted; the parent's
            // exerciseSummary passes its time total without this scaling.
            String timeField = DateUtils.getTimeString(this.time * 1000);
            fields.add(timeField);
        }

        if (this.distance > 0) {
            // Distance is formatted with this set's own measurement string, for both the value and
            // the unit.
            String distanceField = MetricConversionStrategy.displayDistanceValue(this.distance, this.distance_measurement);
            distanceField += " ";
            distanceField += MetricConversionStrategy.displayDistanceUnit(this.distance_measurement);
            fields.add(distanceField);
        }
        // Parts are joined with " x "; with no part added, nothing is joined.
        return StringUtils.join(fields, " x ");
    }
}
