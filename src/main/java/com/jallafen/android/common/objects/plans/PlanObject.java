/*
 * Represents a stored workout plan built from JSON, with its workouts and objectives kept as
 * separate rows. During AppObject parsing, parseField turns the workouts and objectives JSON
 * arrays into object lists. The JSON constructor then links each objective to this plan's uid and
 * queues both lists for background saving. Later reads go back to the database: objectives()
 * matches on uid, while workouts(), getSortedWorkouts() and getWorkoutCount() match
 * workout_plan_id against this plan's id. Both image getters derive from the single
 * large_plan_image path, and filter lets the adapter match plans by name.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.requests.RequestHelper;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanObject extends AppObject implements FieldParsible, PowerObjectViewFilterAdapter.Filterable {
    @Column
    private String recommended_days_per_week;
    @Column
    private int recommended_length;
    @Column
    private String plan_type;
    @Column
    private String diet_keyword;
    @Column
    private int gender;
    @Column
    private boolean premium;
    @Column
    private String video_url;
    /**
     * Not a column; only parseField sets it, and its objectives are saved as separate
     * PlanObjectiveObject rows.
     */
    private ArrayList<PlanObjectiveObject> objectives;
    @Column
    private String difficulty_level;
    @Column
    private String large_plan_image;
    @Column
    private String ios_large_plan_image;
    @Column
    private int rating;
    @Column
    private String plan_description;
    /**
     * Not a column; only parseField sets it, and the JSON constructor queues its workouts for
     * saving; getWorkouts returns this list as is.
     */
    private List<PlanWorkoutObject> workouts;
    @Column(name = "workouts", onDelete = Column.ForeignKeyAction.CASCADE)
    private PlanWorkoutObject workout;
    @Column
    private ArrayList<Integer> days;

    /**
     * Builds a fresh list of objective names from rows whose uid column matches this plan, the
     * same value the JSON constructor writes into each objective.
     */
    public List<String> objectives() {
        List<String> objectives = new ArrayList<>();
        List<PlanObjectiveObject> objectivesObjects = getManyFromCurrentUid(PlanObjectiveObject.class, "uid");

        for (PlanObjectiveObject planObjectiveObject : objectivesObjects) {
            objectives.add(planObjectiveObject.getName());
        }
        return objectives;
    }

    /**
     * Reads this plan's workouts from storage on every call, matching the workout_plan_id column
     * and ordering by sort_order ascending.
     */
    public List<PlanWorkoutObject> workouts() {
        return getManyFromFieldWithSort(PlanWorkoutObject.class, id, "workout_plan_id", "sort_order ASC");
    }

    /**
     * Same rows and order as workouts(), built with a direct Select whose where clause qualifies
     * the column with the table name.
     */
    public List<PlanWorkoutObject> getSortedWorkouts() {
        List<PlanWorkoutObject> planWorkouts = new Select()
                .from(PlanWorkoutObject.class)
                .orderBy("sort_order ASC")
                .where(Cache.getTableName(PlanWorkoutObject.class) + ".workout_plan_id=?", id).execute();
        return planWorkouts;
    }

    public PlanObject() {
    }

    public PlanObject(JSONObject objectData) {
        // super parses the JSON first, so objectives and workouts already hold what parseField
        // produced when the loops below run.
        super(objectData);
        if (objectives != null) {
            for (PlanObjectiveObject objective : objectives) {
                // Each objective arrives from parseField with a null id; setting it to this plan's
                // uid links it to the plan for later objectives() lookups.
                objective.setId(getUId());
                // Saving is queued rather than done here, so the rows may not be readable right
                // after construction.
                SingleDBManager.getSharedInstance().addInBackground(objective);
            }
        }
        if (workouts != null) {
            for (PlanWorkoutObject workout : workouts) {
                SingleDBManager.getSharedInstance().addInBackground(workout);
            }
        }
    }

    public PlanWorkoutObject getWorkout() {
        return workout;
    }

    public int getRecommended_length() {
        return recommended_length;
    }

    public String getPlan_type() {
        return plan_type;
    }

    public String getDiet_keyword() {
        return diet_keyword;
    }

    public int getGender() {
        return gender;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getDifficulty_level() {
        return difficulty_level;
    }

    public String getLarge_plan_image() {
        // Swaps "profile" in the stored path for "ios_large", so .../profile/a.png becomes
        // .../ios_large/a.png; a null or empty path gives an empty string.
        return StringUtils.stringNotNullOrEmpty(large_plan_image) ? (large_plan_image.replace("profile", "ios_large"))
                : "";
    }

    public String getSmall_plan_image() {
        // Also derived from large_plan_image, with "ios_small" in place of "profile".
        return StringUtils.stringNotNullOrEmpty(large_plan_image) ? (large_plan_image.replace("profile", "ios_small"))
                : ""
                ;
    }

    public int getRating() {
        return rating;
    }

    public String getPlan_description() {
        return plan_description;
    }

    public ArrayList<Integer> getDays() {
        // A null days field yields a new empty list on each call, so adding to it does not change
        // the plan.
        return days != null ? days : new ArrayList<>();
    }

    public List<PlanWorkoutObject> getWorkouts() {
        return workouts;
    }

    public String getRecommended_days_per_week() {
        return recommended_days_per_week;
    }

    public String getLink() {
        // Appends getId() to the plans share URL prefix from RequestHelper.
        return RequestHelper.PLANS.getShareUrl() + getId();
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;

        if (inFieldName.equalsIgnoreCase("workouts")) {
            JSONArray workouts = (JSONArray) inData;

            ArrayList<PlanWorkoutObject> workoutObjects = new ArrayList<>();
            for (int z = 0; z < workouts.size(); z++) {
                try {
                    PlanWorkoutObject workoutObject = new PlanWorkoutObject(workouts.getJSONObject(z));
                    workoutObjects.add(workoutObject);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            inSetter.set(workoutObjects);

            handled = true;
        }
        else if (inFieldName.equalsIgnoreCase("objectives")) {
            JSONArray objectives = (JSONArray) inData;

            ArrayList<PlanObjectiveObject> objectiveObjects = new ArrayList<>();

            for (int z = 0; z < objectives.size(); z++) {
                try {
                    // Each objective gets a null id, the array string as its name and its array
                    // position as its order, so the first listed objective sorts first.
                    PlanObjectiveObject objectiveObject = new PlanObjectiveObject(null, objectives.getString(z), z);
                    objectiveObjects.add(objectiveObject);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            inSetter.set(objectiveObjects);

            handled = true;
        }

        return handled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PlanObject that = (PlanObject) o;

        if (gender != that.gender) return false;
        if (premium != that.premium) return false;
        if (rating != that.rating) return false;
        if (recommended_length != that.recommended_length) return false;
        if (diet_keyword != null ? !diet_keyword.equals(that.diet_keyword) : that.diet_keyword != null) return false;
        if (difficulty_level != null ? !difficulty_level.equals(that.difficulty_level) : that.difficulty_level != null)
            return false;
        if (large_plan_image != null ? !large_plan_image.equals(that.large_plan_image) : that.large_plan_image != null)
            return false;
        if (objectives != null ? !objectives.equals(that.objectives) : that.objectives != null) return false;
        if (plan_description != null ? !plan_description.equals(that.plan_description) : that.plan_description != null)
            return false;
        if (plan_type != null ? !plan_type.equals(that.plan_type) : that.plan_type != null) return false;
        if (recommended_days_per_week != null ? !recommended_days_per_week.equals(that.recommended_days_per_week) : that.recommended_days_per_week != null)
            return false;
        if (video_url != null ? !video_url.equals(that.video_url) : that.video_url != null) return false;
        if (workout != null ? !workout.equals(that.workout) : that.workout != null) return false;
        if (workouts != null ? !workouts.equals(that.workouts) : that.workouts != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in exactly the fields equals compares, so equal plans hash alike; a field added to
        // one method must be added to the other.
        int result = super.hashCode();
        result = 31 * result + (recommended_days_per_week != null ? recommended_days_per_week.hashCode() : 0);
        result = 31 * result + recommended_length;
        result = 31 * result + (plan_type != null ? plan_type.hashCode() : 0);
        result = 31 * result + (diet_keyword != null ? diet_keyword.hashCode() : 0);
        result = 31 * result + gender;
        result = 31 * result + (premium ? 1 : 0);
        result = 31 * result + (video_url != null ? video_url.hashCode() : 0);
        result = 31 * result + (objectives != null ? objectives.hashCode() : 0);
        result = 31 * result + (difficulty_level != null ? difficulty_level.hashCode() : 0);
        result = 31 * result + (large_plan_image != null ? large_plan_image.hashCode() : 0);
        result = 31 * result + rating;
        result = 31 * result + (plan_description != null ? plan_description.hashCode() : 0);
        result = 31 * result + (workouts != null ? workouts.hashCode() : 0);
        result = 31 * result + (workout != null ? workout.hashCode() : 0);
        return result;
    }

    public long getWorkoutCount() {
        // Counts the stored workout rows linked to this plan by id without loading them.
        return new Select()
                .count()
                .from(PlanWorkoutObject.class)
                .where("workout_plan_id = ?", id)
                .executeCount();
    }

    @Override
    public boolean filter(String keyword) {
        return getName().toLowerCase().contains(keyword);
    }
}
