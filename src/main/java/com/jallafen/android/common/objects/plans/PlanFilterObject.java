/*
 * Holds the plan filter options as a map from each group label to its option labels. Two parallel
 * maps use the same labels as keys: one holds a selection flag for each option, the other the
 * names of the selected options. reset fills all three maps, pairing the i-th label of the
 * filter_plan resource array with getChildList(i), so that array must list groups in the order of
 * the index constants. After reset only options equal to the All label are flagged, and
 * setSelectedItem keeps the flag list and the name list in step. The inherited LinkedHashMap keeps
 * groups in insertion order.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.ListUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PlanFilterObject extends LinkedHashMap<String, ArrayList<String>> implements Serializable {
    public static final int DIFFICULTY_LEVEL = 0;
    public static final int PLAN_OBJECTIVE = 1;
    public static final int FREE_PRO = 2;
    public static final int GENDER = 3;
    public static final int DAYS_PER_WEEK = 4;
    public static final int PLAN_LENGTH = 5;
    /**
     * Per group, one flag per option, at the same index as that option in the group's label list.
     */
    private LinkedHashMap<String, ArrayList<Boolean>> mSelectedMap;
    /**
     * Per group, the names of the flagged options, in the order they were selected; after reset it
     * holds only the All label.
     */
    private LinkedHashMap<String, ArrayList<String>> mSelectedChildNameMap;

    public PlanFilterObject() {
        reset();
    }

    /**
     * groupName must be a key set by reset, otherwise get returns null and the lookup throws;
     * childPos must be within that group's option count.
     */
    public boolean getSelectedItem(String groupName, int childPos) {
        ArrayList<Boolean> list = mSelectedMap.get(groupName);
        return list.get(childPos);
    }

    public ArrayList<Boolean> getSelected(String groupName) {
        return mSelectedMap.get(groupName);
    }

    public ArrayList<String> getSelectedChildNameMap(String groupName) {
        return mSelectedChildNameMap.get(groupName);
    }

    /**
     * Rebuilds all selections from scratch and re-reads the option labels, which for the
     * objectives group means a fresh database query; put replaces any existing entry under the
     * same group label.
     */
    public void reset() {
        mSelectedMap = new LinkedHashMap<>();
        mSelectedChildNameMap = new LinkedHashMap<>();
        String[] groups = Application.getInstance().getResources().getStringArray(R.array.filter_plan);
        String all = Application.getResourceString(R.string.all);

        for (int i = 0; i < groups.length; i++) {
            ArrayList<String> tempArray = getChildList(i);
            put(groups[i], tempArray);
            ArrayList<Boolean> tempChildSelect = new ArrayList<>();
            for (int y = 0; y < tempArray.size(); y++) {
                // Only options matching the All label, ignoring case, start selected; for options
                // All, A, B the flags are true, false, false.
                if (tempArray.get(y).equalsIgnoreCase(all))
                    tempChildSelect.add(true);
                else
                    tempChildSelect.add(false);
            }
            mSelectedMap.put(groups[i], tempChildSelect);
            // The name list is seeded with the All label through ListUtils.getList, matching the
            // single true flag set above.
            mSelectedChildNameMap.put(groups[i], ListUtils.getList(ArrayList.class, all));
        }
    }

    /**
     * Updates the flag first, then mirrors the change in the name list using the label stored at
     * childPos; selecting another option leaves the All flag and name as they were.
     */
    public void setSelectedItem(String groupName, int childPos, boolean value) {
        getSelected(groupName).set(childPos, value);
        ArrayList<String> tempChildSelectNames = getSelectedChildNameMap(groupName);
        String name = get(groupName).get(childPos);
        if (value) {
            // The contains check keeps a name from being listed twice when an option is selected
            // again.
            if (!tempChildSelectNames.contains(name))
                tempChildSelectNames.add(name);
        }
        else {
            // Removes one occurrence of the name; unselecting an option that is not listed changes
            // nothing.
            tempChildSelectNames.remove(name);
        }
    }

    /**
     * Returns the option labels for a group index, each starting with R.string.all. Indexes outside 0 to
     * 5 leave childListId at 0 and give an empty list.
     */
    public static ArrayList<String> getChildList(int groupPosition) {
        int childListId = 0;
        switch (groupPosition) {
            case DIFFICULTY_LEVEL:
                childListId = R.array.difficulty_level;
                break;
            case PLAN_OBJECTIVE:
                // Objectives are loaded from the database; the non-zero id only enables the "All" entry.
                childListId = 2;
                break;
            case FREE_PRO:
                childListId = R.array.free_pro;
                break;
            case GENDER:
                childListId = R.array.gender;
                break;
            case DAYS_PER_WEEK:
                childListId = R.array.days_per_week;
                break;
            case PLAN_LENGTH:
                childListId = R.array.plan_length;
                break;
        }
        ArrayList<String> result = new ArrayList<>();

        // The All label heads every recognized group, so option index 0 is All in each of them.
        if (childListId != 0) {
            result.add(Application.getResourceString(R.string.all));
        }

        // Objectives come from stored PlanObjectiveObject rows grouped by the name column rather
        // than from a resource array.
        if (groupPosition == PLAN_OBJECTIVE) {
            List<PlanObjectiveObject> objectives = SingleDBManager.getSharedInstance()
                    .getAllWithGroupby(PlanObjectiveObject.class, "name");

            for (PlanObjectiveObject planObjectiveObject : objectives) {
                result.add(planObjectiveObject.getName());
            }
        }
        else if (childListId != 0) {
            String[] resultStrings = Application.getInstance().getResources().getStringArray(childListId);

            for (String string : resultStrings) {
                result.add(string);
            }
        }

        return result;
    }
}
