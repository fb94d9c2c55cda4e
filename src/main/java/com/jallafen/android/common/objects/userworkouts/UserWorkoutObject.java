/*
 * A stored workout session. It can be built from JSON, from either kind of plan workout, or from a
 * bare name with a random id. During JSON parsing, parseField takes over four fields: nested gym
 * and exercise data become objects queued for background storage, and buddies are kept both as a
 * comma string and as an array. gym(), gymSearchObject(), getBuddies() and workoutExercises()
 * resolve lazily from cached fields, storage or the stored strings. The Mood enum maps the stored
 * mood number 0–4 to named values.
 */
package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UserWorkoutObject extends AppObject implements FieldParsible {
    @Column
    private long user_id;
    @Column
    private int total_points;
    @Column
    private int total_calories;
    @Column
    private String notes;
    @Column
    private int mood;
    @Column
    private long workout_plan_id;
    @Column
    private String workout_plan_name;
    @Column
    private String workout_name;
    @Column
    private double total_weight;
    @Column
    private double total_distance;
    @Column
    private int sort_order;
    @Column
    private boolean pr_time;
    @Column
    private boolean pr_weight;
    @Column
    private boolean pr_distance;
    @Column
    private boolean pr_points;
    @Column
    private boolean pr_calories;
    @Column
    private long rank_time;
    @Column
    private long rank_weight;
    @Column
    private long rank_distance;
    @Column
    private long rank_calories;
    @Column
    private long rank_points;
    @Column
    private long plan_workout_id;
    @Column
    private long user_plan_id;
    @Column
    private long clientId;
    @Column
    private boolean favorite;
    @Column
    private long workout_date;
    @Column
    private String url;
    @Column
    private long total_workout_time;
    @Column
    private boolean completed;
    @Column
    private Long gym_id;
    @Column
    private String buddies;

    /**
     * Exercises parsed from JSON; not a column, so a workout loaded from storage has it null.
     */
    private ArrayList<UserWorkoutExerciseObject> workout_exercises;
    private GymObject mGym;
    /**
     * Defaults to true; parseField reads it while parsing decides whether parsed exercises are
     * stored.
     */
    private boolean mAddExercises = true;
    /**
     * Array form of buddies, filled by parseField, by setBuddies or lazily by getBuddies.
     */
    private String[] buddys;
    /**
     * Holds the gym's uid string, which parseField sets from the nested gym object.
     */
    @Column
    private String gym;


    public UserWorkoutObject() {

    }

    public UserWorkoutObject(JSONObject jsonObject) {
        super();
        processJson(jsonObject);
    }

    public UserWorkoutObject(JSONObject jsonObject, boolean addExercisesToDB) {
        super();
        // Must be set before processJson, because parseField reads it during parsing.
        mAddExercises = addExercisesToDB;
        processJson(jsonObject);
    }

    public UserWorkoutObject(PlanWorkout planWorkout) {
        super();
        // The id becomes the plan workout id written as a decimal string.
        this.id = planWorkout.getPlanWorkoutId() + "";
        this.name = planWorkout.getName();
        this.plan_workout_id = planWorkout.getPlanWorkoutId();
        this.workout_plan_id = planWorkout.getPlanId();
    }

    public UserWorkoutObject(PlanWorkoutObject planWorkout) {
        super();
        this.id = planWorkout.getId();
        this.name = planWorkout.getName();
        // Long.parseLong throws NumberFormatException when the plan workout's uid is not numeric.
        this.plan_workout_id = Long.parseLong(planWorkout.getUId());
        this.workout_plan_id = planWorkout.getWorkout_plan_id();
    }

    public UserWorkoutObject(String name) {
        super();
        this.name = name;
        // A random UUID gives the new workout an id of its own.
        this.id = UUID.randomUUID().toString();
    }

    public List<UserWorkoutExerciseObject> workoutExercises() {
        // Unlike the set list in UserWorkoutExerciseObject, a stored lookup is not cached here, so
        // every call without parsed exercises queries again.
        return workout_exercises == null ? getManyFromCurrentUid(UserWorkoutExerciseObject.class, "workout_id") : workout_exercises;
    }

    public GymObject gym() {
        // Loads the gym only when a uid is stored. A miss stays null, so the lookup is retried on
        // the next call.
        if (mGym == null && StringUtils.stringNotNullOrEmpty(gym)) {
            mGym = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, gym);
        }
        return mGym;
    }

    /**
     * Prefers wrapping the GymObject resolved by gym(). Otherwise it looks the gym up by gym_id
     * when that is non-null and nonzero, and returns null in every other case.
     */
    public GymSearchObject gymSearchObject() {
        GymObject gym = gym();
        if (gym == null) {
            if (gym_id != null && gym_id != 0) {
                GymSearchObject obj = SingleDBManager.getSharedInstance().getObjectById(GymSearchObject.class, gym_id);
                return obj;
            }
        }
        else {
            return new GymSearchObject(gym);
        }
        return null;
    }

    /**
     * Splits the stored string once and caches the array. String.split drops trailing empty
     * strings, so "7,9," from parseField gives two entries, and a null or empty string gives an
     * empty array.
     */
    public String[] getBuddies() {
        if (buddys == null) {
            if (StringUtils.stringNotNullOrEmpty(buddies)) {
                buddys = buddies.split(",");
            }
            else {
                buddys = new String[0];
            }
        }
        return buddys;
    }

    /**
     * Writes ids without a trailing comma, for example "7,9", and fills the array in the same
     * order. An empty list leaves "" and an empty array.
     */
    public void setBuddies(ArrayList<UserObject> users) {
        buddies = "";
        buddys = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            buddies += users.get(i).getId();
            buddys[i] = users.get(i).getId();
            if (i != users.size() - 1) {
                buddies += ",";
            }
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setGymId(Long gym_id) {
        this.gym_id = gym_id;
    }

    public void setMood(int mood) { this.mood = mood; }

    public long getUser_plan_id() {
        return user_plan_id;
    }

    public long getTotal_workout_time() {
        return total_workout_time;
    }

    public long getPlan_workout_id() {
        return plan_workout_id;
    }

    public double getTotal_distance() {
        return total_distance;
    }

    public double getTotal_weight() {
        return total_weight;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public long getWorkout_date() {
        return workout_date;
    }

    public String getUrl() {
        return url;
    }

    public long getClientId() {
        return clientId;
    }

    public int getTotal_calories() {
        return total_calories;
    }

    public long getUser_id() {
        return user_id;
    }

    public int getSort_order() {
        return sort_order;
    }

    public int getTotal_points() {
        return total_points;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getMood() {
        return mood;
    }

    public String getWorkout_plan_name() {
        return workout_plan_name;
    }

    public long getWorkout_plan_id() {
        return workout_plan_id;
    }

    public String getWorkout_name() {
        return workout_name;
    }

    public boolean isPr_time() {
        return pr_time;
    }

    public boolean isPr_weight() {
        return pr_weight;
    }

    public boolean isPr_distance() {
        return pr_distance;
    }

    public boolean isPr_points() {
        return pr_points;
    }

    public long getRank_time() {
        return rank_time;
    }

    public long getRank_weight() {
        return rank_weight;
    }

    public long getRank_distance() {
        return rank_distance;
    }

    public long getRank_calories() {
        return rank_calories;
    }

    public long getRank_points() {
        return rank_points;
    }

    public Long getGym_id() {
        return gym_id;
    }

    public String getBuddiesString() {
        return buddies;
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;
        if (inFieldName.equals("gym")) {
            handled = true;
            if (inData instanceof JSONObject) {
                JSONObject json = (JSONObject) inData;
                // The nested gym is built and queued for storage, and only its uid is passed to
                // the setter, which keeps the gym column a uid string.
                GymObject obj = new GymObject(json);
                SingleDBManager.getSharedInstance().addInBackground(obj);
                inSetter.set(obj.getUId());
            }
        }
        else if (inFieldName.equals("workout_exercises")) {
            handled = true;
            if (inData instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) inData;
                Class<UserWorkoutExerciseObject> clazz = UserWorkoutExerciseObject.class;
                ArrayList<UserWorkoutExerciseObject> list = new ArrayList<>();
                // Parsed exercises are kept on this object and stored only when mAddExercises is
                // true.
                workout_exercises = ListUtils.getListFromJson(clazz, jsonArray, list);
                if (mAddExercises) {
                    SingleDBManager.getSharedInstance().addAllInBackground(workout_exercises);
                }
            }
        }
        else if (inFieldName.equals("buddys")){
            handled = true;
            if (inData instanceof JSONArray) {
                JSONArray array = (JSONArray) inData;
                // Each id is appended with a trailing comma, so ["7","9"] gives "7,9,". An element
                // that fails to read is logged and leaves a null slot in the array.
                buddys = new String[array.size()];
                buddies = "";
                for (int i = 0; i < array.size(); i++) {
                    try {
                        buddies += array.getString(i) + ",";
                        buddys[i] = array.getString(i);
                    }
                    catch (Throwable e) {
                        FZLog.throwable("UserWorkoutObject", e);
                    }
                }
            }
        }
        else if (inFieldName.equals("favorite")) {
            // Whether favorite counts as handled is whatever NullUtils.objectNull returns for the
            // data; nothing is set in this branch.
            handled = NullUtils.objectNull(inData);
        }
        return handled;
    }

    public boolean isPr_calories() {
        return pr_calories;
    }

    /**
     * Each constant's number matches its declaration position, 0 through 4.
     */
    public static enum Mood {
        REALLY_BAD(0),
        POOR(1),
        AVERAGE(2),
        PRETTY_GREAT(3),
        ABSOLUTELY_AWESOME(4);

        private final int mNumber;

        private Mood(int number) {
            mNumber = number;
        }

        /**
         * Each underscore-separated word is passed through capitalizeFirstLetter and followed by a
         * space, so the result ends with a trailing space.
         */
        public String description() {
            String s = "";
            for (String string : name().split("_")) {
                s += StringUtils.capitalizeFirstLetter(string) + " ";
            }
            return s;
        }

        /**
         * Any value outside 0–4 returns null, so callers must handle a missing mood.
         */
        public static Mood fromInt(int reps) {
            switch (reps) {
                case 0:
                    return REALLY_BAD;
                case 1:
                    return POOR;
                case 2:
                    return AVERAGE;
                case 3:
                    return PRETTY_GREAT;
                case 4:
                    return ABSOLUTELY_AWESOME;
            }
            return null;
        }

        /**
         * Copies the constants in declaration order into a new array.
         */
        public static Mood[] adapterValues() {
            Mood[] moods = new Mood[values().length];
            for (int i = 0; i < values().length; i++) {
                moods[i] = values()[i];
            }
            return moods;
        }
    }
}
