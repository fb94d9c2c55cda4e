/*
 * Shows the workouts of one plan in an expandable list, grouped by week and numbered as days
 * within each week. PlanAdapter only loads the plan, looked up by id or slug, and supplies no rows
 * itself. Once it holds the plan, updateMainUi builds a WorkoutsAdapter from the plan's workouts,
 * sets it on the list and makes PlanAdapter the child-click listener, and sets the title and share
 * text from the plan. A tapped workout is reported as a show/workout selection whose value joins
 * the plan id and workout id, and selected turns that into the arguments that open
 * PlanWorkoutFragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.PlanWorkoutCellView;
import com.lorretor.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class PlanWorkoutsFragment extends ContentFragment {

    private static final String TAG = "PlanWorkoutsFragment";

    /**
     * Either a plan id or a slug; it is passed unchanged to Plan.show.
     */
    @PIArg
    private Object planIdOrSlug;

    /**
     * Passed on to PlanWorkoutFragment, which forwards it to its logging screen.
     */
    @PIArg
    private DateTime date;

    @PIView
    private ExpandableListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.workout_plan);
        mLayout = R.layout.fragment_plan_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText(R.string.no_workout_plans_found);
        // Runs before the new PlanAdapter below is assigned, so it can only draw from an adapter
        // left by an earlier view; the new one starts loading by itself and is not set on the
        // list.
        updateMainUi();
        adapter = new PlanAdapter(listView.getContext(), this, this, planIdOrSlug);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        // This screen has no log action, so the bottom bar is hidden here.
        getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "PlanWorkoutsFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu item clicks are wired through PowerInflater only while the main activity's drawer
        // is closed.
        if (!getMainActivity().isDrawerOpen()) {
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }


    // Override Methods

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("show") && type.equals("workout")) {
            // value is planId:workoutId as built in onChildClick; for example 12:340 opens workout
            // 340 of plan 12.
            String[] tokens = value.split(":");
            Long planId = Long.parseLong(tokens[0]);
            Long workoutId = Long.parseLong(tokens[1]);
            Bundle bundle = new Bundle();
            bundle.putLong("planId", planId);
            bundle.putLong("planWorkoutId", workoutId);
            bundle.putSerializable("date", date);
            replaceFragment(PlanWorkoutFragment.class, bundle, true, getString(R.string.tag_select_workout));
        }
        // Every selection, including the handled workout tap, is also passed on to this fragment's
        // own selection delegate.
        super.notifySelectionDelegate(action, type, value);
    }

    @Override
    protected void updateMainUi()
    {
        super.updateMainUi();
        if (adapter != null) {
            // Each time this runs with a loaded plan, the list gets a fresh WorkoutsAdapter built
            // from the plan's workouts, and PlanAdapter serves as its child-click listener.
            if (adapter.canShowData()) {
                Plan plan = ((PlanAdapter) adapter).getPlan();
                ExpandableListAdapter expandableAdapter = new WorkoutsAdapter(plan.getWorkouts());
                listView.setAdapter(expandableAdapter);
                listView.setOnChildClickListener((PlanWorkoutsFragment.PlanAdapter) adapter);
                // Share text is the plan name and link on two lines, and the action bar title
                // becomes the plan name.
                mShareText = plan.getName() + "\n" + plan.getLink();
                setShowShare(true);
                getActivity().getActionBar().setTitle(plan.getName());
            }
            else {
            }
        }
    }

    // Data Source

    private class PlanAdapter extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate, ExpandableListView.OnChildClickListener {

        /**
         * Key under which the plan request's loading, loaded and failed flags are tracked.
         */
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;

        private Plan plan;
        private Object planIdOrSlug;

        /**
         * The fragment is passed as both the data delegate and the selection delegate, so load
         * progress and workout taps come back to it.
         */
        public PlanAdapter(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Object planIdOrSlug) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.planIdOrSlug = planIdOrSlug;

            // The plan request is posted to the constructing thread's looper after 10 ms, so it
            // begins after the constructor returns rather than inside it.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // groupPosition is turned into the group's week key with getGroup, because
            // getGroupList looks groups up by that key, not by position; childPosition then
            // indexes that week's list, which keeps the order the plan listed its workouts.
            WorkoutsAdapter groupAdapter = (WorkoutsAdapter)listView.getExpandableListAdapter();
            int groupId = groupAdapter.getGroup(groupPosition);
            List<PlanWorkout> groupList = groupAdapter.getGroupList(groupId);
            PlanWorkout planWorkout = groupList.get(childPosition);
            Plan plan = ((PlanAdapter) adapter).getPlan();
            // Sent through this adapter's selection delegate, the fragment; returning true marks
            // the click as handled.
            super.notifySelectionDelegate("show", "workout", plan.getPlanId() + ":" + planWorkout.getPlanWorkoutId());
            return true;
        }

        public Plan getPlan() {
            return plan;
        }

        private void requestData() {
            requestPlan();
        }


        private void requestPlan() {
            // Ignored while a plan request is already in flight; a failure only sets the failed
            // flag and leaves any earlier plan in place, and the always callback clears loading on
            // both paths.
            if (!isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                setLoading(DATA_SOURCE_REQUEST_PLAN);
                clearLoaded(DATA_SOURCE_REQUEST_PLAN);
                clearFailed(DATA_SOURCE_REQUEST_PLAN);
                notifyDelegateRequestStarted("plan");
                Plan.show(planIdOrSlug, null, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                clearLoading(DATA_SOURCE_REQUEST_PLAN);
                                setLoaded(DATA_SOURCE_REQUEST_PLAN);

                                Api.ApiResponse response = (Api.ApiResponse) result;
                                Plan plan = (Plan)response.getResult();
                                processPlanResponse(plan);
                                notifyDelegateDataUpdated("plan");
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object rejection) {
                                setFailed(DATA_SOURCE_REQUEST_PLAN);
                            }
                        })
                        .always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object result, Object rejection) {
                                clearLoading(DATA_SOURCE_REQUEST_PLAN);
                                notifyDelegateRequestResolved("plan");
                            }
                        });
            }
        }

        private void processPlanResponse(Plan item) {
            plan = item;
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Only signals a data change when the plan is present and the adapter still has a
            // context.
            if (canShowData() && getContext() != null) {
                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // Unlike the single-workout screen, this ignores loading flags: any stored plan
            // counts, even while a reload is in flight.
            return plan != null;
        }

        @Override
        public int getCount() {
            // The list is given WorkoutsAdapter, not this adapter, so these list methods supply no
            // rows: the count is 0 and getView returns null.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return plan;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public void selected(String action, String type, String value ) {
            super.notifySelectionDelegate(action, type, value);
        }
    }

    private class WorkoutsAdapter extends PowerExpandableCollectionViewAdapter<TreeMap<Integer, List<PlanWorkout>>, List<PlanWorkout>, Integer, PlanWorkout, HeaderView, PlanWorkoutCellView> {

        public WorkoutsAdapter(List<PlanWorkout> planWorkouts) {
            super(HeaderView.class, PlanWorkoutCellView.class);
            // Groups are kept sorted by ascending key, the same order Integer's natural ordering
            // gives.
            mMap = new TreeMap<>(new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            for (PlanWorkout planWorkout : planWorkouts) {
                // The Long group id is narrowed with intValue to key the map and label the week;
                // workouts with equal ids share a group in the order they arrive. For example, ids
                // 2, 1, 2 for workouts A, B, C give Week 1 with B as Day 1, then Week 2 with A as
                // Day 1 and C as Day 2.
                Long groupId = planWorkout.getGroupId();

                List<PlanWorkout> planWorkoutsGroup = mMap.get(groupId.intValue());
                if (planWorkoutsGroup == null) {
                    planWorkoutsGroup = new ArrayList<>();
                }
                planWorkoutsGroup.add(planWorkout);
                mMap.put(groupId.intValue(), planWorkoutsGroup);
            }
        }

        /**
         * Looks up by week key, as returned by getGroup, not by list position; an unknown key
         * gives null.
         */
        public List<PlanWorkout> getGroupList(int groupIndex) {
            return mMap.get(groupIndex);
        }

        @Override
        public void setGroupViewData(int groupPosition, HeaderView groupView, Integer week, boolean isExpanded) {
            groupView.setGroupMode(isExpanded, "Week " + week);
            groupView.getGroupName().setTypeface(null, Typeface.BOLD);
            groupView.setBackgroundResource(android.R.color.white);
        }

        @Override
        public void setChildViewData(int groupPosition, int childPosition, PlanWorkoutCellView childView, PlanWorkout object, boolean isLastChild) {
            // Day numbers come from the child's position in its week, starting at 1, not from any
            // field of the workout.
            childView.setText("Day " + (childPosition + 1) + ": ", object.getName());
            childView.setBackgroundResource(android.R.color.white);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
