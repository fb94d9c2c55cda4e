/*
 * Scores one exercise set: getTotalPointsForExerciseSetForm checks which fields the set form
 * lists, adds the points from each formula that applies (reps, weight, distance, time, or distance
 * with time) and rounds the sum to a long. Each formula reads a per-unit multiplier from a
 * five-entry table, indexed by inScore through getMultiplier. Nothing here keeps state between
 * calls.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class PointCalculationStrategy {
	private static Number[] POINTS_PER_LB = new Number[]{0.05f, 0.1f, 0.3f, 0.6f, 1.0f};
	private static Number[] POINTS_PER_REP = new Number[]{0.5f, 1f, 3f, 6f, 10f};
	private static Number[] POINTS_PER_FOOT_DISTANCE_ONLY = new Number[]{0.01136f,0.02272f,0.03788f,0.0947f,0.18939f};
	private static Number[] POINTS_PER_SECOND = new Number[]{0.0167f,0.05f,0.1f,0.167f,0.417f};
	private static Number[] POINTS_PER_FOOT = new Number[]{0.0013f,0.0026f,0.0043f,0.01076f,0.0215f};
	
	/**
	 * Any inScore of 5 or more uses the last entry. For example, inScore 7 with POINTS_PER_REP
	 * uses index 4, giving 10.
	 */
	private static double getMultiplier(Number[] multiplierList, Long inScore) {
		// Clamp the lookup to the last entry of the list
		Long actualPointLookup = (inScore >= multiplierList.length) ? new Long(multiplierList.length - 1) : inScore;
		return multiplierList[actualPointLookup.intValue()].doubleValue();
	}

	/**
	 * Calculates the points for an exercise set form at the given difficulty level.
	 */
	public static long getTotalPointsForExerciseSetForm(UserWorkoutBlockExerciseSetForm inSetForm,
			Long inScore) {
		double calculatedPoints = 0;
		// Only a form whose single field is "reps" takes this path. Forms with reps plus other
		// fields go to the else branch, where the rep count only scales the other formulas.
		Boolean repsOnly = (inSetForm.getFields().size() == 1 && inSetForm.getFields().contains("reps"));
		if (repsOnly) {
			// reps only calculation - [reps*multiplier] + [reps/20 rounded down *10]
			calculatedPoints += pointsForReps(inSetForm.getRepNumber(), inScore);
		} else {
			if (inSetForm.getFields().contains("weight")) {
				calculatedPoints += pointsForWeight(inSetForm.getWeight(), inSetForm.getRepNumber(), inScore);
			}
			
			// Distance is scored on its own when there is no time field, or when the time is under
			// one second.
			if (inSetForm.getFields().contains("distance") &&
					(!(inSetForm.getFields().contains("time")) || inSetForm.getTime() < 1.0)) {
				calculatedPoints += pointsForDistance(inSetForm.getDistance(), inSetForm.getRepNumber(), inScore);
			}
			
			// Time alone is scored only when the form has no distance field. The time is cut down
			// to whole seconds.
			if (!inSetForm.getFields().contains("distance") && inSetForm.getFields().contains("time")) {
				Integer time = (new Double(inSetForm.getTime())).intValue();
				calculatedPoints += pointsForTime(time, inSetForm.getRepNumber(), inScore);
			}
			
			// Distance and time together use the speed-based overload of pointsForTime instead.
			if (inSetForm.getFields().contains("distance") && inSetForm.getFields().contains("time")) {
				if (inSetForm.getTime() > 0) {
					Integer time = (new Double(inSetForm.getTime())).intValue();
					calculatedPoints += pointsForTime(time, inSetForm.getDistance(), inSetForm.getRepNumber(), inScore);
				}
			}
		}
		return Math.round(calculatedPoints);
	}
	
	/**
	 * [reps*multiplier] + [reps/20 rounded down *10]
	 */
	private static double pointsForReps(Integer inReps, Long inScore) {
		double multiplier = getMultiplier(POINTS_PER_REP, inScore);
		double base = (inReps * multiplier);
		// The integer division adds a bonus of 10 per full 20 reps. For example, 45 reps at score
		// 1 gives 45 + 2*10 = 65.
		return base + ((inReps / 20) * 10);
	}
	
	/**
	 * ([weight*multiplier] + [weight>50 ? 5 + ((weight - 50) / 25) * 3]) * reps
	 */
	private static double pointsForWeight(Double inWeight, Integer inReps, Long inScore) {
		double multiplier = getMultiplier(POINTS_PER_LB, inScore);
		double base = (inWeight * multiplier);
		// For example, 100 lb at score 0 gives 5, plus 5 + 50/25*3 = 11, so 16. With 10 reps that
		// becomes 160.
		base += (inWeight > 50) ? (5 + ((inWeight - 50) / 25 * 3)) : 0;
		// A rep count of 0 or 1 leaves the base as it is.
		if (inReps > 1) {
			base *= inReps;
		}
		return base;
	}
	
	/**
	 * Distance only - no time information
	 * [distance*multiplier] * reps
	 */
	private static double pointsForDistance(Double inDistance, Integer inReps, Long inScore) {
		double multiplier = getMultiplier(POINTS_PER_FOOT_DISTANCE_ONLY, inScore);
		double base = inDistance * multiplier;
		if (inReps > 1) {
			base *= inReps;
		}
		return base;
	}
	
	/**
	 * Time-only calculation
	 * ([time*multiplier] + [time/60 *10]) * reps
	 */
	private static double pointsForTime(Integer inTime, Integer inReps, Long inScore) {
		double multiplier = getMultiplier(POINTS_PER_SECOND, inScore);
		// For example, 120 s at score 2 gives 12 + 20 = 32.
		double base = (inTime * multiplier) + (((double) inTime / 60) * 10);
		if (inReps > 1) {
			base *= inReps;
		}
		return base;
	}
	
	/**
	 * Time is inputted in seconds
	 * calculate distance traveled in a second, then
	 * [distance*distancePerSecond*multiplier] * reps
	 */
	private static double pointsForTime(Integer inTime, Double inDistance, Integer inReps, Long inScore) {
		double distancePerSecond = 0.0;
		if (inTime > 0) {
			distancePerSecond = inDistance / inTime;
		}
		double multiplier = getMultiplier(POINTS_PER_FOOT, inScore);
		// This works out to distance squared over time. For example, 5280 ft in 600 s at score 0
		// gives 5280 * 8.8 * 0.0013, about 60.4.
		double base = inDistance * distancePerSecond * multiplier;
		if (inReps > 1) {
			base *= inReps;
		}
		return base;
	}
}
