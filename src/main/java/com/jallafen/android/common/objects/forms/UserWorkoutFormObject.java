/*
 * Holds an editable workout log and turns it into a submission payload. It can be built from a
 * plan workout, a stored user workout, a user workout object or just a name. The plan and
 * stored-workout constructors wrap each source block in a UserWorkoutBlockForm and note whether
 * any block has a type or summary. Editing methods prune exercises and empty blocks, add exercises
 * to the last block, and rebuild the totals from each exercise form's own totals.
 * getSubmissionJson then writes the fields under a "workout" key, while a separate logging start
 * time lets a running timer resume from the stored total time.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.lorretor.android.util.StringUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

@Ignore
public class UserWorkoutFormObject extends AppObject {

    private long gymId;
    /**
     * -1 marks the mood as unset; getSubmissionJson sends null for mood unless this is 0 or more.
     */
    private long mood = -1;
    private double bodyWeight;

    /**
     * Block forms in display and submission order; addExercises always appends to the last one.
     */
    private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<>();
    protected ArrayList<Long> buddys = new ArrayList<>();

    private boolean favorite = false;
    private boolean isUpdatingCalories = false;
    private boolean isUpdating = false;
    /**
     * Set to true by getSubmissionJson as a side effect of building the payload.
     */
    private boolean isCompleted = false;
    private boolean isChanged = false;
    private String notes;
    /**
     * Total workout time in milliseconds: constructors multiply stored seconds by 1000 and
     * getSubmissionJson divides by 1000 again.
     */
    private long time;
    private long calories;
    private long points;
    private double weight;
    private double distance;
    private long plan_workout_id;
    private long workout_plan_id;
    private long userPlanId;
    /**
     * Workout date in whole seconds since the epoch; setWorkoutDateMillis(1500999) stores 1500.
     */
    private long workoutDate;

    /**
     * Written from the future callback started by the UserWorkoutObject constructor rather than by
     * the constructing code, so volatile makes the assigned reference visible to
     * getPlanWorkoutObject.
     */
    private volatile PlanWorkoutObject mPlanWorkoutObject;
    private UserWorkout mUserWorkout;
    private UserWorkoutObject mUserWorkoutObject;
    private PlanWorkout mPlanWorkout;
    /**
     * 0 means no logging start is recorded; getStartLoggingTime treats 0 as a cue to derive one.
     */
    private long mStartLoggingTime = 0;
    /**
     * True once any block has a non-empty block type or summary.
     */
    private Boolean hasSpecialBlocks = false;


    /**
     * Builds a fresh log from a plan workout, with one block form per plan block, matching
     * exercises from allExercises.
     */
    public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> allExercises, DateTime date, Boolean convertDateToUTC) {
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
        this.name = planWorkout.getName();
        // DateTime millis are cut to seconds to match workoutDate's unit.
        this.workoutDate = date.getMillis() / 1000;
        this.mPlanWorkout = planWorkout;

        this.blocks = new ArrayList<>();

        for (PlanWorkoutBlock pwb : planWorkout.getBlocks()) {
            UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(pwb, allExercises);
            this.blocks.add(blockForm);

            // Once a special block is found the flag stays true and later blocks are not checked,
            // so [plain, typed, plain] gives true.
            if (!this.hasSpecialBlocks) {
                this.hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
            }
        }
    }

    /**
     * Rebuilds a form from a stored user workout, copying its totals, details and blocks.
     */
    public UserWorkoutFormObject(UserWorkout userWorkout) {
        this.id = "" + userWorkout.getUserWorkoutId();
        this.workout_plan_id = userWorkout.getWorkoutPlanId();
        this.plan_workout_id = userWorkout.getPlanWorkoutId();

        // Stored total time is in seconds and is scaled to this form's milliseconds.
        this.time = userWorkout.getTotalTime() * 1000;
        this.calories = userWorkout.getTotalCalories();
        this.points = userWorkout.getTotalPoints();
        // longValue drops any fraction before widening back to double, so a total of 2.7 is held
        // as 2.0.
        this.distance = userWorkout.getTotalDistance().longValue();
        this.weight = userWorkout.getTotalWeight().longValue();
        this.gymId = userWorkout.getGymId();
        this.mood = userWorkout.getMood();
        this.bodyWeight = userWorkout.getBodyWeight();
        this.name = userWorkout.getName();
        this.notes = userWorkout.getNotes();
        this.buddys = userWorkout.getBuddys();
        this.workoutDate = userWorkout.getWorkoutDate().getMillis() / 1000;

        // userPlanId is set only when a plan exists for this plan workout and is active; otherwise
        // it stays 0 and 0 is submitted.
        UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(this.plan_workout_id);
        if (userPlan != null) {
            if (userPlan.getIsActive()) {
                this.userPlanId = userPlan.getUserPlanId();
            }
        }

        ArrayList<UserWorkoutBlockForm> forms = new ArrayList<>();

        for (UserWorkoutBlock item : userWorkout.getBlocks()) {
            UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(item);
            forms.add(blockForm);

            if (!this.hasSpecialBlocks) {
                this.hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
            }
        }

        // The new list replaces the default empty list only after every block is wrapped.
        this.blocks = forms;

    }

    /**
     * Copies fields from a user workout object and, when it refers to a plan workout, loads that
     * plan workout off the calling thread.
     */
    public UserWorkoutFormObject(UserWorkoutObject userWorkoutObject) {
        updateUserWorkoutObject(userWorkoutObject);

        // Until the callback runs, or if the plan workout id is 0, getPlanWorkoutObject returns
        // null.
        if (userWorkoutObject.getPlan_workout_id() != 0) {
            // Load the plan workout in the background and keep it once available
            ListenableFuture<PlanWorkoutObject> future = BackgroundExecutor.processOnBackground(new Callable<PlanWorkoutObject>() {
                @Override
                public PlanWorkoutObject call() throws Exception {
                    return PlanWorkoutManager.getSharedInstance().getObjectById(Long.valueOf(userWorkoutObject.getPlan_workout_id()));
                }
            });
            Futures.addCallback(future, new FutureCallback<PlanWorkoutObject>() {
                @Override
                public void onSuccess(PlanWorkoutObject result) {
                    mPlanWorkoutObject = result;
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }

    /**
     * Starts an empty log with a random UUID id, so two new forms never compare equal.
     */
    public UserWorkoutFormObject(String workoutName) {
        this.name = workoutName;
        this.id = UUID.randomUUID().toString();
    }

    public void setWorkoutDateMillis(long time) {
        this.workoutDate = time / 1000;
    }

    /**
     * Builds the server payload as {"workout": {...}}. Null values passed through addToDictionary
     * are left out, so a null name or notes has no key at all, while the primitive fields are
     * boxed and always written.
     */
    public JSONObject getSubmissionJson() {
        isCompleted = true;

        JSONObject json = new JSONObject();
        addToDictionary(json, "via_logger", true);
        addToDictionary(json, "completed", isCompleted);
        addToDictionary(json, "name", name);
        addToDictionary(json, "notes", notes);
        addToDictionary(json, "workout_date", workoutDate);
        addToDictionary(json, "provider", "android");

        addToDictionary(json, "user_plan_id", userPlanId);
        addToDictionary(json, "plan_workout_id", plan_workout_id);
        addToDictionary(json, "body_weight", bodyWeight);
        // Milliseconds to whole seconds, so 90500 is sent as 90.
        addToDictionary(json, "total_workout_time", time / 1000);
        addToDictionary(json, "favorite", favorite);

        // The key is first stored as null, so the payload holds null unless a usable value
        // follows. gymId defaults to 0, so null is sent when nothing was set.
        json.put("gym_id", null);
        if (gymId > 0) {
            addToDictionary(json, "gym_id", gymId);
        }

        json.put("mood", null);
        if (mood >= 0) {
            addToDictionary(json, "mood", mood);
        }

        // The buddy ids are copied one by one into a JSON array only when the list is non-empty;
        // otherwise the key holds null.
        json.put("buddys", null);
        if (buddys != null && buddys.size() > 0) {
            JSONArray bArray = new JSONArray();
            for (int i = 0; i < buddys.size(); i++) {
                bArray.add(buddys.get(i));
            }

            json.put("buddys", bArray);
        }

        // Each block's JSON is appended in list order; with no blocks an empty array is sent.
        json.put("blocks_attributes", new JSONArray());

        for (UserWorkoutBlockForm ubf : blocks) {
            ((JSONArray) json.get("blocks_attributes")).add(ubf.toJSON());
        }

        JSONObject wrapperObject = new JSONObject();
        wrapperObject.put("workout", json);

        return wrapperObject;
    }

    /**
     * Keeps only exercise forms with the given status in every block, then drops blocks left with
     * no exercises.
     */
    public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.removeExerciseFormsWithStatusOtherThan(status);
        }

        this.removeEmptyBlocks();
    }

    /**
     * Blocks are collected first and removed afterwards, since removing from the list inside its
     * own for-each loop would throw ConcurrentModificationException.
     */
    public void removeEmptyBlocks() {
        List<UserWorkoutBlockForm> blocksToRemove = new ArrayList<>();
        for (UserWorkoutBlockForm blockForm : this.blocks) {
            if (blockForm.exercises.size() < 1) {
                blocksToRemove.add(blockForm);
            }
        }


        this.blocks.removeAll(blocksToRemove);
    }

    private void removeExerciseSetFormsWithNoActivity(final UserWorkoutExerciseForm form) {
        final int size = form.getSetForms().size();
        ArrayList<UserWorkoutBlockExerciseSetForm> tasksToRemove = new ArrayList<>();

        for (int i = 0; i < size; ++i) {
            UserWorkoutBlockExerciseSetForm sForm = form.getSetForms().get(i);
            if ((sForm.getFields().contains("reps") && sForm.getRepNumber() > 0)
                    || (sForm.getFields().contains("weight") && sForm.getWeight() > 0)
                    || (sForm.getFields().contains("time") && sForm.getTime() > 0)
                    || (sForm.getFields().contains("distance") && sForm.getDistance() > 0)) {
                // do nothing
            } else {
                tasksToRemove.add(sForm);
            }

        }

        form.getSetForms().removeAll(tasksToRemove);
    }


    /**
     * Resets weight, calories and distance to 0 and points to a base of 25, then adds each
     * exercise form's totals after it recomputes them. Two exercises worth 10 and 5 points give
     * 40. Time is not changed here.
     */
    public void calculateTotals() {
        this.weight = 0;
        this.calories = 0;
        this.points = 25;
        this.distance = 0;

        for (UserWorkoutBlockForm blockForm : this.blocks) {
            for (UserWorkoutBlockExerciseForm exerciseForm : blockForm.exercises) {
                exerciseForm.calculateTotals();
                this.weight += exerciseForm.getTotalWeight();
                this.calories += exerciseForm.getTotalCalories();
                this.points += exerciseForm.getTotalPoints();
                this.distance += exerciseForm.getDistance();
            }
        }
    }

    public void setTotalTime(long time) {
        this.time = time;
    }

    public double getDistance() {
        return distance;
    }

    public long getTotalWorkoutTime() {
        return this.time;
    }

    public long getCalories() {
        return this.calories;
    }

    public double getWeight() {
        return this.weight;
    }

    public long getPoints() {
        return this.points;
    }

    public PlanWorkoutObject getPlanWorkoutObject() {
        return mPlanWorkoutObject;
    }

    public PlanWorkout getPlanWorkout() {
        return mPlanWorkout;
    }

    public UserWorkoutObject getUserWorkoutObject() {
        return mUserWorkoutObject;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * True when blocks is null, has no blocks, or every block's exercise list is null or empty.
     */
    public boolean isEmpty() {
        boolean isEmpty = true;

        if (blocks != null) {
            for (UserWorkoutBlockForm b : blocks) {
                if (b.getExercises() != null && b.getExercises().size() > 0) {
                    isEmpty = false;
                    break;
                }
            }
        }

        return isEmpty;
    }

    public double getBodyWeight() {
        return bodyWeight;
    }

    /**
     * Takes a long, so a fractional body weight cannot be set through this method.
     */
    public void setBodyWeight(long bodyWeight) {
        this.bodyWeight = bodyWeight;
    }

    public void setUpdatingCalories(boolean isUpdatingCalories) {
        this.isUpdatingCalories = isUpdatingCalories;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    public void setNotes(String text) {
        this.notes = text;
    }

    /**
     * The sanitized text is only returned here; getSubmissionJson sends the raw notes field.
     */
    public String getNotes() {
        return StringUtils.stringSanitize(notes);
    }

    public long getWorkoutDate() {
        return workoutDate;
    }

    public List<UserWorkoutBlockForm> getBlocks() {
        return blocks;
    }

    public Boolean getHasSpecialBlocks() {
        return hasSpecialBlocks;
    }

    /**
     * With no start recorded, the start is placed the total workout time before now, so a timer
     * shows the time already logged. With 60000 ms logged, start = now − 60000 and the timer reads
     * one minute.
     */
    public long getStartLoggingTime() {
        if (mStartLoggingTime == 0) {
            mStartLoggingTime = System.currentTimeMillis() - getTotalWorkoutTime();
        }

        return mStartLoggingTime;
    }

    /**
     * Starts timing from now, ignoring time already logged.
     */
    public void startLoggingTime() {
        mStartLoggingTime = System.currentTimeMillis();
    }

    public void setStartLoggingTime(long startTime) {
        mStartLoggingTime = startTime;
    }

    public void stopLoggingTime() {
        mStartLoggingTime = 0;
    }

    /**
     * Forms are equal when their ids match, whatever their blocks or totals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutFormObject that = (UserWorkoutFormObject) o;

        // Two null ids count as equal; one null id against a non-null id does not.
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    /**
     * Overwrites totals, ids, name, favorite, date and notes from the object and keeps it for
     * getUserWorkoutObject. Blocks, gym, mood, body weight and buddys are left as they were, and
     * this form is returned for chaining.
     */
    public UserWorkoutFormObject updateUserWorkoutObject(UserWorkoutObject userWorkoutObject) {
        this.id = userWorkoutObject.getId();
        this.mUserWorkoutObject = userWorkoutObject;
        this.distance = userWorkoutObject.getTotal_distance();
        // The object's total time is in seconds and is scaled to milliseconds.
        this.time = userWorkoutObject.getTotal_workout_time() * 1000;
        this.calories = userWorkoutObject.getTotal_calories();
        this.weight = userWorkoutObject.getTotal_weight();
        this.plan_workout_id = userWorkoutObject.getPlan_workout_id();
        this.points = userWorkoutObject.getTotal_points();
        this.name = userWorkoutObject.getName();
        this.favorite = userWorkoutObject.isFavorite();
        this.workoutDate = userWorkoutObject.getWorkout_date();
        this.notes = userWorkoutObject.getNotes();
        this.workout_plan_id = userWorkoutObject.getWorkout_plan_id();

        return this;
    }

    public boolean isChanged() {
        return this.isChanged;
    }

    public void setChanged(boolean changed) {
        this.isChanged = changed;
    }

    public Long getWorkoutPlanId() {
        return workout_plan_id;
    }

    public Long getPlanWorkoutId() {
        return plan_workout_id;
    }

    /**
     * A HashSet drops ids that occur in more than one block, so the returned list has each id once
     * and in no set order.
     */
    public List<Long> allExerciseIds() {
        HashSet<Long> uniqueValues = new HashSet<>();

        for (UserWorkoutBlockForm blockForm : blocks) {
            uniqueValues.addAll(blockForm.allExerciseIds());
        }

        return new ArrayList<>(uniqueValues);
    }

    /**
     * Creates one block when there are none, appends the exercises to the last block and then
     * recomputes all totals.
     */
    public void addExercises(List<Exercise> exerciseModels) {

        if (blocks.size() < 1) {
            UserWorkoutBlockForm ubf = new UserWorkoutBlockForm();
            blocks.add(ubf);
        }

        UserWorkoutBlockForm ubf = blocks.get(blocks.size() - 1);
        ubf.addExercises(exerciseModels);

        calculateTotals();
    }

    /**
     * Each block fills its own exercises from the map keyed by exercise id.
     */
    public void fillExercises(Map<Long, Exercise> exercisesMap) {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.fillExercises(exercisesMap);
        }
    }

    /**
     * Passes the plan workout to each block to fill its exercises.
     */
    public void fillPlanWorkoutExercises(PlanWorkout planWorkout) {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.fillPlanWorkoutExercises(planWorkout);
        }
    }

    /**
     * Asks every block to refresh its view counts.
     */
    public void updateBlockViewCounts() {
        for (UserWorkoutBlockForm blockForm : blocks) {
            blockForm.updateBlockViewCounts();
        }
    }

    // Deep copy through Java serialization
    @Override
    public UserWorkoutFormObject clone() {
        // Stays null and is returned as null if writing or reading the copy fails; every field
        // reached from this form must be serializable for the copy to succeed.
        UserWorkoutFormObject clonedWorkoutForm = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            clonedWorkoutForm = (UserWorkoutFormObject) ois.readObject();
        } catch (Exception e) {
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
        }

        return clonedWorkoutForm;
    }

    /**
     * Puts the pair only when value is non-null, leaving any earlier value for the key in place.
     */
    private void addToDictionary(JSONObject dictionary, String key, Object value) {
        if (value != null) {
            dictionary.put(key, value);
        }
    }
}
