/*
 * Parses one workout of a plan from JSON, keeping the defaults for absent keys and building its
 * PlanWorkoutBlock list in JSON order. While parsing it records whether any block has a type or a
 * non-empty summary, and allExerciseIds merges the exercise ids of every block.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PlanWorkout implements Serializable {
	protected Long planWorkoutId = 0l;
	protected Long planId = 0l;
	protected Long groupId = 0l;
	/**
	 * Plan sorts its workouts by this value; it stays 0 when the key is missing.
	 */
	protected Long sortOrder = 0l;
	protected String name = "";
	protected String workoutDescription = "";
	
	protected List<PlanWorkoutBlock> blocks = new ArrayList<PlanWorkoutBlock>();
	
	/**
	 * Set during parsing only; it stays false when there are no blocks.
	 */
	protected Boolean hasSpecialBlocks = false;
	
	public PlanWorkout(JSONObject json) {
		if (json.getLong("id") != null) {
			planWorkoutId = json.getLong("id");
		}
		
		if (json.getLong("workout_plan_id") != null) {
			planId = json.getLong("workout_plan_id");
		}
		
		if (json.getLong("group_id") != null) {
			groupId = json.getLong("group_id");
		}
		
		if (json.getLong("sort_order") != null) {
			sortOrder = json.getLong("sort_order");
		}
		
		if (json.getString("name") != null) {
			name = json.getString("name");
		}
		
		if (json.getString("workout_description") != null) {
			workoutDescription = json.getString("workout_description");
		}
		
		if (json.get("blocks") != null) {
			blocks = new ArrayList<PlanWorkoutBlock>();
			JSONArray items = json.getJSONArray("blocks");
			for (int i = 0; i<items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				PlanWorkoutBlock block = new PlanWorkoutBlock(item);
				blocks.add(block);
				
				// Track whether any block has a type or a summary
				if (!hasSpecialBlocks) {
					hasSpecialBlocks = block.getBlockType().length() > 0 || block.blockSummary().length() > 0;
				}
			}
		}
	}
	
	public Long getPlanWorkoutId() { return planWorkoutId; }
	public Long getPlanId() { return planId; }
	public Long getGroupId() { return groupId; }
	public Long getSortOrder() { return sortOrder; }
	
	public String getName() { return name; }
	public String getWorkoutDescription() { return workoutDescription; }
	
	public List<PlanWorkoutBlock> getBlocks() { return blocks; }
	
	public Boolean getHasSpecialBlocks() { return hasSpecialBlocks; }

	/**
	 * The HashSet drops ids repeated across blocks, so each id appears once, in no defined order.
	 */
	public List<Long> allExerciseIds() {
		HashSet<Long> items = new HashSet<Long>();

		for (PlanWorkoutBlock planWorkoutBlock : blocks) {
			items.addAll(planWorkoutBlock.allExerciseIds());
		}

		return new ArrayList<Long>(items);
	}
}
