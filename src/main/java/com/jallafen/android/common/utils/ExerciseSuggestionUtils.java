/*
 * Builds a map of suggested values for an exercise under the keys "sets", "reps", "weights",
 * "time" and "distance". The base map comes from the latest logged workout exercise, fetched
 * through UserWorkoutExerciseManager's shared instance. The plan and alternate-exercise overloads
 * then overwrite keys with the prescribed numbers when the prescription has sets. Value types
 * depend on the source, so readers of the map must handle, for example, an int or another numeric
 * type under "distance".
 */
package com.jallafen.android.common.utils;

import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExerciseSuggestionUtils {

    public static Map<String, Object> suggestedValues(Long exerciseId, PlanWorkoutBlockExercise planWorkoutBlockExercise) {
        Map<String, Object> values = suggestedValues(exerciseId);

        // Prescribed values replace history only when sets is above zero, and each list replaces
        // its key only if it is non-empty. A plan with sets but no reps keeps the reps from
        // history. Time and distance take only the first prescribed entry.
        if (planWorkoutBlockExercise.getSets() > 0) {
            values.put("sets", planWorkoutBlockExercise.getSets());

            if (planWorkoutBlockExercise.getRepNumbers().size() > 0) {
                values.put("reps", planWorkoutBlockExercise.getRepNumbers());
            }

            if (planWorkoutBlockExercise.getWeightNumbers().size() > 0) {
                values.put("weights", planWorkoutBlockExercise.getWeightNumbers());
            }

            if (planWorkoutBlockExercise.getTimeNumbers().size() > 0) {
                values.put("time", planWorkoutBlockExercise.getTimeNumbers().get(0));
            }

            if (planWorkoutBlockExercise.getDistanceNumbers().size() > 0) {
                values.put("distance", planWorkoutBlockExercise.getDistanceNumbers().get(0));
            }
        }

        return values;
    }

    public static Map<String, Object> suggestedValues(Long exerciseId, UserWorkoutBlockExercise userWorkoutBlockExercise) {
        Map<String, Object> values = suggestedValues(exerciseId);

        return values;
    }

    public static Map<String, Object> suggestedValues(Long exerciseId, AltExercise altExercise) {
        Map<String, Object> values = suggestedValues(exerciseId);

        // Same override rules as the plan overload: nothing changes unless sets is above zero.
        if (altExercise.getSets() > 0) {
            values.put("sets", altExercise.getSets());

            if (altExercise.getRepNumbers().size() > 0) {
                values.put("reps", altExercise.getRepNumbers());
            }

            if (altExercise.getWeightNumbers().size() > 0) {
                values.put("weights", altExercise.getWeightNumbers());
            }

            if (altExercise.getTimeNumbers().size() > 0) {
                values.put("time", altExercise.getTimeNumbers().get(0));
            }

            if (altExercise.getDistanceNumbers().size() > 0) {
                values.put("distance", altExercise.getDistanceNumbers().get(0));
            }
        }

        return values;
    }

    public static Map<String, Object> suggestedValues(Long exerciseId) {
        Map<String, Object> values = new HashMap<>();

        // The id goes in as a string by concatenation, so a null Long becomes "null".
        UserWorkoutExerciseObject userWorkoutExercise = UserWorkoutExerciseManager.getSharedInstance().getLatestWorkoutExercise("" + exerciseId);

        if (userWorkoutExercise != null) {
            List<UserWorkoutExerciseSetObject> sets = userWorkoutExercise.workoutExerciseSetObjects();

            // With no sets, no set-based keys are written, but the exercise-level distance below
            // can still be.
            if (sets != null && sets.size() > 0) {
                values.put("sets", sets.size());

                List<Integer> reps = new ArrayList<>();
                for (UserWorkoutExerciseSetObject set : sets) {
                    reps.add(set.getReps());
                }
                values.put("reps", reps);

                List<Double> weights = new ArrayList<>();
                for (UserWorkoutExerciseSetObject set : sets) {
                    // Weights are rounded to the nearest whole number and kept as Double, e.g.
                    // 22.5 becomes 23.0.
                    weights.add(new Double(Math.round(set.getWeight())));
                }
                values.put("weights", weights);

                // Time is the largest value over all sets, cut to int, and is omitted when every
                // set has zero.
                Integer maxTime = 0;
                for (UserWorkoutExerciseSetObject set : sets) {
                    if (set.getTime() > maxTime) {
                        maxTime = new Long(set.getTime()).intValue();
                    }
                }

                if (maxTime > 0) {
                    values.put("time", maxTime);
                }

                // Distance is the largest value over all sets, truncated to int, e.g. 2.7 becomes
                // 2. Distances below 1 truncate to 0, so the key is left out.
                Integer maxDistance = 0;
                for (UserWorkoutExerciseSetObject set : sets) {
                    if (set.getDistance() > maxDistance) {
                        maxDistance = new Double(set.getDistance()).intValue();
                    }
                }

                if (maxDistance > 0) {
                    values.put("distance", maxDistance);
                }
            }

            // An exercise-level distance overrides the per-set maximum and is stored untruncated.
            if (userWorkoutExercise.getDistance() > 0) {
                values.put("distance", userWorkoutExercise.getDistance());
            }
        }

        return values;
    }
}
