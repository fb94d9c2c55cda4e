/*
 * Lets the user start a workout plan and, if they choose, go straight to today's workout for it. A
 * private list adapter loads the plan, the user's existing plans and the plans those refer to,
 * then turns them into a fixed list of input rows. The submit row reaches this fragment's
 * selected, and startPlan checks the inputs and posts a new user plan. When the user picks "do it
 * now", a second adapter reloads everything without the HTTP cache. When that reload settles,
 * didResolveRequest opens the log-workout screen for the workout scheduled today, or shows an
 * alert and returns home.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.PlanStartDateView;
import com.jallafen.android.common.views.PlanStartDaysView;
import com.jallafen.android.common.views.PlanStartPlanView;
import com.jallafen.android.common.views.PlanStartReminderView;
import com.jallafen.android.common.views.PlanStartRepsHeaderView;
import com.jallafen.android.common.views.PlanStartRepsItemView;
import com.jallafen.android.common.views.PlanStartSubmitView;
import com.jallafen.android.common.views.PlanStartWarningView;
import com.jallafen.android.common.views.PlanStartWorkoutView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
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

/**
 * Acts as both the data-source delegate and the selection delegate for its adapters. The callbacks
 * tell the two adapters apart by reference, comparing against adapter and refreshAdapter.
 */
public class PlanStartFragment extends ContentFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "PlanStartFragment";

    @SuppressWarnings("WeakerAccess")
    @PIArg Object planIdOrSlug;
    @SuppressWarnings("WeakerAccess")
    @PIView private ListView listView;

    /**
     * Stays null until a plan has been created and the user chose to log a workout now. It is
     * never attached to listView; it exists only so didResolveRequest can tell when the uncached
     * reload has finished.
     */
    private PlanStartAdapter refreshAdapter;

    @Override
    public void onCreate(Bundle savedInstance) {
        // Set before super.onCreate so the flag is already in place when the base class's onCreate
        // runs.
        setLoadArgs(true);
        super.onCreate(savedInstance);
        mLayout = R.layout.fragment_start_plan;
        mTitle = getString(R.string.set_workout_days);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        emptyTextView.setText(R.string.no_workout_plans_found);
        updateMainUi();
        // The first load allows cached responses (useCache true). The adapter starts its requests
        // on its own shortly after it is constructed.
        adapter = new PlanStartAdapter(listView.getContext(), this, this, planIdOrSlug, true);
        listView.setAdapter(adapter);
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // When the fragment's action bar is not open, this does the same as onResume, so the
        // bottom bar stays hidden and the back caret shows.
        if (!isOpen) {
            getMainActivity().hideBottomBar();
            showBackCaret();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().hideBottomBar();
        showBackCaret();

        // Tag Manager screen view
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Runs on every resume, so each return to this screen is pushed as another screenView
        // event.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "PlanStartFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void selected(String action, String type, String value) {
        // Only the submit button press is handled here. Every other selection is passed on to this
        // fragment's own selection delegate.
        if (action.equals("pressed") &&
                type.equals("button") &&
                value.equals("submit")) {
            startPlan();
        } else {
            super.notifySelectionDelegate(action, type, value);
        }
    }

    // ScreenDataSourceDelegate

    @Override
    public void didStartRequest(ScreenDataSourceAdapter adapter, String key) {
        // Only the displayed adapter drives the main UI. contentPanelView can still be null before
        // the view exists.
        if (adapter == this.adapter && contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter adapter, String key) {
        // An asynchronous response can arrive after the fragment has left its activity. In that
        // case nothing is shown.
        if (getActivity() == null) {
            return;
        }
        if (adapter == this.adapter && contentPanelView != null) {
            updateMainUi();
        }
        // Reacts only to the refresh adapter, and only once its isLoadingData flag has cleared.
        // That flag clears after the plans request settles, after the user-plans request fails, or
        // when there are no plan ids to fetch.
        if (adapter == refreshAdapter && !refreshAdapter.isLoading()) {
            // Check for failure state
            if (adapter.hasFailedRequests()) {
                Toast.makeText(getActivity(), getString(R.string.workout_plan_start_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Show log workout screen
            List<UserPlan> userPlans = UserPlan.cachedUserPlans();
            Map<Long, Plan> workoutPlans = Plan.cachedPlans(userPlans);
            // Works from the cached user plans and plans, which the uncached refresh has just
            // fetched again, to find the workouts scheduled for the current day.
            List<PlanWorkout> planWorkouts = PlanWorkoutManager.getScheduledWorkoutsForDay(
                    userPlans, workoutPlans, DateUtils.getLenientDay());
            // Match user plan's planId to a plan workout's planId
            PlanWorkout scheduledPlanWorkout = null;
            // Compares plan ids as ints. If several scheduled workouts belong to the new plan, the
            // last one in the list wins.
            for (PlanWorkout planWorkout : planWorkouts) {
                Long planId = planWorkout.getPlanId();
                if (planId.intValue() ==
                        refreshAdapter.getPlan().getPlanId().intValue()) {
                    scheduledPlanWorkout = planWorkout;
                }
            }
            // Alert for cases where a workout isn't scheduled.
            if (scheduledPlanWorkout == null) {
                // Shown when none of today's scheduled workouts belong to the newly started plan.
                // The only button leads back home.
                getMainActivity().getDialogModule().makeQuestion(
                        getString(R.string.workout_none_scheduled),
                        getString(R.string.alert_ok), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Return to home screen after starting plan
                                showHomeScreen();
                            }
                        });
            } else {
                Bundle bundle = new Bundle();
                // The log screen receives the current time as its date, plus the plan id and the
                // id of the matched plan workout.
                bundle.putSerializable("date", new DateTime());
                bundle.putLong("planId", scheduledPlanWorkout.getPlanId());
                bundle.putLong("planWorkoutId", scheduledPlanWorkout.getPlanWorkoutId());
                // Clears the back stack, so pressing back from the log screen does not return to
                // this plan-start form.
                clearStackAndReplaceFragment(LogWorkoutFragment.class, bundle, false,
                        getString(R.string.tag_log_workout));
            }
        }
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter adapter, String type) {
        if (adapter == this.adapter && contentPanelView != null) {
            updateMainUi();
        }
    }

    private void startPlan() {
        int maxReps;
        // Safe only because onViewCreated always assigns a PlanStartAdapter to this.adapter. The
        // getters below read views that exist only after the adapter has built its view model.
        PlanStartAdapter adapter = (PlanStartAdapter) this.adapter;
        List<String> days = adapter.getDays();
        Long workoutId = adapter.getSelectedWorkoutId();
        String date = adapter.getSelectedDate();
        Boolean reminders = adapter.getReminderSelection();
        List<Long> keepPlanIds = adapter.getKeepUserPlanIds();
        // Validation stops at the first problem and shows one toast: first an empty day selection,
        // then any rep max below 1.
        if (days.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.workout_days_empty_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Integer> maxRepsByKey = adapter.getMaxReps();
        // Every rep-max row must be filled in. For example, {"12_5": 0} is rejected, because
        // extractMaxReps starts each value at 0.
        for (String key : maxRepsByKey.keySet()) {
            maxReps = maxRepsByKey.get(key).intValue();
            if (maxReps < 1) {
                Toast.makeText(getActivity(), getString(R.string.workout_reps_empty_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reads the plan held by the adapter, not planIdOrSlug, so the numeric id is sent even
        // when the fragment was opened by slug.
        Long planId = adapter.getPlan().getPlanId();
        // Input -> JSONObject
        JSONObject userPlanJSON = new JSONObject();
        // The optional keys below (started_at, rep_maxes, keep_plan_ids) are left out when they
        // have no value, instead of being sent as null.
        userPlanJSON.put("workout_plan_id", planId);
        userPlanJSON.put("initial_plan_workout_id", workoutId);
        if (days != null) {
            userPlanJSON.put("workout_days", DateUtils.getDaysArray(days));
        }
        if (date != null) {
            userPlanJSON.put("started_at", date);
        }
        if (maxRepsByKey != null && maxRepsByKey.size() > 0) {
            // Copied into a HashMap<String, Object> to fit the map type the JSONObject constructor
            // takes. Keys stay in the "exerciseId_count" form.
            userPlanJSON.put("rep_maxes", new JSONObject(new HashMap<String, Object>(maxRepsByKey)));
        }
        if (keepPlanIds != null && keepPlanIds.size() > 0) {
            userPlanJSON.put("keep_plan_ids", keepPlanIds);
        }
        // Final request body: {"user_plan": {...}, "workout_reminders": reminders}. The reminder
        // flag sits outside the user_plan object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_plan", userPlanJSON);
        jsonObject.put("workout_reminders", reminders);
        // Shows the loading state and disables the list so no input can change and submit cannot
        // be pressed again while the create request is pending. The always callback undoes both.
        setShowLoad(true);
        listView.setEnabled(false);
        // Each callback first checks getMainActivity(), because the request can finish after the
        // fragment is detached.
        UserPlan.create(jsonObject).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                if (getMainActivity() != null) {
                    getMainActivity().getDialogModule().makeQuestion(
                            getString(R.string.workout_plan_start_success),
                            getString(R.string.alert_do_it_now),
                            getString(R.string.alert_later),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the positive button ("do it now") goes on to the
                                    // workout. Any other choice goes to the home screen.
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        // The new adapter loads with useCache false, so fresh
                                        // server data, including the plan just created, is
                                        // fetched. Its completion is then handled in
                                        // didResolveRequest.
                                        refreshAdapter = new PlanStartAdapter(
                                                listView.getContext(),
                                                PlanStartFragment.this, PlanStartFragment.this,
                                                planIdOrSlug, false);
                                    } else {
                                        showHomeScreen();
                                    }
                                }
                            });
                    // Broadcast whenever the activity is still present, whatever the user picks in
                    // the dialog.
                    Messenger.getInstance().trigger("models::user::plans::refreshed");
                }
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                if (getMainActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.workout_plan_start_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                // Runs after success or failure, so the list is re-enabled either way as long as
                // the fragment is still attached.
                if (getMainActivity() != null) {
                    setShowLoad(false);
                    listView.setEnabled(true);
                }
            }
        });
    }

    // PlanStartAdapter

    /**
     * Inner adapter class
     */
    private class PlanStartAdapter extends ScreenDataSourceAdapter
            implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Each string key names a source in the delegate notifications. Its paired int identifies
         * the same request to setLoading, clearLoaded, clearFailed, setLoaded and setFailed.
         */
        private static final String DATA_SOURCE_PLAN = "plan";
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;
        private static final String DATA_SOURCE_USER_PLANS = "userPlans";
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;
        private static final String DATA_SOURCE_PLANS = "plans";
        private static final int DATA_SOURCE_REQUEST_PLANS = 4;

        private Object planIdOrSlug;
        private boolean useCache;
        private Plan plan;
        private List<UserPlan> userPlans;
        private Map<Long, Plan> workoutPlans;
        protected List<View> views;
        protected PlanStartDaysView daysView;
        protected PlanStartRepsHeaderView repsView;
        protected PlanStartWorkoutView workoutView;
        protected PlanStartDateView dateView;
        protected PlanStartReminderView reminderView;
        protected PlanStartSubmitView submitView;
        protected PlanStartWarningView warningView;
        /**
         * Ids of the user's existing plans that the user toggled to keep. It is sent as
         * keep_plan_ids when not empty.
         */
        private List<Long> keepUserPlanIds = new ArrayList<>();
        /**
         * Rep-max entries from extractMaxReps, each a map with id, name, count and value. The same
         * map objects are handed to the rep item views.
         */
        private List<Map> mMaxReps;
        /**
         * True from requestData until the whole chain settles. The fragment reads it through
         * isLoading() to know the reload is complete.
         */
        private boolean isLoadingData;

        public PlanStartAdapter(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate owner,
                ScreenDataSourceAdapter.SelectionDelegate delegate, Object planIdOrSlug, boolean useCache) {
            // The constructor only stores its inputs. Loading is posted to a Handler instead of
            // being started here.
            super(context, owner, delegate);
            this.planIdOrSlug = planIdOrSlug;
            this.useCache = useCache;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            Handler handler = new Handler();
            // Delays requestData by 10 ms, so the request callbacks run only after the constructor
            // has returned and the field holding this adapter has been assigned. Without this, the
            // fragment's identity checks against adapter and refreshAdapter would not match.
            handler.postDelayed(runnable, 10);
        }

        public Plan getPlan() {
            return plan;
        }

        private void requestData() {
            // Guards against starting the chain twice. The plan request and the user-plans request
            // run in parallel, and the plans request is chained after user plans.
            if (!isLoadingData) {
                isLoadingData = true;
                requestPlan();
                requestUserPlans();
            }
        }

        private void requestPlan() {
            if (isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                return;
            }
            // The same sequence is used for every source: mark it loading, clear old loaded and
            // failed marks, notify start. Then on success set loaded, process the data and notify
            // the update; on failure set failed; in all cases clear loading and notify resolution.
            setLoading(DATA_SOURCE_REQUEST_PLAN);
            clearLoaded(DATA_SOURCE_REQUEST_PLAN);
            clearFailed(DATA_SOURCE_REQUEST_PLAN);
            notifyDelegateRequestStarted(DATA_SOURCE_PLAN);
            // PriorityCache when useCache is true, otherwise Ignore. The same choice applies to
            // all three requests.
            Plan.show(planIdOrSlug, null, useCache ? Api.HTTPCachePolicy.PriorityCache : Api.HTTPCachePolicy.Ignore)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setLoaded(DATA_SOURCE_REQUEST_PLAN);
                            Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                            Plan item = (Plan) apiResponse.getResult();
                            processPlanResponse(item);
                            notifyDelegateDataUpdated(DATA_SOURCE_PLAN);
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(DATA_SOURCE_REQUEST_PLAN);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved,
                                Object rejected) {
                            // Does not clear isLoadingData. Only the user-plans and plans path
                            // does that, so a plan-only failure still counts as loading.
                            clearLoading(DATA_SOURCE_REQUEST_PLAN);
                            notifyDelegateRequestResolved(DATA_SOURCE_PLAN);
                        }
                    });
        }

        private void requestUserPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                return;
            }
            setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);
            notifyDelegateRequestStarted(DATA_SOURCE_USER_PLANS);
            // Fetches all of the user's current plans. The response triggers requestPlans to load
            // the plans they point to.
            UserPlan.index(null, useCache ? Api.HTTPCachePolicy.PriorityCache : Api.HTTPCachePolicy.Ignore)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                            Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                            List<UserPlan> items = (List<UserPlan>) apiResponse.getResult();
                            processUserPlansResponse(items);
                            notifyDelegateDataUpdated(DATA_SOURCE_USER_PLANS);
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                            // A user-plans failure ends the chain here, because requestPlans never
                            // runs. The flag is cleared so the fragment can see the failure.
                            isLoadingData = false;
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved,
                                Object rejected) {
                            clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                            notifyDelegateRequestResolved(DATA_SOURCE_USER_PLANS);
                        }
                    });
        }

        private void requestPlans() {
            if (isLoading(DATA_SOURCE_REQUEST_PLANS)) {
                return;
            }
            Function<UserPlan, Long> workoutPlanFinder =
                    new Function<UserPlan, Long>() {
                        @Override
                        public Long apply(UserPlan input) {
                            return input.getWorkoutPlanId();
                        }
                    };
            // Maps each user plan to its workout plan id. For example, user plans pointing to
            // plans 3 and 7 give [3, 7].
            Collection<Long> planIds = Collections2.transform(userPlans, workoutPlanFinder);
            // With no existing user plans there is nothing to fetch. An empty map is still stored
            // so canShowData can become true and the view model can build.
            if (planIds == null || planIds.size() < 1) {
                processPlansResponse(new ArrayList<Plan>());
                isLoadingData = false;
                return;
            }
            // Setup ids
            Map<String, Object> args = new HashMap<>();
            // The ids are sent as one comma-separated value, for example "3,7".
            args.put("with_ids", Joiner.on(",").join(planIds));
            // Send request
            setLoading(DATA_SOURCE_REQUEST_PLANS);
            clearLoaded(DATA_SOURCE_REQUEST_PLANS);
            clearFailed(DATA_SOURCE_REQUEST_PLANS);
            notifyDelegateRequestStarted(DATA_SOURCE_PLANS);
            Plan.index(args, useCache ? Api.HTTPCachePolicy.PriorityCache : Api.HTTPCachePolicy.Ignore)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setLoaded(DATA_SOURCE_REQUEST_PLANS);
                            Api.ApiResponse apiResponse = (Api.ApiResponse) result;
                            List<Plan> items = (List<Plan>) apiResponse.getResult();
                            processPlansResponse(items);
                            notifyDelegateDataUpdated(DATA_SOURCE_PLANS);
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(DATA_SOURCE_REQUEST_PLANS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved,
                                Object rejected) {
                            // Cleared here on both success and failure. This is the point where
                            // the fragment's refresh branch sees the load as finished.
                            isLoadingData = false;
                            clearLoading(DATA_SOURCE_REQUEST_PLANS);
                            notifyDelegateRequestResolved(DATA_SOURCE_PLANS);
                        }
                    });
        }

        /**
         * Each of these three handlers stores its data and then asks for a rebuild. The rebuild
         * does nothing until all three sets are present.
         */
        private void processPlanResponse(Plan item) {
            this.plan = item;
            generateViewModel();
        }

        /**
         * requestPlans is called only here, so the plans request always runs after user plans have
         * been stored.
         */
        private void processUserPlansResponse(List<UserPlan> items) {
            this.userPlans = items;
            requestPlans();
        }

        /**
         * Keys plans by id so generateViewModelDebounced can look up each user plan's workout
         * plan.
         */
        private void processPlansResponse(List<Plan> items) {
            workoutPlans = new HashMap<>();
            for (Plan item : items) {
                workoutPlans.put(item.getPlanId(), item);
            }
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Needs the plan, the user plans and the plans map at once. Until then the list stays
            // empty, because getCount returns 0.
            if (!this.canShowData() || getContext() == null) {
                return;
            }
            // Every rebuild creates all views again and replaces daysView, workoutView and the
            // others. The getters always read from the current set.
            mMaxReps = extractMaxReps();
            // Convert data into list of views
            views = new ArrayList<>();
            daysView = new PlanStartDaysView(getContext(), plan);
            views.add(daysView);
            // The rep-max header and its rows are added only when the plan has at least one
            // rep-max exercise.
            if (mMaxReps.size() > 0) {
                PlanStartRepsHeaderView repsHeaderView = new PlanStartRepsHeaderView(getContext(), plan);
                views.add(repsHeaderView);
                // Add rep items to the list view
                for (Map rep : mMaxReps) {
                    PlanStartRepsItemView repItemView = new PlanStartRepsItemView(getContext(), rep);
                    views.add(repItemView);
                }
            }
            workoutView = new PlanStartWorkoutView(getContext(), plan);
            views.add(workoutView);
            dateView = new PlanStartDateView(getContext(), plan);
            views.add(dateView);
            reminderView = new PlanStartReminderView(getContext(), plan);
            views.add(reminderView);
            // The warning and one row per existing user plan appear only when the user already has
            // plans. Those rows send the "toggle" selections handled below.
            if (userPlans.size() > 0) {
                warningView = new PlanStartWarningView(getContext(), plan);
                views.add(warningView);
                for (UserPlan userPlan : userPlans) {
                    // get returns null when a user plan's workout plan is missing from the plans
                    // response, and that null is passed on to the row view.
                    Plan workoutPlan = workoutPlans.get(userPlan.getWorkoutPlanId());
                    PlanStartPlanView planView = new PlanStartPlanView(getContext(),
                            userPlan, workoutPlan, this);
                    views.add(planView);
                }
            }
            // This adapter is the submit view's selection delegate. The button press passes
            // through selected below on its way to the fragment.
            submitView = new PlanStartSubmitView(getContext(), plan, this);
            views.add(submitView);
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // All three are null until their responses arrive. workoutPlans is set even when no
            // plans had to be fetched.
            return plan != null && userPlans != null && workoutPlans != null;
        }

        @Override
        public int getCount() {
            // Returns 0 until the data is ready, because views is null before the first build.
            return canShowData() ? views.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Every position reports the plan itself, not a row-specific item.
            return plan;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the prebuilt view and ignores convertView, since each row keeps its own
            // input state.
            return position >= views.size() ? null : views.get(position);
        }

        // SelectionDelegate

        @Override
        public void selected(String action, String type, String value) {
            // A "toggle" on a "plan" flips that user plan's membership in keepUserPlanIds.
            // Everything else goes to notifySelectionDelegate, and this fragment is the delegate
            // given to the constructor.
            if (action.equals("toggle") &&
                    type.equals("plan")) {
                // Parses the decimal string, so value "42" becomes 42L. A second toggle of "42"
                // removes it again.
                Long planId = new Long(value);
                int index = keepUserPlanIds.indexOf(planId);
                if (index > -1) {
                    // Because planId is a Long, this calls remove(Object) and removes by value,
                    // not remove(int), which would remove by index.
                    keepUserPlanIds.remove(planId);
                } else {
                    keepUserPlanIds.add(planId);
                }
            } else {
                super.notifySelectionDelegate(action, type, value);
            }
        }

        @Override
        public Boolean isLoading() {
            return isLoadingData;
        }

        public List<String> getDays() {
            // Reads from the current days view, so it is valid only after the view model has been
            // built.
            return daysView.getDays();
        }

        public Map<String, Integer> getMaxReps() {
            // Convert List<Map> to Map<String, Integer>
            Map<String, Integer> maxReps = new HashMap<>();
            for (Map entryMap : mMaxReps) {
                // Rebuilds the same "exerciseId_count" key that extractMaxReps uses. For example,
                // id 12 with count "5" gives "12_5".
                String key = entryMap.get("id") + "_" + entryMap.get("count");
                // Returns whatever each rep map holds under "value". That value starts at 0.
                Integer value = (Integer) entryMap.get("value");
                maxReps.put(key, value);
            }
            return maxReps;
        }

        public Long getSelectedWorkoutId() {
            return workoutView.getSelectedWorkoutId();
        }

        public String getSelectedDate() {
            return dateView.getSelectedDate();
        }

        public Boolean getReminderSelection() {
            return reminderView.getSelection();
        }

        public List<Long> getKeepUserPlanIds() {
            // Returns the list itself, not a copy.
            return keepUserPlanIds;
        }

        // Collects the unique rep max entries (exercise id and count) of all plan exercises
        private List extractMaxReps() {
            // get all plan exercises
            List<PlanWorkoutBlockExercise> planExercises = new ArrayList();
            // Collects every exercise from every block of every workout in the loaded plan.
            for (PlanWorkout workout : plan.getWorkouts()) {
                List<PlanWorkoutBlock> workoutBlocks = workout.getBlocks();
                for (PlanWorkoutBlock workoutBlock : workoutBlocks) {
                    List<PlanWorkoutBlockExercise> workoutBlockExercises =
                            workoutBlock.getExercises();
                    planExercises.addAll(workoutBlockExercises);
                }
            }
            // extract rep max counts using rep_max_count and rep_max_exercise_id
            Map item;
            // Keyed by "exerciseId_count", so exercises that share an id and count give a single
            // entry. Among duplicates, the name comes from the last one processed.
            Map repMaxItems = new HashMap();
            for (PlanWorkoutBlockExercise exercise : planExercises) {
                // Add unique items to the list
                Long repMaxExerciseId = exercise.getRepMaxExerciseId();
                String repMaxCount = exercise.getRepMaxCount();
                // Only exercises with an id of at least 1 and a non-null count need a rep max from
                // the user.
                if (repMaxExerciseId >= 1 && repMaxCount != null) {
                    String iid = repMaxExerciseId + "_" + repMaxCount;
                    item = new HashMap<String, Object>();
                    item.put("id", repMaxExerciseId);
                    item.put("name", exercise.getName());
                    item.put("count", repMaxCount);
                    // Starts at 0 so the row counts as unfilled. startPlan refuses to submit while
                    // any value is below 1.
                    item.put("value", 0);
                    repMaxItems.put(iid, item);
                }
            }
            // The order of the result follows the HashMap's iteration, not the order of the
            // exercises in the plan.
            return new ArrayList<>(repMaxItems.values());
        }
    }
}
