/*
 * Holds the editable state of one exercise inside a workout block: an ordered list of per-set
 * forms, totals derived from them, and suggested set values. Each of the four constructors fills
 * the set list from its source, whether a bare exercise, a saved user exercise, a plan entry or an
 * alternate. Each then fetches a suggestion map from ExerciseSuggestionUtils and turns it into
 * suggestion set forms through setupSuggestions. calculateTotals and formStatus both read the same
 * set list, and didStartExercise gates both of them. toJSON serializes the exercise with its sets,
 * and static helpers turn loosely typed map values into numbers, falling back to zero.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

@Ignore
public class UserWorkoutBlockExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {

    /**
     * formStatus returns NOT_STARTED while didStartExercise is false, IN_PROGRESS once any set has
     * no positive value, and COMPLETED otherwise.
     */
    public enum WorkoutExerciseFormCompletionStatus {
        IN_PROGRESS,
        COMPLETED,
        NOT_STARTED,
    }


    /**
     * Rebuilt on every setupSuggestions call and holds only candidate sets that carry at least one
     * positive value.
     */
    private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<UserWorkoutBlockExerciseSetForm>();
    /**
     * One form per set, numbered from 1 in list order. toJSON takes the field list of the first
     * element.
     */
    private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();

    /**
     * Field names such as "reps", "weight", "time" and "distance" that decide which values a set
     * tracks. Each set and suggestion gets its own copy of this list.
     */
    private List<String> fields;
    private Long exerciseId;
    protected Long difficultyLevelId = 0l;
    protected Integer exerciseAverageRepTime = 0;
    private long mTotalPoints;
    private long mTotalTime;
    private double mWeight;
    private int mReps;
    private String notes;
    private List<AltExercise> alternateExercises = new ArrayList<>();
    private AltExercise altExercise;
    private String planWorkoutExerciseNotes;
    private PlanWorkoutBlockExercise planWorkoutBlockExercise;
    private String defaultDistanceUnitType = "miles";
    /**
     * Suggestion map read by setupSuggestions under the keys "sets", "reps", "weights", "time" and
     * "distance".
     */
    private Map<String, Object> suggestedDict;
    private double mDistance;
    private int mCalories;
    /**
     * Gates calculateTotals and formStatus. Only the saved-exercise constructor or
     * setDidStartExercise turns it on.
     */
    private boolean didStartExercise = false;

    private Integer blockViewCount = 0;

    private long mRest;

    //Default object
    public UserWorkoutBlockExerciseForm(Exercise exercise) {
        // Starts with a single blank set numbered 1, whose fields come from the exercise's reps,
        // weight, time and distance flags.
        this.mSetForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        this.exerciseId = exercise.getExerciseId();
        this.name = exercise.getName();
        this.mReps = 0;
        this.mWeight = 0.0;
        this.mTotalTime = 0;
        this.mDistance = 0;
        this.difficultyLevelId = exercise.getDifficultyLevelId();
        this.exerciseAverageRepTime = exercise.getAverageRepTime();

        this.fields = new ArrayList<String>();
        this.defaultDistanceUnitType = "miles";

        //Map field type to exercise data
        if (exercise.getReps()) { this.fields.add("reps"); }
        if (exercise.getWeight()) { this.fields.add("weight"); }
        if (exercise.getTime()) { this.fields.add("time"); }
        if (exercise.getDistance()) { this.fields.add("distance"); }

        UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();

        // The set gets a copy, so later edits to one set's fields leave the form's own list
        // unchanged.
        setForm.setFields(new ArrayList<>(this.fields));
        setForm.setExerciseSetNum(1l);
        setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);

        this.mSetForms.add(setForm);
        // Runs after fields and the unit type are set, because setupSuggestions copies both into
        // every suggestion.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId);
        setupSuggestions();
    }

    //Exercise Constructor
    public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise exercise) {
        // Totals are copied as stored rather than recomputed, and the form counts as started, so a
        // later calculateTotals rebuilds them from the sets.
        this.exerciseId = exercise.getExerciseId();
        this.mCalories = exercise.getTotalCalories().intValue();
        this.mTotalPoints = exercise.getTotalPoints();
        this.mReps = exercise.getTotalReps().intValue();
        // The total weight is stored as a double, keeping any fractional part.
        this.mWeight = exercise.getTotalWeight().doubleValue();
        this.mTotalTime = exercise.getTotalTime();
        this.name = exercise.getName();
        this.notes = exercise.getNotes();
        this.fields = exercise.getFields();
        this.mRest = exercise.getRest();
        this.didStartExercise = true;

        // Each saved set becomes a form numbered by its position, so the first set is 1, and each
        // gets the exercise-level rest time.
        for(int i = 0; i < exercise.getSets().size(); i++) {
            UserWorkoutBlockExerciseSet exerciseSet = exercise.getSets().get(i);
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm(exerciseSet);
            setForm.setExerciseSetNum(new Long(i + 1));
            setForm.setFields(new ArrayList<>(this.fields));
            setForm.setExerciseSetRestTime(mRest);

            this.mSetForms.add(setForm);
        }

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId, exercise);
        setupSuggestions();
    }

    //Creates the user workout exercise from the plan workout exercise.
    public UserWorkoutBlockExerciseForm(Exercise exercise, PlanWorkoutBlockExercise planWorkoutBlockExercise) {
        // The delegated constructor has already built a default set and suggestions. The set list
        // is replaced here, and setupSuggestions runs again at the end with the plan entry in
        // place.
        this(exercise);
        this.mSetForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        this.planWorkoutBlockExercise = planWorkoutBlockExercise;

        // The plan entry's id, name, notes, fields, unit and rest override the values taken from
        // the Exercise.
        this.exerciseId = planWorkoutBlockExercise.getExerciseId();
        this.name = planWorkoutBlockExercise.getName();
        this.notes = planWorkoutBlockExercise.getNotes();
        this.fields = planWorkoutBlockExercise.getFields();
        this.defaultDistanceUnitType = planWorkoutBlockExercise.getDefaultDistanceUnitType();
        this.mRest = planWorkoutBlockExercise.getRest().longValue();

        // When the plan lists alternates, the list starts with an AltExercise made from the plan
        // entry itself, followed by the listed ones. getActiveAlternateExercises later drops
        // whichever entry matches the current id.
        if(planWorkoutBlockExercise.getAlternateExercises().size() > 0) {
            AltExercise name = new AltExercise(planWorkoutBlockExercise);
            this.alternateExercises = new ArrayList<>();
            this.alternateExercises.add(name);
            this.alternateExercises.addAll(planWorkoutBlockExercise.getAlternateExercises());
        }

        // Per-set values are read from the plan's lists at the set's index, so each list needs at
        // least getSets() entries. For example, 3 sets read indices 0, 1 and 2 and are numbered 1,
        // 2 and 3.
        for(int i = 0; i < planWorkoutBlockExercise.getSets().intValue(); i++) {

            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
            setForm.setExerciseSetNum(new Long(i + 1));
            setForm.setRepNumber(planWorkoutBlockExercise.getRepNumbers().get(i));
            setForm.setRepDisplay(planWorkoutBlockExercise.getRepStrings().get(i));
            setForm.setWeight(planWorkoutBlockExercise.getWeightNumbers().get(i));
            setForm.setDistance(planWorkoutBlockExercise.getDistanceNumbers().get(i));
            // The planned time is truncated to an int.
            setForm.setTime(planWorkoutBlockExercise.getTimeNumbers().get(i).intValue());
            setForm.setFields(new ArrayList<>(this.fields));
            setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);
            setForm.setExerciseSetRestTime(mRest);

            this.mSetForms.add(setForm);
        }

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId, planWorkoutBlockExercise);
        setupSuggestions();
    }

    //Creates the user workout exercise from the alt workout exercise.
    public UserWorkoutBlockExerciseForm(Exercise exercise, AltExercise altExercise) {
        this(exercise);
        this.mSetForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        // Follows the plan constructor, but the alternate's notes go to planWorkoutExerciseNotes,
        // leaving the user notes unset.
        this.altExercise = altExercise;

        this.exerciseId = altExercise.getExerciseId();
        this.name = altExercise.getName();
        this.planWorkoutExerciseNotes = altExercise.getNotes();
        this.fields = altExercise.getFields();
        this.defaultDistanceUnitType = altExercise.getDefaultDistanceUnitType();
        // The rest is narrowed to int, then widened to the long field.
        this.mRest = altExercise.getRest().intValue();

        // Same index rule as the plan constructor: each of the alternate's per-set lists needs at
        // least getSets() entries.
        for(int i = 0; i < altExercise.getSets().intValue(); i++) {
            UserWorkoutBlockExerciseSetForm setForm = new UserWorkoutBlockExerciseSetForm();
            setForm.setExerciseSetNum(new Long(i + 1));
            setForm.setRepNumber(altExercise.getRepNumbers().get(i));
            setForm.setRepDisplay(altExercise.getRepStrings().get(i));
            setForm.setWeight(altExercise.getWeightNumbers().get(i));
            setForm.setDistance(altExercise.getDistanceNumbers().get(i));
            setForm.setTime(altExercise.getTimeNumbers().get(i).intValue());
            // Each set gets its own copy of the form's fields list, as in the plan constructor.
            setForm.setFields(new ArrayList<>(this.fields));
            setForm.setCurrentDistanceUnitType(this.defaultDistanceUnitType);
            setForm.setExerciseSetRestTime(mRest);

            this.mSetForms.add(setForm);
        }

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId, altExercise);
        setupSuggestions();
    }

    /**
     * Yields -1 instead of null when no id is set, so the intValue comparison in
     * getActiveAlternateExercises has a value to compare.
     */
    public Long getExerciseId() {
        if (exerciseId != null) {
            return exerciseId;
        } else {
            return -1l;
        }
    }

    public Long getDifficultyLevelId() {
        return difficultyLevelId;
    }

    public Integer getExerciseAverageRepTime() {
        return this.exerciseAverageRepTime;
    }

    public List<UserWorkoutBlockExerciseSetForm> getSuggestions() {
        return this.suggestions;
    }

    /**
     * Every total is reset first, with points starting at 12. Until the exercise is started, the
     * form therefore reports 12 points and zero for everything else.
     */
    public void calculateTotals() {
        mTotalTime = 0;
        mWeight = 0;
        mCalories = 0;
        mTotalPoints = 12;
        mDistance = 0;
        mReps = 0;

        if(this.didStartExercise) {

            // Calories are calculated per exercise instead of per set
            this.mCalories = CalorieStrategy.getCaloriesForExerciseForm(this);

            for (UserWorkoutBlockExerciseSetForm setForm : mSetForms) {

                // Each set computes its own points from the difficulty level before they are added
                // in below.
                setForm.calculateTotals(this.getDifficultyLevelId());

                // Multiplier for distance and weight: the rep count when above 1, else 1. Three
                // reps at weight 20 add 60, while 0 or 1 reps at weight 20 add 20.
                Integer repNumber = 1;
                if(setForm.getRepNumber() > 1) {
                    repNumber = setForm.getRepNumber();
                }

                this.mTotalPoints += setForm.getPoints();
                this.mTotalTime += setForm.getTime();
                // Reps are summed raw, so a 0-rep set adds nothing here, even though its weight
                // and distance still count once.
                this.mReps += setForm.getRepNumber();
                this.mDistance += setForm.getDistance() * repNumber;
                this.mWeight += setForm.getWeight() * repNumber;
            }
        }
    }

    public PlanWorkoutBlockExercise getPlanWorkoutExercise() {
        return this.planWorkoutBlockExercise;
    }

    public void setPlanWorkoutBlockExercise(PlanWorkoutBlockExercise workoutExercise) {
        this.planWorkoutBlockExercise = workoutExercise;
    }

    /**
     * Returns the live list, so a caller's changes show up in totals, status, summaries and JSON.
     */
    public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
        return this.mSetForms;
    }

    public long getTotalPoints() {
        return this.mTotalPoints;
    }

    public double getTotalWeight() {
        return this.mWeight;
    }

    public String getNotes() {
        // Notes are passed through StringUtils.stringSanitize before being returned.
        return StringUtils.stringSanitize(notes);
    }

    public String getPlanWorkoutExerciseNotes() {
        return StringUtils.stringSanitize(planWorkoutExerciseNotes);
    }

    public void setPlanWorkoutExerciseNotes(String notes) {
        this.planWorkoutExerciseNotes = notes;
    }

    /**
     * Takes a raw list without checks. A null value is covered by getAllAlternateExercises
     * returning a new empty list.
     */
    public void setAllAlternateExercises(List exercise) {
        this.alternateExercises = exercise;
    }

    public List<AltExercise> getAllAlternateExercises() {
        return (alternateExercises == null) ? new ArrayList<AltExercise>() : this.alternateExercises;
    }

    public int getTotalCalories() {
        return this.mCalories;
    }

    public double getDistance() {
        return this.mDistance;
    }

    public long getRest() {
        return this.mRest;
    }

    /**
     * Any later calculateTotals overwrites this value, since it resets calories to 0 before
     * recomputing them.
     */
    public void setCalories(int calories) {
        this.mCalories = calories;
    }

    public boolean didStartExercise() {
        return this.didStartExercise;
    }

    public void setDidStartExercise(boolean shouldStart) {
        this.didStartExercise=shouldStart;
    }

    public Integer getBlockViewCount() {
        return this.blockViewCount;
    }

    public void setBlockViewCount(Integer viewCount) {
        this.blockViewCount = viewCount;
    }

    /**
     * A set counts as filled when any of reps, weight, distance or time is positive. With sets of
     * 10 reps and then all zeros, the second set makes the result IN_PROGRESS. A started form with
     * no sets is COMPLETED.
     */
    public WorkoutExerciseFormCompletionStatus formStatus() {

        Boolean hasSetItems;
        //Checks to see if the form has started the exercise or not.
        if (!this.didStartExercise) {

            return WorkoutExerciseFormCompletionStatus.NOT_STARTED;

        } else {

            //Iterate through the set forms; any set without a value means the exercise is still in progress.
            for (UserWorkoutBlockExerciseSetForm setForm : this.mSetForms) {

                hasSetItems = setForm.getRepNumber() > 0;
                Boolean hasWeightValue = setForm.getWeight() > 0.00;
                Boolean hasDistanceValue = setForm.getDistance() > 0.00;
                Boolean hasTimeValue = setForm.getTime() > 0.00;

                if (!(hasSetItems || hasWeightValue || hasDistanceValue || hasTimeValue)) {
                    return WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
                }
            }

            return WorkoutExerciseFormCompletionStatus.COMPLETED;

        }
    }


    /**
     * Creates as many candidates as "sets" gives, or none when the key is missing. Suggested rep
     * and weight lists are indexed by set position, so each needs that many entries.
     */
    private void setupSuggestions() {
        this.suggestions = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        // The "sets" value must be an Integer or absent, or the cast throws.
        Integer setCount = (Integer) suggestedDict.get("sets");

        if (setCount == null) {
            setCount = 0;
        }

        for (int i = 0; i < setCount; i++) {

            UserWorkoutBlockExerciseSetForm setSugg = new UserWorkoutBlockExerciseSetForm();
            setSugg.setFields(new ArrayList<>(this.fields));
            setSugg.setCurrentDistanceUnitType(this.defaultDistanceUnitType);

            // Reps need both the field and the key. The rep text comes from the plan or alternate
            // strings at the same index when present, otherwise from the number itself.
            if (setSugg.getFields().contains("reps") && suggestedDict.containsKey("reps")) {

                List<Integer> repSuggs = (List<Integer>) suggestedDict.get("reps");
                setSugg.setRepNumber(repSuggs.get(i));

                if (planWorkoutBlockExercise != null) {
                    setSugg.setRepDisplay(planWorkoutBlockExercise.getRepStrings().get(i));
                } else if(altExercise != null) {
                    setSugg.setRepDisplay(altExercise.getRepStrings().get(i));
                } else {
                    setSugg.setRepDisplay("" + setSugg.getRepNumber());
                }

            }

            if (setSugg.getFields().contains("weight") && suggestedDict.containsKey("weights")) {

                List<Double> weightSuggs = (List<Double>) suggestedDict.get("weights");
                setSugg.setWeight(weightSuggs.get(i).doubleValue());
            }

            // One suggested time value is applied to every candidate set.
            if (setSugg.getFields().contains("time") && suggestedDict.containsKey("time")) {
                setSugg.setTime(((Integer) suggestedDict.get("time")).intValue());
            }

            if (setSugg.getFields().contains("distance")) {
                setSugg.setDistance(NumberUtils.toDouble("" + suggestedDict.get("distance"), 0));
            }

            // Candidates with no positive value are dropped, so the list can be shorter than the
            // "sets" count.
            if (setSugg.getRepNumber() > 0 || setSugg.getWeight() > 0 || setSugg.getTime() > 0 || setSugg.getDistance() > 0) {
                this.suggestions.add(setSugg);
            }

        }

    }

    public void setNotes(String workoutNote) {
        this.notes = workoutNote;
    }

    public List<String> getFields() {
        return this.fields;
    }

    /***
     * OVERRIDES!!
     ***/

    @Override
    public boolean equals(Object o) {

        // Equality takes the superclass check, the plan entry and the set list. Totals,
        // suggestions and notes do not take part.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserWorkoutBlockExerciseForm that = (UserWorkoutBlockExerciseForm) o;

        if (planWorkoutBlockExercise != null ? !planWorkoutBlockExercise.equals(that.planWorkoutBlockExercise) : that.planWorkoutBlockExercise != null)
            return false;
        return !(mSetForms != null ? !mSetForms.equals(that.mSetForms) : that.mSetForms != null);
    }

    @Override
    public int hashCode() {
        // The hash leaves out the set list, which keeps it consistent with equals: equal forms
        // still get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (planWorkoutBlockExercise != null ? planWorkoutBlockExercise.hashCode() : 0);
        return result;
    }

    /*****OVERRIDES END****/

    @Override
    public boolean filter(String text) {

        // Matches when the name contains the text, ignoring case. Empty text matches every form.
        return this.getName().toLowerCase().contains(text.toLowerCase());
    }

    /**
     * Returns the alternates whose id differs from the current one, comparing as ints. Given [plan
     * 5, alt 7, alt 9] while on exercise 7, it returns [plan 5, alt 9], so the plan entry can be
     * switched back to.
     */
    public List<AltExercise> getActiveAlternateExercises() {

        List<AltExercise> altExerciseList = new ArrayList <>();

        if(this.alternateExercises != null && this.alternateExercises.size() >= 1) {

            for(int i = 0; i < this.alternateExercises.size(); i++) {

                AltExercise altExericse = alternateExercises.get(i);

                if(altExericse.getExerciseId().intValue() != this.getExerciseId().intValue()) {
                    altExerciseList.add(altExericse);
                }
            }

        }

        return altExerciseList;
    }

    /**
     * Data Handling Methods
     */
    public static Double extractAsDouble(Map data, String key) {
        // A missing key gives 0.0, otherwise the value's text is parsed by parseDouble.
        Object value = data.get(key);

        if(value == null)
            return 0.0;

        return parseDouble(value.toString());
    }

    /**
     * A missing key gives 0, otherwise the value's text is parsed by parseInteger.
     */
    public static Integer extractAsInteger(Map data, String key) {
        Object value = data.get(key);

        if(value == null)
            return 0;

        return parseInteger(value.toString());
    }

    /**
     * Tries a double parse, then an integer parse, and falls back to 0.0. "2.5" gives 2.5 and
     * "abc" gives 0.0.
     */
    public static Double parseDouble(String value) {
        if(value == null)
            return 0.0;

        try {
            return Double.parseDouble(value.toString());
        } catch(NumberFormatException e) {
            try {
                return Integer.valueOf(Integer.parseInt(value.toString())).doubleValue();
            } catch(NumberFormatException e1) {
                return 0.0;
            }
        }
    }

    /**
     * Tries an integer parse, then a double parse truncated toward zero, and falls back to 0.
     * "2.9" gives 2 and "abc" gives 0.
     */
    public static Integer parseInteger(String value) {
        if(value == null)
            return 0;

        try {
            return Integer.parseInt(value.toString());
        } catch(NumberFormatException e) {
            try {
                return Double.valueOf(Double.parseDouble(value.toString())).intValue();
            } catch(NumberFormatException e1) {
                return 0;
            }
        }
    }

    /**
     * Builds text such as "2 sets: a, b" from each set's setSummary. Only counts above 1 use the
     * plural.
     */
    public String exerciseSummary() {
        Integer setCount = this.mSetForms.size();
        String setString = (setCount > 1) ? "sets" : "set";
        String summary = setCount+" "+setString+": ";
        List<String> setStrings = new ArrayList<>();

        for (UserWorkoutBlockExerciseSetForm setForm : this.mSetForms) {
            setStrings.add(setForm.setSummary());
        }

        return summary + StringUtils.join(setStrings, ", ");
    }

    /**
     * With no suggestions it returns a fixed message. Otherwise the count shown is the plan
     * entry's sets string when a plan exists, else the number of kept suggestions.
     */
    public String suggestionSummary() {
        if (this.suggestions.size() < 1) {
            return "No Suggestions";
        }


        Integer setCount = this.suggestions.size();
        String setString = (setCount > 1) ? "sets" : "set";

        String count = (this.planWorkoutBlockExercise) != null ? this.planWorkoutBlockExercise.getSetsString() : ""+setCount;

        String summary     = count+" "+setString+": ";
        List<String> setStrings = new ArrayList<>();

        for (UserWorkoutBlockExerciseSetForm setForm : suggestions) {

            setStrings.add(setForm.suggestionSummary());

        }

        // Empty and null per-set summaries are removed so the joined text has no blank entries.
        setStrings.removeAll(Arrays.asList("", null));
        String things = Joiner.on(", ").join(setStrings);
        return summary + things;
    }

    /**
     * Requires at least one set, since the first set supplies the field list and get(0) throws on
     * an empty list.
     */
    public JSON toJSON() {
        JSONObject object = new JSONObject();
        UserWorkoutBlockExerciseSetForm referenceSet = this.mSetForms.get(0);

        object.put("exercise_id", this.exerciseId);
        object.put("notes", this.notes);
        object.put("rest", this.mRest);
        object.put("calories", this.mCalories);
        object.put("fields", new JSONArray());
        object.put("workout_exercise_sets_attributes", new JSONArray());

        // The fields come from the first set rather than the form's own list, so an edit to that
        // set's fields is what gets sent.
        for (String field : referenceSet.getFields()) {
            ((JSONArray)object.get("fields")).add(field);
        }

        // Sets are serialized in list order under "workout_exercise_sets_attributes".
        for (UserWorkoutBlockExerciseSetForm setForm : this.mSetForms) {
            ((JSONArray)object.get("workout_exercise_sets_attributes")).add(setForm.toJSON());
        }

        return object;
    }
}
