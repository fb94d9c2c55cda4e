/*
 * Builds a label that starts with "Use suggested sets" and adds each of the form's fields in
 * order, separated by commas. For example, fields [reps, weight] give "Use suggested sets, reps,
 * weight".
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserWorkoutExerciseDescriptionStrategy {
    public static String suggestionSummary(UserWorkoutBlockExerciseForm suggestedForm) {
        String suggestedSummary = "Use suggested ";
        List<String> summaryItems = new ArrayList<>(Arrays.asList(new String[]{"sets"}));
        for(String field : suggestedForm.getFields()) {
            summaryItems.add(field);
        }

        suggestedSummary += Joiner.on(", ").join(summaryItems);
        return suggestedSummary;
    }
}
