/*
 * Models one workout of a plan, built either empty or from a JSON object whose parse calls back
 * into parseField here. During that parse the "exercises" array becomes exercise objects, and the
 * constructor then queues each one for a background database save. Afterwards exercises() reads
 * the saved rows back by this workout's UId, while getExercises() returns only the list kept from
 * parsing.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanWorkoutObject extends AppObject implements FieldParsible {

    @Column
    private int workout_plan_id;
    @Column
    private int group_id;
    @Column
    private String workout_description;
    @Column
    private int sort_order;

    /**
     * Not a column, so it holds only what parsing set, and it is null on objects built with the
     * no-argument constructor. It has no initializer, and that matters: an initializer would run
     * after super(objectData) and wipe the list that parsing had just stored.
     */
    private List<PlanWorkoutExerciseObject> exercises;

    public List<PlanWorkoutExerciseObject> exercises() {
        // Reads from the database, so it finds the exercises only after the background saves have
        // run.
        return getManyFromFieldWithSort(PlanWorkoutExerciseObject.class, getUId(), "plan_workout_id", "sort_order ASC");
    }

    public PlanWorkoutObject(JSONObject objectData) {
        super(objectData);
        // Null when parsing never set the field, in which case nothing is queued.
        if (exercises != null) {
            for (PlanWorkoutExerciseObject exerciseObject : exercises) {
                SingleDBManager.getSharedInstance().addInBackground(exerciseObject);
            }
        }
    }

    public PlanWorkoutObject() {
    }

    public List<PlanWorkoutExerciseObject> getExercises() {
        return exercises;
    }

    public int getGroup_id() {
        return group_id;
    }

    public int getWorkout_plan_id() {
        return workout_plan_id;
    }

    public String getWorkout_description() {
        return workout_description;
    }

    public int getSort_order() {
        return sort_order;
    }

    @Override
    public String getName() {
        // A null or empty name falls back to the position, so sort_order 3 gives "Workout #3".
        return StringUtils.stringNullOrEmpty(name) ? "Workout #" + sort_order : name;
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;

        if (inFieldName.equalsIgnoreCase("exercises")) {
            // inData must be a JSONArray here; an empty array yields an empty list.
            JSONArray array = (JSONArray) inData;
            ArrayList<PlanWorkoutExerciseObject> exerciseObjects = new ArrayList<PlanWorkoutExerciseObject>();
            for (int i = 0; i < array.size(); i++) {
                try {
                    PlanWorkoutExerciseObject exerciseObject = new PlanWorkoutExerciseObject(array.getJSONObject(i));
                    exerciseObjects.add(exerciseObject);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            inSetter.set(exerciseObjects);
            handled = true;
        }

        // Any other field returns false and is not handled here.
        return handled;
    }
}
