package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class CalorieStrategy {

	private static final int TIME_PER_SET_REPS_ONLY = 30;
	private static final int TIME_PER_SET_WEIGHT = 60;
	
	/**
	 * Eight calories per estimated minute. For example, 4.5 minutes gives 36.
	 */
	public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
		double caloriesPerMinute = 8.0;
		double time = getTotalTimeToCompletionForExerciseForm(exerciseForm);
		return (int)Math.round(time * caloriesPerMinute);
	}
	
	/**
	 * Returns minutes. Set time is taken as seconds and distance as feet. For each set, only the
	 * first of time, distance, weight or reps above zero counts. The average rep time must be
	 * non-null whenever a weight or reps branch is reached.
	 */
	public static double getTotalTimeToCompletionForExerciseForm(UserWorkoutBlockExerciseForm exerciseForm) {
		double totalTimeInSeconds = 0.0;
		Integer exerciseAvgRepTime = exerciseForm.getExerciseAverageRepTime();
		
		for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
			if (setForm.getTime() > 0) {
				// If a set form has time, simplicity's sake we treat the set as having just that much time. 
				totalTimeInSeconds += setForm.getTime();
			} else if (setForm.getDistance() > 0) {
				// Deal with distance
				double milesRun = setForm.getDistance() / MetricConversionStrategy.ConversionStrategy_FtInMi ;
				// 5280 ft is 1 mile, which takes 600 s, so 10 minutes.
				double timePerMile = 10 * 60;
				totalTimeInSeconds += milesRun * timePerMile;
			} else if (setForm.getWeight() > 0) {
				// Weight lifting - average rep time per rep plus static 1 minute set between lifts
				totalTimeInSeconds += (setForm.getRepNumber() * exerciseAvgRepTime + TIME_PER_SET_WEIGHT); 
			} else if (setForm.getRepNumber() > 0) {
				// Example: 10 reps at 3 s plus 30 s gives 60 s.
				totalTimeInSeconds += (setForm.getRepNumber() * exerciseAvgRepTime + TIME_PER_SET_REPS_ONLY); 
			}
		}
		
		return totalTimeInSeconds / 60;
	}
}
