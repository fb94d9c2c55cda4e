/*
 * Parses one block of a workout from JSON, keeping its exercises in array order, and works out
 * figures for that block from them. UserWorkout builds these while reading its blocks array and
 * sums their set, rep and exercise-id results. blockSummary makes a short label from name, rounds
 * and time, and blockStates tells a list cell where an exercise sits within the block.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

public class UserWorkoutBlock implements Serializable {
    /* Class members */
    protected Long userWorkoutBlockId;
    protected Long time;
    protected Long rounds;
    protected String name;
    protected String blockType;
    protected ArrayList<UserWorkoutBlockExercise> exercises;
    protected DateTime createdAt;
    protected DateTime updatedAt;

    /* Constructors */

    public UserWorkoutBlock(JSONObject dict) {
        userWorkoutBlockId = 0L;
        time = 0L;
        rounds = 0L;
        name = "";
        blockType = "";
        exercises = new ArrayList<UserWorkoutBlockExercise>();
        createdAt = new DateTime(0);
        updatedAt = new DateTime(0);

        if (dict.getLong("id") != null) {
            userWorkoutBlockId = dict.getLong("id");
        }
        if (dict.getLong("time") != null) {
            time = dict.getLong("time");
        }
        if (dict.getLong("rounds") != null) {
            rounds = dict.getLong("rounds");
        }
        if (dict.getString("name") != null) {
            name = dict.getString("name");
        }
        if (dict.getString("block_type") != null) {
            blockType = dict.getString("block_type");
        }
        if (dict.get("exercises") != null) {
            JSONArray jsonArray = dict.getJSONArray("exercises");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                exercises.add(new UserWorkoutBlockExercise(obj));
            }
        }
        // Seconds from the API become milliseconds for DateTime, as in UserWorkout.
        if (dict.getLong("created_at") != null) {
            Long date = dict.getLong("created_at");
            if (date != null) {
                createdAt = new DateTime(date * 1000);
            }
        }
        if (dict.getLong("updated_at") != null) {
            Long date = dict.getLong("updated_at");
            if (date != null) {
                updatedAt = new DateTime(date * 1000);
            }
        }
    }

    /* Class members methods */
    public Long getUserWorkoutBlockId() {return userWorkoutBlockId;}
    public Long getTime() {return time;}
    public Long getRounds() {return rounds;}
    public String getName() {return name;}
    public String getBlockType() {return blockType;}
    public ArrayList<UserWorkoutBlockExercise> getExercises() {return exercises;}

    /**
     * The set collapses duplicates, so an exercise repeated in the block is listed once, in
     * HashSet order rather than block order.
     */
    public List<Long> allExerciseIds() {
        HashSet hash = new HashSet<Long>();
        for (UserWorkoutBlockExercise exercise : exercises) {
            Long exerciseId = exercise.getExerciseId();
            hash.add(exerciseId);
        }
        return new ArrayList<Long>(hash);
    }

    /**
     * Every exercise gets MEMBER. FIRST and LAST come from comparing references (==) with the two
     * ends of the list, so only the very object stored in this block matches, not an equal copy. A
     * block with one exercise gives all three states, and an empty exercises list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(UserWorkoutBlockExercise exercise) {
        EnumSet<PlanWorkoutBlockExercise.BlockCellState> states = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);
        if (exercises != null && exercise == exercises.get(0)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
        }
        if (exercises != null && exercise == exercises.get(exercises.size() - 1)) {
            states.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
        }
        return states;
    }

    public Integer totalNumberOfSets() {
        Integer sets = 0;
        for (UserWorkoutBlockExercise exercise : exercises) {
            sets += exercise.totalNumberOfSets();
        }
        return sets;
    }

    public Integer totalNumberOfReps() {
        Integer reps = 0;
        for (UserWorkoutBlockExercise exercise : exercises) {
            reps += exercise.totalNumberOfReps();
        }
        return reps;
    }

    /**
     * Names longer than 15 characters are cut to 15 plus an ellipsis, e.g. "Upper Body Circuit"
     * becomes "Upper Body Circ…". With 3 rounds and time 60, the result is that name, ": ", "3 rds
     * @ ", the timer text for 60000 ms, then "ea". A single round uses "rd" and drops "ea", and
     * time alone gives "Max circuits for " plus the timer text. With no name, rounds or time the
     * result is empty, and UserWorkout then counts the block as special only if blockType is
     * non-empty.
     */
    public String blockSummary() {
        String blockSummary = "";

        String blockName = name;
        if (blockName != null && blockName.length() > 15) {
            blockName = blockName.substring(0, 15);
            blockName += "…";
        }

        if (blockName != null && blockName.length() > 0) {
            blockSummary += blockName;
            if (rounds > 0 || time > 0) blockSummary += ": ";
        }

        String timeString = DateUtils.getTimerTime(time * 1000);
        String roundsString = (rounds == 1 ? "rd" : "rds");
        String eachString = (rounds > 1 ? "ea" : "");

        if (rounds > 0 && time > 0) {
            blockSummary += rounds + " " + roundsString
                    + " @ "
                    + timeString + eachString;
        } else if (rounds > 0) {
            blockSummary += rounds + " " + roundsString;
        } else if (time > 0) {
            blockSummary += "Max circuits for " + timeString;
        }

        return blockSummary;
    }
}
