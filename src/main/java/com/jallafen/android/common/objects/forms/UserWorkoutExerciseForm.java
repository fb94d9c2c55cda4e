/*
 * Holds an editable record of one exercise within a user's workout: a list of per-set forms,
 * totals, notes and a list of suggested sets. It is built from a catalogue Exercise (one blank
 * set), from a stored UserWorkoutBlockExercise (one form per stored set), from an Exercise plus an
 * AltExercise (sets taken from the alternative's per-set lists), or copied reflectively from
 * another form. Every constructor except the copy constructor ends by fetching suggested values
 * for the exercise id and running setupSuggestions, which needs fields and defaultDistanceUnitType
 * to be set first. An ExerciseObject or UserWorkoutExerciseObject can be attached later;
 * getExerciseId, getImageUrl and filter consult them.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.reflection.ReflectionUtils;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

@Ignore
public class UserWorkoutExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {

	/**
	 * Rebuilt by setupSuggestions; holds only suggested sets with at least one positive value.
	 */
	private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<>();

	private ExerciseObject mExercise;

	/**
	 * One form per set; the Exercise and AltExercise constructors number them from 1.
	 */
	private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms = new ArrayList<>();
	private UserWorkoutExerciseObject mUserWorkoutExercise;

	private long mTotalPoints;
	private long mTotalTime;
	private long mRest;
	private double mWeight;
	private int mCalories;
	private int mReps;
	private double mDistance;
	protected Long difficultyLevelId = 0L;
	protected Integer exerciseAverageRepTime = 0;
	
	private String notes;

	/**
	 * Field names from "reps", "weight", "time" and "distance"; setupSuggestions fills only the
	 * values named here.
	 */
	private List<String> fields;
	private String defaultDistanceUnitType;
	private Long exerciseId;

	/**
	 * Suggested values read by setupSuggestions under the keys "sets", "reps", "weights", "time"
	 * and "distance".
	 */
	private Map<String, Object> suggestedDict;
	private AltExercise altExercise;
	private boolean isSuperSet;
	
	/**
	 * Transient, so Java serialization skips it.
	 */
	private transient ObjectReceiver<UserWorkoutExerciseForm> mReceiver;

    private UserWorkoutBlockExercise userWorkoutBlockExercise;

    public UserWorkoutExerciseForm() { }

    /**
     * Fields are added in the order reps, weight, time, distance, following the exercise's flags.
     * For example, an exercise flagged for reps and weight gives ["reps", "weight"] and one set
     * numbered 1 using miles.
     */
    public UserWorkoutExerciseForm(final Exercise exercise){
        mSetForms = new ArrayList<>();
        exerciseId = exercise.getExerciseId();
        name = exercise.getName();
        mReps = 0;
        mWeight = 0f;
        mTotalTime = 0;
        mDistance = 0f;
        difficultyLevelId = exercise.getDifficultyLevelId();
        exerciseAverageRepTime = exercise.getAverageRepTime();

        fields = new ArrayList<>();
        defaultDistanceUnitType = "miles";
        if(exercise.getReps()){
            fields.add("reps");
        }
        if(exercise.getWeight()){
            fields.add("weight");
        }
        if(exercise.getTime()){
            fields.add("time");
        }

        if(exercise.getDistance()){
            fields.add("distance");
        }

        UserWorkoutBlockExerciseSetForm exerciseSetForm = new UserWorkoutBlockExerciseSetForm();
        exerciseSetForm.setFields(new ArrayList<>(fields));
        exerciseSetForm.setExerciseSetNum(1L);
        exerciseSetForm.setCurrentDistanceUnitType(defaultDistanceUnitType);

        mSetForms.add(exerciseSetForm);

        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId);
        setupSuggestions();
    }

    /**
     * Each total is unboxed, so a null total throws a NullPointerException. mDistance stays 0 and
     * exerciseId stays null.
     */
    public UserWorkoutExerciseForm(final UserWorkoutBlockExercise userWorkoutBlockExercise){
        this.userWorkoutBlockExercise = userWorkoutBlockExercise;
        mCalories = this.userWorkoutBlockExercise.getTotalCalories().intValue();
        mTotalPoints = this.userWorkoutBlockExercise.getTotalPoints();
        mReps = this.userWorkoutBlockExercise.getTotalReps().intValue();
        mWeight = this.userWorkoutBlockExercise.getTotalWeight().doubleValue();
        mTotalTime = this.userWorkoutBlockExercise.getTotalTime();
        name = this.userWorkoutBlockExercise.getName();
        notes = this.userWorkoutBlockExercise.getNotes();
        fields = this.userWorkoutBlockExercise.getFields();
        mRest = this.userWorkoutBlockExercise.getRest();
        ArrayList<UserWorkoutBlockExerciseSetForm> setForms = new ArrayList<>();

        // Each stored set gets the exercise-level rest time, not a per-set value.
        for(final UserWorkoutBlockExerciseSet set : this.userWorkoutBlockExercise.getSets()){
            UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm(set);
            form.setFields(new ArrayList<>(fields));
            form.setExerciseSetRestTime(mRest);
            setForms.add(form);
        }

        mSetForms = setForms;

        // exerciseId is null here and nothing else is attached, so getExerciseId resolves through
        // userWorkoutBlockExercise.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(getExerciseId());
        setupSuggestions();
    }

    /**
     * Copies state from the given form reflectively; suggestions are not recomputed.
     */
    public UserWorkoutExerciseForm(UserWorkoutExerciseForm userWorkoutExerciseForm) {
        ReflectionUtils.copyObjects(this, userWorkoutExerciseForm);
    }

    /**
     * this(exercise) first builds one set and suggestions from the base exercise. Sets, id, name
     * and fields are then replaced by the alternative's values, and suggestions are rebuilt at the
     * end.
     */
    public UserWorkoutExerciseForm(Exercise exercise, AltExercise altExercise) {
        this(exercise);
        mSetForms = new ArrayList<>();
        this.altExercise = altExercise;

        this.exerciseId = altExercise.getExerciseId();
        this.name = altExercise.getName();

        isSuperSet = false;
        fields = altExercise.getFields();

        defaultDistanceUnitType = altExercise.getDefaultDistanceUnitType();
        // Rest is narrowed to int and then widened back to long.
        mRest = altExercise.getRest().intValue();
        // Each per-set list is read at index i, so every list needs at least getSets() entries or
        // get throws. For example, with 3 sets, indexes 0 to 2 fill sets numbered 1 to 3.
        for (int i = 0; i < altExercise.getSets().intValue(); i++) {
            UserWorkoutBlockExerciseSetForm exerciseSetForm = new UserWorkoutBlockExerciseSetForm();
            exerciseSetForm.setExerciseSetNum(new Long(i + 1));
            exerciseSetForm.setRepNumber(altExercise.getRepNumbers().get(i));
            exerciseSetForm.setRepDisplay(altExercise.getRepStrings().get(i));
            exerciseSetForm.setWeight(altExercise.getWeightNumbers().get(i));
            exerciseSetForm.setDistance(altExercise.getDistanceNumbers().get(i));
            exerciseSetForm.setTime(altExercise.getTimeNumbers().get(i).intValue());
            // Each set gets its own copy of the form's fields list.
            exerciseSetForm.setFields(new ArrayList<>(fields));
            exerciseSetForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
            exerciseSetForm.setExerciseSetRestTime(mRest);
            mSetForms.add(exerciseSetForm);
        }

        // Passing altExercise lets setupSuggestions take rep display strings from it.
        suggestedDict = ExerciseSuggestionUtils.suggestedValues(exerciseId, altExercise);
        setupSuggestions();
    }

    /**
     * Resolves the id in priority order: the explicit id, the attached ExerciseObject's UId parsed
     * as a long (which throws if it is not numeric), the UserWorkoutExerciseObject, the block
     * exercise, and otherwise -1.
     */
    public Long getExerciseId() {
        return exerciseId != null ? exerciseId :
                mExercise != null ? Long.valueOf(Long.parseLong(mExercise.getUId())) :
                        mUserWorkoutExercise != null ? Long.valueOf(mUserWorkoutExercise.getExercise_id()) :
                                userWorkoutBlockExercise != null ? userWorkoutBlockExercise.getExerciseId() : Long.valueOf(-1L);
    }

    public void setObjectReceiver(ObjectReceiver objectReceiver){
		mReceiver = objectReceiver;
	}

	/**
	 * With a null object it logs and requests exercises instead. The response is handled on a
	 * background thread, so mExercise is set later from that thread, and name is not updated on
	 * that path.
	 */
	public void fillFormWithExerciseObject(final ExerciseObject exerciseObject) {
		if(exerciseObject != null){
			mExercise = exerciseObject;
			name = exerciseObject.getName();
		} else {
			FZLog.e(UserWorkoutExerciseForm.class.getSimpleName(), "Exercise Object was null for : " + getId() + " " + getName());
			AppRequest.getExercises(new AppRequestCallback() {
                @Override
                public void onResponse(final Object response) {
                    BackgroundExecutor.processOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            if(response instanceof JSONObject){
                                mExercise = new ExerciseObject((JSONObject) response);
                                SingleDBManager.getSharedInstance().addInBackground(mExercise);
                            }
                        }
                    });
                }
            });
		}
	}

	/**
	 * Keeps the object for getExerciseId and copies notes, superset flag, name, points, calories
	 * and fields from it; set forms are left as they are. A null argument throws at getNotes.
	 */
	public boolean fillFormWithUserWorkoutExerciseObject(final UserWorkoutExerciseObject userWorkoutExerciseObject, boolean loadSets) {
		mUserWorkoutExercise = userWorkoutExerciseObject;
		this.notes = mUserWorkoutExercise.getNotes();
		this.isSuperSet = userWorkoutExerciseObject.isSuperSet();
		name = userWorkoutExerciseObject.getName();
		mTotalPoints = userWorkoutExerciseObject.getTotal_points();
		mCalories = userWorkoutExerciseObject.getTotal_calories();
		fields = userWorkoutExerciseObject.getFields();
		return false;
	}

	public ExerciseObject getExercise() {
		return mExercise;
	}
	public UserWorkoutExerciseObject getUserWorkoutBlockExercise() {
		return mUserWorkoutExercise;
	}

	/**
	 * Returns an empty string when no ExerciseObject is attached.
	 */
	public String getImageUrl() {
		return mExercise != null ? mExercise.getImageURL() : "";
	}

	/**
	 * Returns the live list, so a caller's changes alter this form.
	 */
	public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
		return this.mSetForms;
	}

	public long getTotalPoints() {
		return mTotalPoints;
	}

	public String getNotes() {
		// Notes are stored raw and sanitized on each read.
		return StringUtils.stringSanitize(notes);
	}

	public int getTotalCalories() {
		return mCalories;
	}

	public double getDistance() {
		return mDistance;
	}

	public long getRest() {
		return mRest;
	}

    public boolean isSuperSet() {
        return isSuperSet;
    }

    public enum WorkoutExerciseFormCompletionStatus {
        IN_PROGRESS, COMPLETED, NOT_STARTED
    }

	public void setCalories(int calories) {
		mCalories = calories;
	}

	/**
	 * Builds one candidate per suggested set; a missing "sets" key gives no suggestions. For
	 * example, sets=2, reps [10, 8] and fields ["reps"] yield forms with reps 10 and 8, displayed
	 * as "10" and "8". The reps and weights lists are indexed per set, while time and distance
	 * apply to every set.
	 */
	private void setupSuggestions(){
		suggestions = new ArrayList<>();
		Integer sets = (Integer) suggestedDict.get("sets");
		if(sets == null) {
			sets = 0;
		}
		for(int i = 0; i < sets; i++){
			UserWorkoutBlockExerciseSetForm suggestedForm = new UserWorkoutBlockExerciseSetForm();
			suggestedForm.setFields(new ArrayList<>(fields));
			suggestedForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
			if(suggestedForm.getFields().contains("reps") && suggestedDict.containsKey("reps")) {
				List<Integer> reps = (List<Integer>) suggestedDict.get("reps");
				suggestedForm.setRepNumber(reps.get(i));
				if (altExercise != null) {
					suggestedForm.setRepDisplay(altExercise.getRepStrings().get(i));
				} else {
					suggestedForm.setRepDisplay(""+suggestedForm.getRepNumber());
				}
			}
			if (suggestedForm.getFields().contains("weight") && suggestedDict.containsKey("weights")) {
				List<Double> weights = (List<Double>) suggestedDict.get("weights");
				suggestedForm.setWeight(weights.get(i).doubleValue());
			}
			if (suggestedForm.getFields().contains("time") && suggestedDict.containsKey("time")) {
				suggestedForm.setTime(((Integer) suggestedDict.get("time")).intValue());
			}
			if (suggestedForm.getFields().contains("distance")) {
				// The value is turned into a string before parsing, so a missing key becomes
				// "null" and falls back to 0.0.
				suggestedForm.setDistance(NumberUtils.toDouble(""+suggestedDict.get("distance"), 0.0));
			}
			// Candidates with every value at zero are dropped, so suggestions may hold fewer
			// entries than "sets".
			if (suggestedForm.getRepNumber() > 0 || suggestedForm.getWeight() > 0 || suggestedForm.getTime() > 0 || suggestedForm.getDistance() > 0) {
				suggestions.add(suggestedForm);
			}
		}
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<String> getFields() {
		return fields;
	}

	/**
	 * Beyond super.equals, compares the attached objects, the set forms, all totals, rest and
	 * notes.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		UserWorkoutExerciseForm that = (UserWorkoutExerciseForm) o;

		if (mExercise != null ? !mExercise.equals(that.mExercise) : that.mExercise != null) return false;
		if (mSetForms != null ? !mSetForms.equals(that.mSetForms) : that.mSetForms != null) return false;
		if (mUserWorkoutExercise != null ? !mUserWorkoutExercise.equals(that.mUserWorkoutExercise) : that.mUserWorkoutExercise != null)
			return false;
		if (mTotalTime != that.mTotalTime || mRest != that.mRest || mCalories != that.mCalories || mReps != that.mReps || mTotalPoints != that.mTotalPoints)
			return false;
		if (Double.compare(mWeight, that.mWeight) != 0 || Double.compare(mDistance, that.mDistance) != 0) return false;
		if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;

		return true;
	}

	/**
	 * Uses the fields equals compares except mSetForms, so equal forms still hash alike.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		long temp;
		result = 31 * result + (mExercise != null ? mExercise.hashCode() : 0);
		result = 31 * result + (mUserWorkoutExercise != null ? mUserWorkoutExercise.hashCode() : 0);
		// Folds the high and low 32 bits of each long with XOR.
		result = 31 * result + (int) (mTotalTime ^ (mTotalTime >>> 32));
		result = 31 * result + (int) (mRest ^ (mRest >>> 32));
		// Doubles are hashed by bit pattern, consistent with the Double.compare checks in equals.
		temp = Double.doubleToLongBits(mWeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + mCalories;
		result = 31 * result + mReps;
		temp = Double.doubleToLongBits(mDistance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (mTotalPoints ^ (mTotalPoints >>> 32));
		result = 31 * result + (notes != null ? notes.hashCode() : 0);
		return result;
	}

	@Override
	public boolean filter(String keyword) {
		return mExercise != null ? mExercise.filter(keyword) : getName().toLowerCase().contains(keyword.toLowerCase());
	}

	/**
	 * Returns 0.0 for null or unparseable text. For example, "12.5" gives 12.5 and "abc" gives
	 * 0.0.
	 */
	public static Double parseDouble(String value) {
		if (value != null) {
			// Try to parse a double
			try {
				return Double.parseDouble(value.toString());
			} catch (NumberFormatException e) {
			}
			// Try to parse an integer
			try {
				return Integer.valueOf(Integer.parseInt(value.toString())).doubleValue();
			} catch (NumberFormatException e) {
			}
		}
		return 0.0;
	}

	/**
	 * Produces text such as "2 sets: a, b", where a and b are the set summaries. The plural is
	 * used only above one set, so an empty list gives "0 set: ".
	 */
	public String exerciseSummary() {
		Integer numSets = mSetForms.size();
		String noun = numSets > 1 ? "sets" : "set";
		String result = numSets + " " + noun + ": ";
		List<String> summaries = new ArrayList<>();
		for (UserWorkoutBlockExerciseSetForm setForm: mSetForms) {
			summaries.add(setForm.setSummary());
		}
		result += StringUtils.join(summaries, ", ");
		return result;
	}
}
