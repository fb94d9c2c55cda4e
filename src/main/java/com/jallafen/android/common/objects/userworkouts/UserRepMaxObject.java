/*
 * Holds one rep-max record: an exercise id, a rep count and a weight, on top of the shared
 * AppObject state. Equality and hashing both cover the superclass state plus these three fields,
 * so records that are equal also hash alike.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@Ignore
public class UserRepMaxObject extends AppObject {
    private long exercise_id;
    private int reps;
    private double weight;

    public UserRepMaxObject() {

    }

    public UserRepMaxObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    public long getExercise_id() {
        return exercise_id;
    }

    public void setExercise_id(long exercise_id) {
        this.exercise_id = exercise_id;
    }

    public int getReps() {
        return reps;
    }

    public void setReps(int reps) {
        this.reps = reps;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserRepMaxObject that = (UserRepMaxObject) o;

        if (exercise_id != that.exercise_id) return false;
        if (reps != that.reps) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits mixing in hashCode.
        return Double.compare(that.weight, weight) == 0;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half before the
        // usual multiply-by-31 step.
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + reps;
        long temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
