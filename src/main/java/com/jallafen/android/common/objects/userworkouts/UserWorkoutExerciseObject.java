/*
 * A stored workout-exercise row whose columns are filled from JSON by processJson. A static
 * handler registered with ClassFieldMap turns the nested "workout_exercise_sets" array into set
 * objects, queues them for background storage and hands them back for the field. When no sets came
 * from JSON, workoutExerciseSetObjects loads them once through the "workout_exercise_id" link.
 * exerciseSummary totals those sets into one readable line, and compareTo orders exercises by
 * sort_order.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.MetricConversionStrategy;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserWorkoutExerciseObject extends AppObject {
    @Column
    private long exercise_id;
    @Column
    private long time;
    @Column
    private double distance;
    @Column
    private String difficulty;
    @Column
    private long sort_order;
    @Column
    private long rest;
    @Column
    private boolean superset;
    @Column
    private long workout_id;
    @Column
    private long total_points;
    @Column
    private double total_weight;
    @Column
    private int total_reps;
    @Column
    private long total_time;
    @Column
    private int total_calories;
    @Column
    private String notes;
    @Column
    private String ex_type;
    @Column
    private int hours;
    @Column
    private int minutes;
    @Column
    private int seconds;
    @Column
    private boolean pr;
    @Column
    private boolean sr;
    @Column
    private long created_at;
    @Column
    private long updated_at;
    @Column
    private ArrayList<String> fields;
    /**
     * Not a column: it is filled either by the JSON handler below or lazily from storage, and it
     * stays null until one of them runs.
     */
    private List<UserWorkoutExerciseSetObject> workout_exercise_sets;

    static {
        // Because this is a static initializer, the handler is in place as soon as the class
        // loads, before any constructor here can parse JSON.
        ClassFieldMap.putHandler(UserWorkoutExerciseObject.class, "workout_exercise_sets", new FieldHandler<JSONArray, List<UserWorkoutExerciseSetObject>>() {
            @Override
            public List<UserWorkoutExerciseSetObject> handleData(JSONArray objectData) {
                ArrayList<UserWorkoutExerciseSetObject> setObjects = ListUtils.getListFromJson(UserWorkoutExerciseSetObject.class, objectData, new ArrayList<UserWorkoutExerciseSetObject>());
                // Parsing has a side effect: the parsed sets are also queued for storage, besides
                // being returned as the field value.
                SingleDBManager.getSharedInstance().addAllInBackground(setObjects);
                return setObjects;
            }
        });
    }

    public UserWorkoutExerciseObject() {

    }

    public UserWorkoutExerciseObject(JSONObject jsonObject) {
        super();
        processJson(jsonObject);
    }

    /**
     * The result is cached once non-null. If the lookup returns null, the next call queries again;
     * an empty list is kept.
     */
    public List<UserWorkoutExerciseSetObject> workoutExerciseSetObjects() {
        if (workout_exercise_sets == null) {
            workout_exercise_sets = getManyFromCurrentUid(UserWorkoutExerciseSetObject.class, "workout_exercise_id");
        }
        return workout_exercise_sets;
    }

    @Override
    public int compareTo(AppObject another) {
        if (another instanceof UserWorkoutExerciseObject) {
            // Sorts by sort_order alone, so exercises with sort orders 2 and 5 give a negative
            // result and keep that order. Equal orders give 0. Objects of other types fall back to
            // AppObject's ordering.
            return Long.valueOf(sort_order).compareTo(((UserWorkoutExerciseObject)another).sort_order);
        }
        return super.compareTo(another);
    }

    public long getExercise_id() {
        return exercise_id;
    }

    public long getTime() {
        return time;
    }

    public double getDistance() {
        return distance;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public long getSort_order() {
        return sort_order;
    }

    public long getRest() {
        return rest;
    }

    public boolean isSuperSet() {
        return superset;
    }

    public long getWorkout_id() {
        return workout_id;
    }

    public long getTotal_points() {
        return total_points;
    }

    public double getTotal_weight() {
        return total_weight;
    }

    public int getTotal_reps() {
        return total_reps;
    }

    public long getTotal_time() {
        return total_time;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Returns the inherited name field unchanged.
     */
    @Override
    public String getName() {
        return name;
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

    public boolean isPr() {
        return pr;
    }

    public boolean isSr() {
        return sr;
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    public long getCreated_at() {
        return created_at;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    /**
     * Builds one line from the totals of every set, with each part present only when its total is
     * above zero.
     */
    public String exerciseSummary() {
        // Null is only possible when the lazy lookup itself returned null; the caller then gets an
        // empty summary.
        if (workoutExerciseSetObjects() == null) {
            return "";
        }
        Integer totalReps = 0;
        Double totalWeight = 0d;
        Double totalTime = 0d;
        Double totalDistance = 0d;
        String measurement = "";
        for (UserWorkoutExerciseSetObject setObjects : workoutExerciseSetObjects()) {
            // Overwritten on every pass, so the last set's measurement is the unit used for the
            // whole distance total.
            measurement = setObjects.getDistance_measurement();
            Integer repsForSet = setObjects.getReps();
            Double weightForSet = setObjects.getWeight();
            Double timeForSet = (double)setObjects.getTime();
            Double distanceForSet = setObjects.getDistance();
            // Weight, time and distance are each scaled by the set's reps, and a set with zero
            // reps counts once. For example, 10 reps at 50 adds 500 to the weight total, while a
            // 0-rep set with time 30 adds 30 to the time total.
            Integer numberOfSets = repsForSet > 0 ? repsForSet : 1;
            // Reps themselves are summed without scaling, so 10 reps plus 8 reps gives 18.
            totalReps += repsForSet;
            totalWeight = totalWeight + (numberOfSets * weightForSet);
            totalTime = totalTime + (numberOfSets * timeForSet);
            totalDistance = totalDistance + (numberOfSets * distanceForSet);
        }

        List<String> fields = new ArrayList<>();

        if (totalReps > 0) {
            String repsField = totalReps + "";
            repsField += " ";
            // Uses the singular word only when the total is exactly 1.
            repsField += totalReps > 1 ? "reps" : "rep";
            fields.add(repsField);
        }

        if (totalWeight > 0) {
            // The total weight goes to MetricConversionStrategy for both the value text and the
            // unit text.
            String weightField = MetricConversionStrategy.displayWeightValue(totalWeight);
            weightField += " ";
            weightField += MetricConversionStrategy.displayWeightUnit(totalWeight);
            fields.add(weightField);
        }

        if (totalTime > 0) {
            String timeField = DateUtils.getTimeString(totalTime);
            fields.add(timeField);
        }

        if (totalDistance > 0) {
            // Distance text uses the measurement taken from the last set.
            String distanceField = MetricConversionStrategy.displayDistanceValue(totalDistance, measurement);
            distanceField += " ";
            distanceField += MetricConversionStrategy.displayDistanceUnit(measurement);
            fields.add(distanceField);
        }

        // Parts are joined by single spaces, for example a reps part followed by a weight part. If
        // every total is zero, no part is added.
        return StringUtils.join(fields, " ");
    }

    /**
     * Compares the superclass state, then every column, then the set list. Doubles are compared
     * with != rather than Double.compare.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserWorkoutExerciseObject that = (UserWorkoutExerciseObject) o;

        if (created_at != that.created_at) return false;
        if (distance != that.distance) return false;
        if (exercise_id != that.exercise_id) return false;
        if (hours != that.hours) return false;
        if (minutes != that.minutes) return false;
        if (pr != that.pr) return false;
        if (rest != that.rest) return false;
        if (seconds != that.seconds) return false;
        if (sort_order != that.sort_order) return false;
        if (sr != that.sr) return false;
        if (superset != that.superset) return false;
        if (time != that.time) return false;
        if (total_calories != that.total_calories) return false;
        if (total_points != that.total_points) return false;
        if (total_reps != that.total_reps) return false;
        if (total_time != that.total_time) return false;
        if (total_weight != that.total_weight) return false;
        if (updated_at != that.updated_at) return false;
        if (workout_id != that.workout_id) return false;
        if (difficulty != null ? !difficulty.equals(that.difficulty) : that.difficulty != null)
            return false;
        if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
        if (fields != that.fields && (fields == null || !fields.equals(that.fields))) return false;
        if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
        // Reads the field directly rather than through the lazy loader, so an object whose sets
        // were never loaded (null) equals only another object with null sets.
        return !(workout_exercise_sets != null ? !workout_exercise_sets.equals(that.workout_exercise_sets) : that.workout_exercise_sets != null);

    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with every column but leaves out the set list. Equal objects
        // still hash alike, because equals also checks all of these columns.
        int result = super.hashCode();
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + (int) (time ^ (time >>> 32));
        long temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (difficulty != null ? difficulty.hashCode() : 0);
        result = 31 * result + (int) (sort_order ^ (sort_order >>> 32));
        result = 31 * result + (int) (rest ^ (rest >>> 32));
        result = 31 * result + (superset ? 1 : 0);
        result = 31 * result + (int) (workout_id ^ (workout_id >>> 32));
        result = 31 * result + (int) (total_points ^ (total_points >>> 32));
        temp = Double.doubleToLongBits(total_weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + total_reps;
        result = 31 * result + (int) (total_time ^ (total_time >>> 32));
        result = 31 * result + total_calories;
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + seconds;
        result = 31 * result + (pr ? 1 : 0);
        result = 31 * result + (sr ? 1 : 0);
        result = 31 * result + (int) (created_at ^ (created_at >>> 32));
        result = 31 * result + (int) (updated_at ^ (updated_at >>> 32));
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        return result;
    }
}
