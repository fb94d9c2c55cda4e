/*
 * Shows plan filter groups as expandable headers with checkable rows, and keeps two
 * PlanFilterObject instances in step: mMap, the view model that is rebuilt from the given filter,
 * and filters, the object handed back by getPlanFilterObject. Each child click writes the same
 * selection change into both. The first row of each group acts as a catch-all: it is cleared when
 * a specific row is picked, and it is restored when no specific row remains checked or when every
 * specific row is checked. Each group header shows a summary of its current selection.
 */
package com.jallafen.android.common.adapters.plans;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlansFilterCellView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterPlansAdapter extends PowerExpandableCollectionViewAdapter<PlanFilterObject, ArrayList<String>, String, String, HeaderView, PlansFilterCellView> implements ExpandableListView.OnChildClickListener {

    /**
     * Receives every selection change that mMap receives; for non-premium users it still holds the
     * group that createViewModel drops from mMap.
     */
    PlanFilterObject filters;

    /**
     * A null filter falls back to reset(), which starts from an empty PlanFilterObject.
     */
    public FilterPlansAdapter(PlanFilterObject planFilter) {
        super(HeaderView.class, PlansFilterCellView.class);
        if (planFilter != null) {
            reset(planFilter);
        } else {
            reset();
        }
        if (!UserInfoCache.isPremium()) {
        }
    }

    @Override
    public void setGroupViewData(int groupPosition, HeaderView groupView, String object, boolean isExpanded) {
        // Header text is "<group> - <summary>", for example "Level - 2 selected" or "Level - "
        // followed by the single checked row's name.
        groupView.setGroupMode(isExpanded, getGroup(groupPosition) + " - " + getSelectedChildrenString(groupPosition));
        groupView.setBackgroundColor(groupView.getResources().getColor(android.R.color.white));
    }

    @Override
    public void setChildViewData(int groupPosition, int childPosition, PlansFilterCellView childView, String object, boolean isLastChild) {
        // Check state comes from mMap by group name and row index, not from the view itself, so
        // recycled cells show the correct state.
        childView.setChecked(mMap.getSelectedItem(getGroup(groupPosition), childPosition));
        childView.setText(object);
    }

    @Override
    public HeaderView getGroupView(int position, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        HeaderView view = super.getGroupView(position, isExpanded, convertView, viewGroup);
        return view;
    }

    private void reset(PlanFilterObject planFilter) {
        filters = planFilter;
        createViewModel(planFilter);
    }


    /**
     * Replaces filters with a new empty object and rebuilds mMap from it.
     */
    public void reset() {
        filters = new PlanFilterObject();
        createViewModel(filters);
    }

    /**
     * Copies each group name and its row list into a fresh mMap; put stores the same ArrayList
     * instances that planFilter holds.
     */
    private void createViewModel(PlanFilterObject planFilter) {
        mMap = new PlanFilterObject();
        Iterator<String> iterator = planFilter.keySet().iterator();
        while (iterator.hasNext()) {
            String header = iterator.next();
            ArrayList<String> rows = planFilter.get(header);
            mMap.put(header, rows);
        }
        // Only mMap loses the group keyed by the free_pro string, so non-premium users never see
        // that group.
        if (!UserInfoCache.isPremium()) {
            mMap.remove(Application.getResourceString(R.string.free_pro));
        }
    }

    /**
     * Example: selections [false, true, false, true] give totalSelected 2 and the text "2
     * selected"; [false, false, true] give selectedPosition 2 and that row's name. With nothing
     * selected, selectedPosition stays 0 and the first row's name is returned.
     */
    public String getSelectedChildrenString(int groupPosition) {
        ArrayList<Boolean> childrensSelected = mMap.getSelected(getGroup(groupPosition));
        int totalSelected = 0;
        int selectedPosition = 0;
        for (int i = 0; i < childrensSelected.size(); i++) {
            if (childrensSelected.get(i)) {
                selectedPosition = i;
                totalSelected++;
            }
        }
        String selectedText = null;
        if (totalSelected > 1) {
            selectedText = totalSelected + " selected";
        } else {
            selectedText = getChild(groupPosition, selectedPosition);
        }
        return selectedText;
    }

    /**
     * Toggles the clicked row, applies the first-row rules, and returns true so the list treats
     * the click as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Relies on the child views being the PlansFilterCellView instances this adapter creates.
        PlansFilterCellView cellView = (PlansFilterCellView) v;
        String group = getGroup(groupPosition);
        ArrayList<Boolean> isSelected = mMap.getSelected(group);
        //If currently not checked, just check it
        if (!cellView.isChecked()) {
            cellView.setChecked(true);
            mMap.setSelectedItem(group, childPosition, true);
            filters.setSelectedItem(group, childPosition, true);

            //Get all states for child (except first child), if they are all checked
            boolean allButAllAreChecked = true;
            for (int i = 1; i < isSelected.size(); i++) {
                if (!isSelected.get(i)) {
                    allButAllAreChecked = false;
                    break;
                }
            }
            boolean isNothingChecked = true;
            for (int i = 1; i < isSelected.size(); i++) {
                if (isSelected.get(i)) {
                    isNothingChecked = false;
                    break;
                }
            }

            // When rows 1 onward are all found checked, the selection collapses to the first row
            // alone.
            if (allButAllAreChecked) {
                //uncheck every child (except first)
                //check the first one
                mMap.setSelectedItem(group, 0, true);
                filters.setSelectedItem(group, 0, true);
                for (int i = 1; i < isSelected.size(); i++) {
                    mMap.setSelectedItem(group, i, false);
                    filters.setSelectedItem(group, i, false);
                }
            } else if ((childPosition == 0 && !isNothingChecked)) {
                //uncheck every child (except first)
                mMap.setSelectedItem(group, 0, true);
                filters.setSelectedItem(group, 0, true);
                for (int i = 1; i < isSelected.size(); i++) {
                    mMap.setSelectedItem(group, i, false);
                    filters.setSelectedItem(group, i, false);
                }
            } else if (childPosition > 0) {
                mMap.setSelectedItem(group, 0, false);
                filters.setSelectedItem(group, 0, false);
            }
        }
        //If it was already checked, uncheck it
        else {
            cellView.setChecked(false);
            mMap.setSelectedItem(group, childPosition, false);
            filters.setSelectedItem(group, childPosition, false);

            boolean anotherIsChecked = false;
            List<Integer> checkedItems = new ArrayList<Integer>();
            //Check if any are checked still
            for (int i = 1; i < isSelected.size(); i++) {
                if (isSelected.get(i)) {
                    anotherIsChecked = true;
                    checkedItems.add(i);
                }
            }

            // If other specific rows are still checked, the first row stays cleared and those rows
            // are written again to both objects.
            if (anotherIsChecked) {
                mMap.setSelectedItem(group, 0, false);
                filters.setSelectedItem(group, 0, false);
                for (int i : checkedItems) {
                    mMap.setSelectedItem(group, i, true);
                    filters.setSelectedItem(group, i, true);
                }
            } else if (!anotherIsChecked) {
                mMap.setSelectedItem(group, 0, true);
                filters.setSelectedItem(group, 0, true);
            } else {
                mMap.setSelectedItem(group, 0, true);
                filters.setSelectedItem(group, 0, true);
                for (int i = 1; i < isSelected.size(); i++) {
                    mMap.setSelectedItem(group, 0, false);
                    filters.setSelectedItem(group, 0, false);
                    isSelected.set(i, false);
                }
            }
        }
        // Redraws the list so that header summaries from getSelectedChildrenString reflect the
        // change.
        notifyDataSetChanged();
        return true;
    }

    /**
     * The returned object includes any group hidden from non-premium users.
     */
    public PlanFilterObject getPlanFilterObject() {
        return filters;
    }
}
