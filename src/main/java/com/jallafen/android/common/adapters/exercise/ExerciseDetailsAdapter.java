/*
 * Shows an exercise's steps, variations and tips as expandable sections, each child labelled with
 * a numbered singular title. The constructor builds an insertion-ordered map of the non-empty
 * lists, so sections appear in the order steps, variations, tips and empty ones are left out; the
 * getters must return non-null lists. Group rows swap a caret image with their expansion state,
 * and child rows derive their label from the group key at that position.
 */
package com.jallafen.android.common.adapters.exercise;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.HorizontalTwoTextView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;

import java.util.LinkedHashMap;
import java.util.List;

public class ExerciseDetailsAdapter extends PowerExpandableCollectionViewAdapter<LinkedHashMap<String, List<String>>, List<String>, String, String, HeaderView, HorizontalTwoTextView> {

    public ExerciseDetailsAdapter(Exercise mExercise) {
        super(HeaderView.class, HorizontalTwoTextView.class);

        LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
        List<String> childSteps = mExercise.getSteps();
        List<String> childVariations = mExercise.getVariations();
        List<String> childTips = mExercise.getTips();
        if (!childSteps.isEmpty()) {
            map.put(Application.getInstance().getString(R.string.steps), childSteps);
        }
        if (!childVariations.isEmpty()) {
            map.put(Application.getInstance().getString(R.string.variations), childVariations);
        }
        if (!childTips.isEmpty()) {
            map.put(Application.getInstance().getString(R.string.tips), childTips);
        }
        setMap(map);
    }

    @Override
    public void setGroupViewData(int position, HeaderView headerView, String title, boolean expanded) {
        headerView.setTitle(title);

        if (expanded) {
            headerView.setImage(R.drawable.caret_up_mask);
        } else {
            headerView.setImage(R.drawable.caret_down_mask);
        }
        headerView.setPadding(0, 0, 0, 16);
    }

    @Override
    public void setChildViewData(int groupPosition, int childPosition, HorizontalTwoTextView childView, String data, boolean isLastChild) {
        // Child positions start at 0, so the third child of the steps section shows the step
        // label, a space, 3 and a colon.
        String detailCount = labelForGroupPosition(groupPosition) + " " + (childPosition + 1) + ":";
        childView.setTexts(detailCount, data);
    }

    /**
     * Maps a section title back to its singular label by comparing it with the same string
     * resources used as keys; an out-of-range position gives "" and an unknown key is returned as
     * is.
     */
    private String labelForGroupPosition(int groupPosition) {
        Object[] groupKeys = mMap.keySet().toArray();

        if (groupPosition >= groupKeys.length) {
            return "";
        }

        String groupKey = (String) groupKeys[groupPosition];

        if (groupKey.equals(Application.getInstance().getString(R.string.steps))) {
            return Application.getInstance().getString(R.string.step);
        } else if (groupKey.equals(Application.getInstance().getString(R.string.variations))) {
            return Application.getInstance().getString(R.string.variation);
        } else if (groupKey.equals(Application.getInstance().getString(R.string.tips))) {
            return Application.getInstance().getString(R.string.tip);
        }
        return (String) groupKeys[groupPosition];
    }
}
