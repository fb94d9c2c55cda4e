/*
 * Shows a plan's workouts in a spinner and keeps track of which one is picked. The adapter groups
 * the plan's workouts by group id into weeks. It orders the days inside each week, and the weeks
 * against each other, by sort order. It then flattens them into maps holding an "id" and a "Week
 * N, Day M: name" label. Each selection stores its row map in selectedWorkout, and
 * getSelectedWorkoutId reads the "id" back. Only the constructor taking a Plan sets mPlan; with
 * the others the adapter gets no rows.
 */
package com.jallafen.android.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlanStartWorkoutView extends LinearLayout implements
        AdapterView.OnItemSelectedListener {
    @SuppressWarnings("unused")
    private static final String TAG = "PlanStartWorkoutsView";

    /**
     * Read by setupSpinnerView when it builds the adapter; a null plan is treated as a plan with
     * no workouts.
     */
    protected Plan mPlan;

    @PIView
    private Spinner spinnerView;

    /**
     * Row map of the current pick, with keys "id" and "text"; null when the spinner has no rows.
     */
    protected Map selectedWorkout;

    public PlanStartWorkoutView(Context context, Plan plan) {
        super(context);
        // Assigned before setupUI so the plan is already in place for whatever setup follows from
        // inflating the layout.
        mPlan = plan;
        setupUI(context);
    }

    public PlanStartWorkoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public PlanStartWorkoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);

    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plan_start_workout);
    }

    /**
     * Builds a new adapter from mPlan, so the rows match the plan as it is at this moment, and
     * registers this view for selection callbacks.
     */
    @PIMethod
    private void setupSpinnerView(Spinner spView) {
        PlanStartWorkoutsAdapter adapter =
                new PlanStartWorkoutsAdapter(mPlan, getContext());
        spView.setAdapter(adapter);
        spView.setOnItemSelectedListener(this);
        
        // Preselects the first item so a workout id is available before any selection callback.
        // If the plan has no workouts, nothing is selected.
        selectedWorkout = adapter.getCount() > 0 ? (Map) adapter.getItem(0) : null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
            int position, long id) {
        // Reads the row back from the spinner's own adapter rather than a saved reference, so it
        // always matches the rows on screen.
        PlanStartWorkoutsAdapter adapter =
                (PlanStartWorkoutsAdapter) spinnerView.getAdapter();
        selectedWorkout = (Map) adapter.getItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        // Do nothing.
    }

    /**
     * Returns 0 when nothing is selected (a plan with no workouts); otherwise returns the value
     * stored under "id", which the adapter filled from getPlanWorkoutId.
     */
    public Long getSelectedWorkoutId() {
        if (selectedWorkout == null) {
            return 0L;
        }
        return (Long) selectedWorkout.get("id");
    }

    /**
     * Holds the flattened, ordered rows as maps; getItemId gives 0 for every row, so positions,
     * not ids, identify them.
     */
    private class PlanStartWorkoutsAdapter extends BaseAdapter {
        protected List weeks;

        @SuppressWarnings("rawtypes")
        public PlanStartWorkoutsAdapter(Plan plan, Context context) {
            // Keyed by the group id as an int; each list collects one week's workouts in input
            // order before sorting, and a list is created only when a workout is added, so none is
            // empty.
            Map<Integer, List> weeksMap = new HashMap<Integer, List>();
            List<PlanWorkout> workouts =
                    plan != null ? plan.getWorkouts() : new ArrayList<PlanWorkout>();
            for (PlanWorkout workout : workouts) {
                Long groupId = workout.getGroupId();
                if (weeksMap.get(groupId.intValue()) == null) {
                    weeksMap.put(groupId.intValue(), new ArrayList());
                }
                List week = weeksMap.get(groupId.intValue());
                week.add(workout);
            }
            // Sort each week
            Iterator<Integer> weekKeysIterator = weeksMap.keySet().iterator();
            while (weekKeysIterator.hasNext()) {
                Integer week = weekKeysIterator.next();
                List weekList = weeksMap.get(week);
                // Days within a week are put in ascending getSortOrder order.
                Collections.sort(weekList, new Comparator<PlanWorkout>() {
                    @Override
                    public int compare(PlanWorkout o1, PlanWorkout o2) {
                        return o1.getSortOrder().compareTo(o2.getSortOrder());
                    }
                });
            }
            // Sort weeks by sort order.
            List<List> sortedWeeks = new ArrayList<List>(weeksMap.values());
            // Weeks are ordered by the sort order of their first workout, which after the sort
            // above is the week's lowest. Example: group 7 holding sort orders 5 and 2, and group
            // 3 holding 9, become [[2,5],[9]], so group 7 comes first.
            Collections.sort(sortedWeeks, new Comparator<List>() {

                @Override
                public int compare(List o1, List o2) {
                    PlanWorkout firstListObject = (PlanWorkout) o1.get(0);
                    PlanWorkout secondListObject = (PlanWorkout) o2.get(0);

                    // Do not compare null objects
                    int result = 0;
                    if (firstListObject != null && secondListObject != null) {
                        result =
                                firstListObject.getSortOrder().compareTo(
                                        secondListObject.getSortOrder());
                    }

                    return result;
                }
            });

            // Flatten week list.
            List flatWeeks = new ArrayList();
            // Week and day numbers come from positions after sorting, not from group ids; the
            // example above yields "Week 1, Day 1", "Week 1, Day 2" and "Week 2, Day 1".
            for (int i = 0; i < sortedWeeks.size(); i++) {
                List week = sortedWeeks.get(i);
                for (int j = 0; j < week.size(); j++) {
                    final PlanWorkout workout = (PlanWorkout) week.get(j);
                    final String name =
                            "Week " + (i + 1) + ", Day " + (j + 1) + ": "
                                    + workout.getName();
                    // Each row stores the workout's plan workout id under "id" and the label under
                    // "text"; both spinner views and getSelectedWorkoutId read these keys.
                    HashMap<String, Object> item =
                            new HashMap<String, Object>() {
                                {
                                    put("id", workout.getPlanWorkoutId());
                                    put("text", name);
                                }
                            };
                    flatWeeks.add(item);
                }
            }
            weeks = flatWeeks;
        }

        @Override
        public int getCount() {
            return weeks.size();
        }

        @Override
        public Object getItem(int position) {
            return weeks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            // Reuses a recycled dropdown row when one is passed in, and inflates the platform
            // dropdown item layout only otherwise.
            if (convertView == null) {
                convertView =
                        LayoutInflater
                                .from(parent.getContext())
                                .inflate(
                                        android.R.layout.simple_spinner_dropdown_item,
                                        parent, false);
            }
            String text =
                    (String) ((Map) getItem(position)).get("text");
            ((TextView) convertView).setText(text);
            return convertView;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh platform spinner item on every call and ignores convertView;
            // passing null as the root is what the InflateParams lint suppression covers.
            TextView textView =
                    (TextView) View.inflate(parent.getContext(),
                            android.R.layout.simple_spinner_item, null);
            String text =
                    (String) ((Map) getItem(position)).get("text");
            textView.setText(text);
            return textView;
        }
    }
}
