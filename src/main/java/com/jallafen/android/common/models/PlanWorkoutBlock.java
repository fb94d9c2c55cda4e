/*
 * Parses a block of a plan workout, with its time, rounds, name, type and exercises, into a model.
 * blockStates tags one of the block's exercises as a member and, by identity, as the first or last
 * in the list. blockSummary builds a short label from the name, rounds and time for display.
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

public class PlanWorkoutBlock implements Serializable {
	protected Long planWorkoutBlockId = 0l;
	/**
	 * Treated as seconds: blockSummary multiplies it by 1000 before passing it to
	 * DateUtils.getTimerTime.
	 */
	protected Long time = 0l;
	protected Long rounds = 0l;
	
	protected String name = "";
	protected String blockType = "";
	
	protected List<PlanWorkoutBlockExercise> exercises = new ArrayList<PlanWorkoutBlockExercise>();
	
	public PlanWorkoutBlock(JSONObject json) {
		if (json.getLong("id") != null) {
			planWorkoutBlockId = json.getLong("id");
		}
		
		if (json.getLong("time") != null) {
			time = json.getLong("time");
		}
		
		if (json.getLong("rounds") != null) {
			rounds = json.getLong("rounds");
		}
		
		if (json.getString("name") != null) {
			name = json.getString("name");
		}
		
		if (json.getString("block_type") != null) {
			blockType = json.getString("block_type");
		}
		
		if (json.get("exercises") != null) {
			exercises = new ArrayList<PlanWorkoutBlockExercise>();
			JSONArray items = json.getJSONArray("exercises");
			for (int i = 0; i<items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				exercises.add(new PlanWorkoutBlockExercise(item));
			}
		}
	}
	
	public Long getTime() { return time; }
	public Long getRounds() { return rounds; }
	public String getName() { return name; }
	public String getBlockType() { return blockType; }
	public List<PlanWorkoutBlockExercise> getExercises() { return exercises; }

	/**
	 * Collects each exercise's main id and the ids of its alternates; the set removes duplicates,
	 * and the list order is not defined.
	 */
	public List<Long> allExerciseIds() {
		HashSet<Long> items = new HashSet<Long>();


		for (PlanWorkoutBlockExercise planWorkoutBlockExercise : exercises) {
			items.add(planWorkoutBlockExercise.getExerciseId());

			for (AltExercise altExercise : planWorkoutBlockExercise.getAlternateExercises()) {
				items.add(altExercise.getExerciseId());
			}
		}

		return new ArrayList<Long>(items);
	}

	/**
	 * Compares by reference with ==, so only the very instance held in this block's list is tagged
	 * FIRST or LAST, and a block with one exercise tags it as both. The list must be non-empty, as
	 * get(0) throws on an empty list.
	 */
	public EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates(PlanWorkoutBlockExercise planWorkoutBlockExercise) {
		EnumSet<PlanWorkoutBlockExercise.BlockCellState> blockStates = EnumSet.of(PlanWorkoutBlockExercise.BlockCellState.MEMBER);

		if (exercises != null && planWorkoutBlockExercise == exercises.get(0)) {
			blockStates.add(PlanWorkoutBlockExercise.BlockCellState.FIRST);
		}

		if (exercises != null && planWorkoutBlockExercise == exercises.get(exercises.size() - 1)) {
			blockStates.add(PlanWorkoutBlockExercise.BlockCellState.LAST);
		}

		return blockStates;
	}

	// Helper Methods
	// **************
	public String blockSummary() {
		String name = this.name;
		String text = "";

		// Name substring
		int charLimit = 15;
		// Names longer than 15 characters are cut to their first 15 and given an ellipsis, so a
		// 20-character name becomes 16 characters.
		if (name != null && name.length() > charLimit) {
			String suffix = "\u2026";
			name = name.substring(0, charLimit);
			name = name + suffix;
		}

		// Name
		if (name != null && name.length() > 0) {
			text += name;
			// The separator is added only when rounds or time will follow it.
			if (this.rounds > 0 || this.time > 0) {
				text += ": ";
			}
		}

		// Summary
		String timeText = DateUtils.getTimerTime(this.time * 1000);
		// "rd" only for exactly one round, and "ea" only for more than one.
		String roundText = this.rounds == 1 ? "rd" : "rds";
		String eaTxt = this.rounds > 1 ? "ea" : "";
		// With 3 rounds and 60 seconds the text is "3 rds @ " plus the timer text for 60000 and
		// "ea"; with rounds alone it is "3 rds"; with time alone it is "Max circuits for" and the
		// time; with neither, only the name or an empty string.
		if (this.rounds > 0 && this.time > 0) {
			text += this.rounds + " " + roundText + " @ " + timeText + eaTxt;
		} else if (this.rounds > 0) {
			text += this.rounds + " " + roundText;
		} else if (this.time > 0) {
			text += "Max circuits for " + timeText;
		}

		return text;
	}
}
