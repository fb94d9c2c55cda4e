/*
 * Models one workout block: a name, a block type, rounds, a time and an ordered list of exercise
 * forms. A block is built empty, from a plan block (matching each plan exercise to an available
 * Exercise by id), or from a saved user block. The other methods work on that exercise list:
 * collecting ids including alternates, marking the first and last cells, adding or filtering
 * exercises, copying difficulty levels and plan exercises by exercise id, and evening out view
 * counts. blockSummary builds a one-line label, and toJSON nests each exercise's JSON under
 * "exercises_attributes".
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class UserWorkoutBlockForm implements Serializable {
	protected Long time;
	/**
	 * rounds and time of 0 mean "not set"; blockSummary picks its wording from which of the two
	 * are positive.
	 */
	protected Long rounds;
	protected String name;
	protected String blockType;
	protected List<UserWorkoutBlockExerciseForm> exercises;
	
	public UserWorkoutBlockForm() {
		time = 0L;
		rounds = 0L;
		name = "";
		// A new empty block is a "normal" block with no exercises.
		blockType = "normal";
		exercises = new ArrayList<UserWorkoutBlockExerciseForm>();
	}

	public UserWorkoutBlockForm(PlanWorkoutBlock planWorkoutBlock, List<Exercise> availableExercises) {
		this.time = planWorkoutBlock.getTime();
		this.rounds = planWorkoutBlock.getRounds();
		this.name = planWorkoutBlock.getName();
		this.blockType = planWorkoutBlock.getBlockType();
		
		Map<Long, Exercise> idMap = new HashMap<Long, Exercise>();
		for(Exercise ex : availableExercises) {
			// If two available exercises share an id, the later one is kept.
			idMap.put(ex.getExerciseId(), ex);
		}
		
		this.exercises = new ArrayList<UserWorkoutBlockExerciseForm>();
		for(PlanWorkoutBlockExercise planWorkoutBlockExercise : planWorkoutBlock.getExercises()) {
			// A plan exercise with no matching available exercise passes null to the exercise
			// form.
			Exercise exercise = idMap.get(planWorkoutBlockExercise.getExerciseId());
			UserWorkoutBlockExerciseForm exForm =  new UserWorkoutBlockExerciseForm(exercise, planWorkoutBlockExercise);
			this.exercises.add(exForm);
		}
	}

	public UserWorkoutBlockForm(UserWorkoutBlock userWorkoutBlock){

		this.time = userWorkoutBlock.getTime();
		this.rounds = userWorkoutBlock.getRounds();
		this.name = userWorkoutBlock.getName();
		this.blockType = userWorkoutBlock.getBlockType();

		this.exercises = new ArrayList<UserWorkoutBlockExerciseForm>();
		for(UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlock.getExercises()) {
			UserWorkoutBlockExerciseForm exForm =  new UserWorkoutBlockExerciseForm(userWorkoutBlockExercise);
			this.exercises.add(exForm);
		}
	}
	
	public Long getTime() {
		return time;
	}
	
	public void setTime(Long time) {
		this.time = time;
	}
	
	public Long getRounds() {
		return rounds;
	}
	
	public void setRounds(Long rounds) {
		this.rounds = rounds;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getBlockType() {
		return blockType;
	}
	
	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}
	
	public List<UserWorkoutBlockExerciseForm> getExercises() {
		return exercises;
	}

	public List<Long> allExerciseIds(){
		// The set removes duplicate ids shared by exercises and their alternates, and the returned
		// list has no set order.
		HashSet<Long> items = new HashSet<Long>();
		for(UserWorkoutBlockExerciseForm exForm : this.exercises) {
			items.add(exForm.getExerciseId());
			for(AltExercise altEx : exForm.getAllAlternateExercises()) {
				items.add(altEx.getExerciseId());
			}
		}
		return new ArrayList<Long>(items);
	}

	/**
	 * Every cell is a MEMBER. FIRST and LAST are decided by identity (==), so a one-exercise block
	 * gets both. The list must not be empty, or get(0) throws.
	 */
	public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm) {
		EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
		if(exercises != null && userWorkoutBlockExerciseForm == exercises.get(0)){
			states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
		}
		if(exercises != null && userWorkoutBlockExerciseForm == exercises.get(exercises.size()-1)){
			states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
		}

		return states;
	}

	public void addExercises(List<Exercise> exercises){
		for(Exercise exercise : exercises){
			UserWorkoutBlockExerciseForm exerciseForm = new UserWorkoutBlockExerciseForm(exercise);
			// The new exercise form takes its difficulty level from the Exercise it was built
			// from.
			exerciseForm.difficultyLevelId = exercise.getDifficultyLevelId();
			this.exercises.add(exerciseForm);
		}
	}

	/**
	 * Collects the forms whose status differs and then removes them, so only forms with the given
	 * status remain. Removing after the loop avoids changing the list while it is being iterated.
	 */
	public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status){
		List<UserWorkoutBlockExerciseForm> result = new ArrayList<UserWorkoutBlockExerciseForm>();

		for(UserWorkoutBlockExerciseForm exForm : this.exercises) {
			if (exForm.formStatus() == status) continue;
			result.add(exForm);
		}
		exercises.removeAll(result);

	}

	/**
	 * Every exercise id in the block must be present in the map; a missing id gives a null
	 * Exercise and throws on getDifficultyLevelId.
	 */
	public void fillExercises(Map<Long,Exercise> exercisesMap){
		for(UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm :
                this.exercises) {
            Exercise exercise = exercisesMap.get(userWorkoutBlockExerciseForm.getExerciseId());
            userWorkoutBlockExerciseForm.difficultyLevelId = exercise.getDifficultyLevelId();
        }
	}

	public void fillPlanWorkoutExercises(PlanWorkout planWorkout){
		Map<Long,PlanWorkoutBlockExercise> map = new HashMap<Long,PlanWorkoutBlockExercise>();
		// Indexes plan exercises from all blocks by exercise id; if an id repeats, the last one
		// wins.
		for(PlanWorkoutBlock pwb : planWorkout.getBlocks()) {
			for(PlanWorkoutBlockExercise pwo : pwb.getExercises()) {
				map.put(pwo.getExerciseId(),pwo);
			}
		}
		for(UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : this.exercises) {
            // Exercises with no plan entry get null.
            userWorkoutBlockExerciseForm.setPlanWorkoutBlockExercise(map.get(userWorkoutBlockExerciseForm.getExerciseId()));
        }
	}

	/**
	 * The first pass finds the highest count and the second applies it to every exercise. Counts
	 * 2, 5 and 3 all become 5.
	 */
	public void updateBlockViewCounts(){
        Integer maxViewCount = 0;
        for(UserWorkoutBlockExerciseForm f : this.exercises) {
            maxViewCount = Math.max(maxViewCount,f.getBlockViewCount());
        }
        for(UserWorkoutBlockExerciseForm f : this.exercises) {
            f.setBlockViewCount(maxViewCount);
        }
    }

    public String blockSummary(){
    	String name = this.name;
    	// Names longer than 15 characters are cut to 15 and get an ellipsis, for example "Morning
    	// Strength Circuit" becomes "Morning Strengt…".
    	if(name != null && name.length() > 15){
    		name = name.substring(0, 15);
    		name = name + "\u2026";
    	}
    	String display = "";
    	if (name != null && name.length() > 0) {
    		display += name;
    		// The separator is added only if a rounds or time part will follow. rounds and time
    		// are unboxed here and must be non-null.
    		if (rounds > 0 || time > 0) display += ": ";
    	}

    	String timePeriod = DateUtils.getTimerTime(time*1000);
    	String roundsText = "rds";
    	if(rounds == 1){
    		roundsText = "rd";
    	}
    	String perRoundText = "";
    	if(rounds > 1) perRoundText = "ea";
    	// Example: 3 rounds and 60 time give "3 rds @ <timer>ea". With 1 round the text is "rd"
    	// and has no "ea". Time alone gives "Max circuits for <timer>", and with neither the
    	// result is the name only.
    	if(rounds > 0 && time > 0) {
    		display += rounds + " " + roundsText + " @ " + timePeriod + perRoundText;
    	} else if (rounds > 0) {
    		display += rounds + " " + roundsText;
    	} else if (time > 0) {
    		display += ("Max circuits for " + timePeriod);
    	}
    	return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserWorkoutBlockForm that = (UserWorkoutBlockForm) o;

        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (rounds != null ? !rounds.equals(that.rounds) : that.rounds != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(blockType != null ? !blockType.equals(that.blockType) : that.blockType != null);

    }

	// Deep copy through serialization; null if it fails
	@Override
	public UserWorkoutBlockForm clone(){
		UserWorkoutBlockForm clonedForm = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            clonedForm = (UserWorkoutBlockForm)ois.readObject();
        }
        catch (Exception e) {
            // On failure the error is logged and null is returned.
            Log.e("", "" + e.getMessage());
            Log.e("", "" + Log.getStackTraceString(e));
        }
		return clonedForm;
	}

	public JSON toJSON() {

		JSONObject blockAttributes = new JSONObject();

		blockAttributes.put("name", name);
		blockAttributes.put("rounds",rounds);
		blockAttributes.put("time",time);
		blockAttributes.put("block_type",blockType);
		// Each exercise's JSON is appended to this array in list order.
		blockAttributes.put("exercises_attributes", new JSONArray());

		for (UserWorkoutBlockExerciseForm userWorkoutBlockExerciseForm : this.exercises) {
			((JSONArray)blockAttributes.get("exercises_attributes")).add(userWorkoutBlockExerciseForm.toJSON());
		}

		return blockAttributes;
	}

}
