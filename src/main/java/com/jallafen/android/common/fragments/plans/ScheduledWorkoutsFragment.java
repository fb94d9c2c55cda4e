/*
 * Shows the plan workouts scheduled for one day and opens the one the user taps. When no date
 * argument arrives, the day defaults to DateUtils.getLenientDay(). onViewCreated then builds a
 * private adapter that starts loading just after it is created. The adapter loads user plans
 * first, then the plans they refer to. Once the plans arrive it rebuilds the day's workout list
 * from the cached user plans and plans, then redraws. A tapped cell reports back through
 * selected(), where a "planId:planWorkoutId" value opens PlanWorkoutFragment for the same day.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.workouts.ScheduledWorkoutsWorkoutCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class ScheduledWorkoutsFragment extends ContentFragment {
    private static final String TAG = "ScheduledWorkoutsFragment";

    @PIView
    private ListView listView;

    @PIArg
    private DateTime date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // This check runs after super.onCreate, so a date loaded from the arguments is kept and
        // the lenient day is only a fallback.
        if (date == null) {
            date = DateUtils.getLenientDay();
        }

        mTitle = getString(R.string.scheduled_workouts);

        mLayout = R.layout.fragment_scheduled_workouts;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_scheduled_workouts_found);

        // Runs while adapter is still unset (it is assigned two lines below), which is why
        // updateMainUi checks adapter for null.
        updateMainUi();

        // The fragment is passed as both the data-source delegate and the selection delegate, so
        // request notifications and cell taps both come back to this fragment.
        adapter = new ScheduledWorkoutsDataSource(listView.getContext(), this, this, date);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();

        getMainActivity().hideBottomBar();

        // Generate a screen open event
        DataLayer dataLayer = com.google.android.gms.tagmanager.TagManager.getInstance(getContext()).getDataLayer();
        // Pushes a Tag Manager "screenView" event on every resume, so coming back from a workout
        // screen counts as another view.
        dataLayer.pushEvent("screenView",
                dataLayer.mapOf("screenName", "ScheduledWorkoutsFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu item clicks are wired only while the drawer is closed.
        if (! getMainActivity().isDrawerOpen()) {
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if ((adapter != null) &&
                !(((ScheduledWorkoutsDataSource) adapter).canShowData())) {}
    }

    @Override
    public void selected(String action, String type, String value) {
        // Only the "view"/"workout" pair is handled here; every other selection goes to the base
        // class.
        if (action.equals("view") && type.equals("workout")) {
            // value has the form "planId:planWorkoutId"
            String[] tokens = value.split(":");
            // value must hold two numeric parts split by a colon: "12:345" gives planId 12 and
            // planWorkoutId 345; a non-numeric part makes Long.parseLong throw
            // NumberFormatException.
            Long planId = Long.parseLong(tokens[0]);
            Long planWorkoutId = Long.parseLong(tokens[1]);

            Bundle args = new Bundle();
            args.putLong("planId", planId);
            args.putLong("planWorkoutId", planWorkoutId);
            // The day travels with the selection (DateTime is Serializable), so the workout screen
            // opens for the same date this list shows.
            args.putSerializable("date", date);

            replaceFragment(PlanWorkoutFragment.class, args, true, getString(R.string.tag_select_workout));
        } else {
            super.selected(action, type, value);
        }
    }

    /**
     * Adapter that loads user plans and then plans, one after the other. Each request keeps its
     * own loading, loaded and failed flags, keyed by the request constants below. The day's
     * scheduled workouts are served as list rows.
     */
    private class ScheduledWorkoutsDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Null until the first user-plans response; canShowData needs both this and workoutPlans.
         */
        private List<UserPlan> userPlans;
        /**
         * Plans keyed by plan id; null until processPlansResponse runs, even when that call gets
         * an empty list.
         */
        private Map<Long, Plan> workoutPlans;
        /**
         * Assigned in processPlansResponse right after workoutPlans, so by the time canShowData is
         * true on this thread it has been set.
         */
        private List<PlanWorkout> scheduledWorkouts;
        private DateTime date;

        /**
         * Keys passed to isLoading/setLoading and the other flag helpers so the two requests are
         * tracked apart.
         */
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 1;
        private static final int DATA_SOURCE_REQUEST_PLANS = 2;

        public ScheduledWorkoutsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, DateTime date) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.date = date;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The Handler is bound to the constructing thread, and the 10 ms post makes the first
            // request run after the constructor returns and setAdapter has run.
            new Handler().postDelayed(runnable, 10);
        }

        private void requestData() {
            requestUserPlans();
        }

        private void requestUserPlans() {
            // A call made while this request is in flight does nothing, so duplicate requests are
            // skipped; the loaded and failed flags are reset before a new attempt.
            if (! isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

                notifyDelegateRequestStarted("userPlans");

                UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                // Marked loaded before processing, because
                                // processUserPlansResponse immediately starts the dependent plans
                                // request.
                                setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                                Api.ApiResponse response = (Api.ApiResponse) result;
                                processUserPlansResponse(((List<UserPlan>) response.getResult()));
                                notifyDelegateDataUpdated("userPlans");
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object rejection) {
                                setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                            }
                        })
                        .always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                // Runs whether the promise resolves or rejects, so the loading
                                // flag is always cleared and the delegate always learns the
                                // request ended.
                                clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                                notifyDelegateRequestResolved("userPlans");
                            }
                        });
            }
        }

        private void requestPlans() {
            if (! isLoading(DATA_SOURCE_REQUEST_PLANS)) {
                // Collections2.transform gives a lazy view, so getWorkoutPlanId is called each
                // time the collection is iterated, including by size() and the join below.
                Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                    @Override
                    public Long apply(UserPlan userPlan) {
                        return userPlan.getWorkoutPlanId();
                    }
                });

                // if there are no user plans, return an empty list instead of making an API call
                if ((planIds == null) || (planIds.size() < 1)) {
                    // No request is made and no flags are touched, so workoutPlans becomes an
                    // empty map, canShowData turns true and the list shows as empty.
                    processPlansResponse(new ArrayList<Plan>());
                } else {
                    Map<String, Object> params = new HashMap<>();
                    // Ids are joined with commas: user plans pointing to plans 3 and 7 give "3,7";
                    // Guava's Joiner throws NullPointerException if any id is null.
                    params.put("with_ids", Joiner.on(",").join(planIds));

                    setLoading(DATA_SOURCE_REQUEST_PLANS);
                    clearLoaded(DATA_SOURCE_REQUEST_PLANS);
                    clearFailed(DATA_SOURCE_REQUEST_PLANS);

                    notifyDelegateRequestStarted("plans");

                    Plan.index(params, Api.HTTPCachePolicy.PriorityCache)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    setLoaded(DATA_SOURCE_REQUEST_PLANS);
                                    Api.ApiResponse response = (Api.ApiResponse) result;
                                    List<Plan> plans = (List<Plan>) response.getResult();
                                    processPlansResponse(plans);
                                    notifyDelegateDataUpdated("plans");
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object rejection) {
                                    setFailed(DATA_SOURCE_REQUEST_PLANS);
                                }
                            })
                            .always(new AlwaysCallback() {
                                @Override
                                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                    clearLoading(DATA_SOURCE_REQUEST_PLANS);
                                    notifyDelegateRequestResolved("plans");
                                }
                            });
                }
            }
        }

        private void processUserPlansResponse(List<UserPlan> items) {
            this.userPlans = items;

            requestPlans();
        }

        private void processPlansResponse(List<Plan> items) {
            workoutPlans = new HashMap<>();
            for (Plan item : items) {
                // If two plans share an id, the later one in the response replaces the earlier.
                workoutPlans.put(item.getPlanId(), item);
            }

            // workoutPlans is filled before this call and before generateViewModel, so anything
            // reading canShowData during the refresh sees a complete map.
            refreshScheduledWorkouts();

            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Rows are read straight from scheduledWorkouts in getView, so redrawing only needs
            // notifyDataSetChanged.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            return (userPlans != null) && (workoutPlans != null);
        }

        @Override
        public int getCount() {
            // Returns 0 until both loads finish, so getView is never asked for a row while
            // scheduledWorkouts or workoutPlans could be unset.
            return !canShowData()? 0 : scheduledWorkouts.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from scheduledWorkouts by position in getView, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids don't follow a workout when the list is
            // rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Create the ItemView
            if (convertView == null) {
                // Recycled views are reused as they are; a new cell gets this adapter as its
                // selection delegate, so taps land in selected below.
                convertView = new ScheduledWorkoutsWorkoutCellView(getContext(), this);
            }

            // Set the cell data
            PlanWorkout planWorkout = scheduledWorkouts.get(position);
            // If no loaded plan has this plan id, the cell receives null for workoutPlan.
            Plan workoutPlan = workoutPlans.get(planWorkout.getPlanId());

            Map data = new HashMap<>();
            data.put("workoutPlan", workoutPlan);
            data.put("planWorkout", planWorkout);

            ((ItemView) convertView).setData(data);

            return convertView;
        }

        @Override
        public void selected(String action, String type, String value) {
            // Forwards the tap to the selection delegate given to the constructor, which is the
            // fragment.
            super.notifySelectionDelegate(action, type, value);
        }

        /////////////////////////////////////////////////////////////////////////
        // ## Helper functions

        /**
         * Get the list of workouts that are scheduled for the given day from the cached user plans.
         */
        private void refreshScheduledWorkouts() {
            // These locals shadow the fields: the day's list is built from the cached user plans
            // and plans, using the adapter's own date, not from the fields just filled.
            List<UserPlan> userPlans = UserPlan.cachedUserPlans();
            Map<Long, Plan> workoutPlans = Plan.cachedPlans(userPlans);

            scheduledWorkouts = PlanWorkoutManager.getScheduledWorkoutsForDay(userPlans, workoutPlans, date);
        }
    }
}
