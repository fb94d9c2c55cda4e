/*
 * Lists workout plans under one sticky header and narrows them with a PlanFilterObject. The
 * filter-based constructor fetches every plan ordered by name, stores the plans with setObjects,
 * and then calls filter. filter walks the stored plans on a background thread and tests each plan
 * against the filter groups; the group at position 0 is difficulty, 1 is objectives, 2 is free or
 * pro, 3 is gender, 4 is days per week and 5 is length. The matching plans are posted to the main
 * thread, assigned to mFilterObjects, and the list is redrawn. A group whose selection contains
 * the "all" string lets every plan pass.
 */
package com.jallafen.android.common.adapters.plans;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.database.PlanManager;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.SearchComparator;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PlanAdapter extends PowerObjectViewFilterAdapter<ArrayList<PlanObject>, PlanObject, GroupCell> implements StickyListHeadersAdapter {

    /**
     * planFilter is used only inside the fetch callback, after the plans have been stored.
     */
    public PlanAdapter(final PlanFilterObject planFilter) {
        super(GroupCell.class);
        //Populate the adapter with sort applied to the fetch
        PlanManager.getSharedInstance().fetchAllWithSort("name ASC", new CollectionReceiver<PlanObject>() {
            @Override
            public void onCollectionReceived(List<PlanObject> object) {
                setObjects((ArrayList<PlanObject>) object);
                filter(planFilter);
            }
        });
    }

    /**
     * Uses the given list directly; no fetch or filter runs.
     */
    public PlanAdapter(ArrayList<PlanObject> objects, boolean isCustom) {
        super(GroupCell.class, objects);
    }

    @Override
    public void setViewData(GroupCell view, int position) {
        view.setPlanObject(getItem(position));
    }

    public void filter(final PlanFilterObject planFilter) {
        // With no stored plans, filter returns without touching mFilterObjects.
        if (getDataCount() > 0) {
            BackgroundExecutor.processOnBackground(new Runnable() {

                @Override
                public void run() {

                    final ArrayList<PlanObject> filterObjects = new ArrayList<PlanObject>();

                    // The checks below tie each group's meaning to its position i, so they depend
                    // on the order in which keySet yields the groups.
                    String[] groups = planFilter.keySet().toArray(new String[planFilter.keySet().size()]);
                    String all = Application.getResourceString(R.string.all);

                    // A plan is kept only if no group check clears shouldAdd; the first failing
                    // group breaks out of the inner loop.
                    for (PlanObject planObject : mObjects) {
                        boolean shouldAdd = true;
                        for (int i = 0; i < groups.length; i++) {
                            ArrayList<String> selectedChildName = planFilter.getSelectedChildNameMap(groups[i]);

                            // Group 0 requires the plan's difficulty level to be among the
                            // selected names.
                            if (i == 0) {
                                if (!selectedChildName.contains(all)) {
                                    if (!selectedChildName.contains(planObject.getDifficulty_level())) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }

                            // Group 2: a premium plan needs the "pro" name selected, and a
                            // non-premium plan needs the "free" name.
                            if (shouldAdd && i == 2) {
                                if (!selectedChildName.contains(all)) {
                                    if (planObject.isPremium() && !selectedChildName.contains(Application.getResourceString(R.string.pro))) {
                                        shouldAdd = false;
                                        break;
                                    } else if (!planObject.isPremium() && !selectedChildName.contains(Application.getResourceString(R.string.free))) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }

                            // Group 3: gender 1 needs "male" and gender 2 needs "female"; plans
                            // with any other gender value pass this group.
                            if (shouldAdd && i == 3) {
                                if (!selectedChildName.contains(all)) {
                                    if (planObject.getGender() == 1 && !selectedChildName.contains(Application.getResourceString(R.string.male))) {
                                        shouldAdd = false;
                                        break;
                                    } else if (planObject.getGender() == 2 && !selectedChildName.contains(Application.getResourceString(R.string.female))) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }

                            // Group 5 maps the recommended length to a bucket name: for example, 5
                            // gives less_one_week, 20 gives less_one_month and 60 gives
                            // less_three_month. The bucket name must be among the selected names.
                            if (shouldAdd && i == 5) {
                                if (!selectedChildName.contains(all)) {
                                    int recommendedLength = planObject.getRecommended_length();
                                    String planLength = "";
                                    if (recommendedLength <= 7) {
                                        planLength = Application.getResourceString(R.string.less_one_week);
                                    } else if (recommendedLength <= 30) {
                                        planLength = Application.getResourceString(R.string.less_one_month);
                                    } else if (recommendedLength <= 90) {
                                        planLength = Application.getResourceString(R.string.less_three_month);
                                    }

                                    if (!selectedChildName.contains(planLength)) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }

                            // Group 1 passes when at least one selected name equals one of the
                            // plan's objectives; the break leaves only the inner loop, which is
                            // enough because found stays true.
                            if (shouldAdd && i == 1) {
                                if (!selectedChildName.contains(all)) {

                                    List<String> planObjectives = planObject.objectives();
                                    boolean found = false;
                                    for (int j = 0; j < selectedChildName.size(); j++) {
                                        String filter = selectedChildName.get(j);
                                        for (String planObjective : planObjectives) {
                                            if (planObjective.equals(filter)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }
                            // Group 4 turns each selected name into a number with
                            // DateUtils.convertStringNumberToInt and looks for one equal to the
                            // plan's recommended days per week.
                            if (shouldAdd && i == 4) {
                                if (!selectedChildName.contains(all)) {

                                    int daysPerWeek = Integer.valueOf(planObject.getRecommended_days_per_week());
                                    boolean found = false;
                                    for (String selected : selectedChildName) {
                                        int day = DateUtils.convertStringNumberToInt(selected);
                                        if (day == daysPerWeek) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        shouldAdd = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (shouldAdd) {
                            filterObjects.add(planObject);
                        }
                    }

                    // Results are assigned on the main thread, so mFilterObjects and
                    // notifyDataSetChanged change only there, while the matching itself runs in
                    // the background.
                    mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mFilterObjects = filterObjects;
                            notifyDataSetChanged();

                        }
                    });
                }
            });
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TypefacedTextView headerCell = null;
        // A new header view is styled only when there is none to recycle; a recycled one keeps its
        // styling, and only its text is set again.
        if (convertView == null) {
            headerCell = new TypefacedTextView(parent.getContext());
            headerCell.setTextSize(14f);
            headerCell.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
            headerCell.setFontName(Application.getResourceString(R.string.font_roboto_light));
            headerCell.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
            int pad = DeviceInfo.dip(5, parent.getContext());
            headerCell.setPadding(pad * 2, pad, pad, pad);
            headerCell.setGravity(Gravity.LEFT);
        } else {
            headerCell = (TypefacedTextView) convertView;
        }
        headerCell.setText(Application.getResourceString(R.string.app_name_long) + " " + Application.getResourceString(R.string.workout_plans));
        return headerCell;
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public void sort(ArrayList<PlanObject> objects, String filterText) {
        Collections.sort(objects, new SearchComparator(filterText));
    }
}
