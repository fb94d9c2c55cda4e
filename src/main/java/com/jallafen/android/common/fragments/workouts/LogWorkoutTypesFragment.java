/*
 * Shows a list of ways to log a workout for one chosen day and opens the screen that matches the
 * row the user taps. A date picker keeps `selectedDate` up to date in both the fragment and its
 * private list adapter. The adapter loads the user's plans, then the plans they point to, and only
 * then reports data as showable. Each time the date or the loaded plans change, it recomputes the
 * day's scheduled workouts from the cached plans and rebuilds its four rows. Row taps come back
 * through `selected`, which turns the tapped choice into a fragment replacement whose arguments
 * carry the selected date.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.plans.ScheduledWorkoutsFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.log.LogWorkoutTypesTypeCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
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
 * Fragment that acts as both data delegate and selection delegate for its own adapter, so taps on
 * the rows end up in `selected` below.
 */
public class LogWorkoutTypesFragment extends ContentFragment {
    private static final String TAG = "LogWorkoutTypesFragment";

    @PIView
    private ListView listView;
    @PIView
    private DatePicker datePicker;

    /**
     * Read from the fragment arguments because of `setLoadArgs(true)`; the date picker setup and
     * every navigation branch dereference it, so the arguments must supply it.
     */
    @PIArg
    private DateTime selectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before `super.onCreate` so the flag is already in place when the base class's
        // `onCreate` runs.
        setLoadArgs(true);

        super.onCreate(savedInstanceState);

        this.mLayout = R.layout.fragment_log_workout_types;
        this.mTitle = this.getString(R.string.log_workout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Text the base class can show when the list has nothing to display.
        this.emptyTextView.setText(R.string.no_workout_plans_found);
        this.updateMainUi();

        // The fragment is passed both as data delegate and selection delegate.
        adapter = new LogWorkoutTypesDataSource(listView.getContext(), this, this);
        ((LogWorkoutTypesDataSource)adapter).setSelectedDate(selectedDate);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.showBackCaret();
        this.getMainActivity().hideBottomBar();

        // Records a screen view event in the Tag Manager data layer each time the fragment
        // resumes.
        TagManager tagManager = TagManager.getInstance(this.getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "LogWorkoutTypesFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu item clicks are wired only while the navigation drawer is closed.
        if(!this.getMainActivity().isDrawerOpen()) {
            PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
        }
    }

    /**
     * Seeds the picker from `selectedDate` and keeps both fragment and adapter in step with later
     * picks.
     */
    @PIMethod
    private void setupDatePicker(DatePicker datePicker) {
        int year = this.selectedDate.getYear();
        // Joda months run 1–12 while `DatePicker` months run 0–11. For example, March gives 3 here
        // and 2 for the picker.
        int month = this.selectedDate.getMonthOfYear() - 1;
        int day = this.selectedDate.getDayOfMonth();

        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Adds 1 back to the picker's 0-based month: picking April reports month 3, which
                // becomes month 4.
                LogWorkoutTypesFragment.this.selectedDate = DateUtils.getLenientDay().withYear(year).withMonthOfYear(month+1).withDayOfMonth(dayOfMonth);
                ((LogWorkoutTypesDataSource)adapter).setSelectedDate(LogWorkoutTypesFragment.this.selectedDate);
            }
        });
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && !adapter.canShowData()) {

        }
    }

    @Override
    public void selected(String action, String identifier, String choice) {
        // The choice arrives as a string, so it is compared with the enum constant's string form.
        // This branch navigates only when the day has scheduled workouts; otherwise the tap does
        // nothing here.
        if (action.equals("view") && identifier.equals("type") && choice.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout)) {
            List workouts = ((LogWorkoutTypesDataSource)this.adapter).getScheduldeWorkouts();
            if (workouts != null && workouts.size() > 0){
                Bundle args = new Bundle();
                args.putSerializable("date", this.selectedDate);

                this.replaceFragment(ScheduledWorkoutsFragment.class, args, true,
                        this.getString(R.string.tag_scheduled_workouts));
            }
        }

        if (action.equals("view") && identifier.equals("type") && choice.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout)) {
            // Builds a new form dated at the selected day's instant in milliseconds and passes it
            // with the date to the logging screen.
            UserWorkoutFormObject workoutForm = new UserWorkoutFormObject("Custom Workout");
            workoutForm.setWorkoutDateMillis(this.selectedDate.getMillis());

            Bundle args = new Bundle();
            workoutForm.setWorkoutDateMillis(this.selectedDate.getMillis());
            args.putSerializable("date", this.selectedDate);
            args.putSerializable("workoutForm", workoutForm);

            this.replaceFragment(LogWorkoutFragment.class, args, true, this.getString(R.string.tag_log_workout));
        }

        if (action.equals("view") && identifier.equals("type") && choice.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout)) {
            Bundle args = new Bundle();
            // Opens the user's plans in compact display mode for the current user, carrying the
            // date along.
            args.putBoolean("ShowBack", true);
            args.putLong("userId", User.currentUser().getUserId());
            args.putSerializable("date", this.selectedDate);
            args.putLong("displayMode", UserPlansFragment.USER_PLANS_DISPLAY_MODE_COMPACT);

            this.replaceFragment(UserPlansFragment.class, args, true, this.getString(R.string.tag_user_plans));
        }

        if (action.equals("view") && identifier.equals("type") && choice.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout)) {
            Bundle args = new Bundle();
            // This branch passes the date under the key "Day" rather than the "date" key used by
            // the other branches.
            args.putSerializable("Day", this.selectedDate);

            this.replaceFragment(SelectFavoriteWorkoutFragment.class, args, true, this.getString(R.string.tag_favorite_workouts));
        }

        if (action.equals("view") && identifier.equals("type") && choice.equals("" + LogWorkoutTypesTypeCellView.WorkoutTypeChoice.RecentWorkout)) {
            // TODO: Recent Workout
        }

        // Runs after the branches for every action, whether or not one of them matched.
        super.selected(action, identifier, choice);
    }

    /**
     * List adapter that loads user plans and then their plans, and builds one row view per way of
     * logging a workout.
     */
    private class LogWorkoutTypesDataSource extends ScreenDataSourceAdapter implements
            ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Keys for the base class's per-request loading, loaded and failed flags.
         */
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 1;
        private static final int DATA_SOURCE_REQUEST_PLANS = 2;

        /**
         * Row views built by `generateViewModelDebounced`; `getView` returns them by position.
         */
        private List<View> views;
        private List<UserPlan> userPlans;
        /**
         * Plans keyed by plan id; stays null until the plans step finishes, which keeps
         * `canShowData` false.
         */
        private Map<Long, Plan> workoutPlans;
        private DateTime selectedDate;
        /**
         * Scheduled workouts for `selectedDate`; empty when no date is set, and null until
         * `setSelectedDate` first runs.
         */
        private List scheduledWorkouts;

        public LogWorkoutTypesDataSource(Context context, ScreenDataSourceDelegate delegate,
                SelectionDelegate selectionDelegate) {
            super(context, delegate, selectionDelegate);

            Runnable doRequestData = new Runnable() {
                @Override
                public void run() {
                    LogWorkoutTypesDataSource.this.requestData();
                }
            };

            // Deferred by 10 ms on the constructing thread's looper. The request therefore starts
            // after the constructor returns and after the fragment's following `setSelectedDate`
            // and `setAdapter` calls.
            new Handler().postDelayed(doRequestData, 10);
        }

        public void setSelectedDate(DateTime date) {
            this.selectedDate = date;
            this.refreshScheduledWorkouts();
            this.generateViewModel();
        }

        /**
         * Returns null until `setSelectedDate` has run at least once.
         */
        public List getScheduldeWorkouts() {

            return this.scheduledWorkouts;
        }


        private void requestData() {
            this.requestUserPlans();
        }

        private void requestUserPlans() {
            // Skips the call while a user-plans request is in flight, so repeated calls never
            // overlap. Stale loaded and failed flags are cleared before the new request starts.
            if (!this.isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                this.setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                this.clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                this.clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

                notifyDelegateRequestStarted("userPlans");
                // Takes a cached response first when one is available. Success hands the list on
                // to load the plans it references.
                UserPlan.index(null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Api.ApiResponse>() {
                    @Override
                    public void onDone(Api.ApiResponse response) {
                        LogWorkoutTypesDataSource.this.setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);

                        List<UserPlan> userPlans = (List<UserPlan>) response.getResult();
                        LogWorkoutTypesDataSource.this.processUserPlansResponse(userPlans);
                        LogWorkoutTypesDataSource.this.notifyDelegateDataUpdated("userPlans");
                    }
                }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object o) {
                        // On failure only the failed flag is set, so the plans step never runs and
                        // `canShowData` stays false.
                        LogWorkoutTypesDataSource.this.setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
                    }
                }).always(new AlwaysCallback<Api.ApiResponse, Object>() {
                    @Override
                    public void onAlways(Promise.State state, Api.ApiResponse apiResponse, Object o) {
                        // Runs on success and on failure, so the loading flag and the resolved
                        // notice always follow a started request.
                        LogWorkoutTypesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                        LogWorkoutTypesDataSource.this.notifyDelegateRequestResolved("userPlans");
                    }
                });
            }
        }

        private void requestPlans() {
            if (!this.isLoading(DATA_SOURCE_REQUEST_PLANS)) {
                // Guava's transform gives a lazy view, so each plan id is read from `userPlans`
                // whenever the view is iterated.
                Collection<Long> planIds = Collections2.transform(this.userPlans, new Function<UserPlan, Long>() {
                    @Override
                    public Long apply(UserPlan input) {
                        return input.getWorkoutPlanId();
                    }
                });

                // With no user plans, no request is made; an empty list is processed directly so
                // `workoutPlans` becomes non-null and the rows can show.
                if (planIds == null || planIds.size() < 1) {
                    List<Plan> emptyList = new ArrayList<Plan>();
                    this.processPlansResponse(emptyList);
                } else {
                    Map<String, Object> params = new HashMap<>();
                    // Ids are sent comma-joined: plan ids 4, 9 and 12 become "4,9,12". Duplicate
                    // ids are kept as they appear.
                    params.put("with_ids", Joiner.on(",").join(planIds));

                    this.setLoading(DATA_SOURCE_REQUEST_PLANS);
                    this.clearLoaded(DATA_SOURCE_REQUEST_PLANS);
                    this.clearFailed(DATA_SOURCE_REQUEST_PLANS);

                    notifyDelegateRequestStarted("plans");
                    Plan.index(params, Api.HTTPCachePolicy.PriorityCache)
                            .done(new DoneCallback<Api.ApiResponse>() {
                        @Override
                        public void onDone(Api.ApiResponse response) {
                            LogWorkoutTypesDataSource.this.setLoaded(DATA_SOURCE_REQUEST_PLANS);

                            List<Plan> plan = (List<Plan>)response.getResult();
                            LogWorkoutTypesDataSource.this.processPlansResponse(plan);
                            LogWorkoutTypesDataSource.this.notifyDelegateDataUpdated("plans");
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            LogWorkoutTypesDataSource.this.setFailed(DATA_SOURCE_REQUEST_PLANS);
                        }
                    }).always(new AlwaysCallback<Api.ApiResponse, Object>() {
                        @Override
                        public void onAlways(Promise.State state, Api.ApiResponse apiResponse, Object o) {
                            LogWorkoutTypesDataSource.this.clearLoading(DATA_SOURCE_REQUEST_PLANS);
                            LogWorkoutTypesDataSource.this.notifyDelegateRequestResolved("plans");
                        }
                    });
                }
            }
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            // Stores the user plans, then chains the second request, so plans are loaded only
            // after user plans arrive.
            this.userPlans = userPlans;
            this.requestPlans();
        }

        /**
         * Replaces the map each time. If two plans share an id, the later one in the list wins.
         */
        private void processPlansResponse(List<Plan> plans) {
            this.workoutPlans = new HashMap<>();
            for (Plan p : plans) {
                this.workoutPlans.put(p.getPlanId(), p);
            }

            // Scheduled workouts are recomputed from the cached plans, not from the fields filled
            // here.
            this.refreshScheduledWorkouts();
            this.generateViewModel();
        }

        /**
         * Rebuilds all four rows from scratch: Scheduled, Custom, Current Plan and Favorite. Each
         * row stores its choice under "id", which comes back in `selected` when tapped. There is
         * no row for the recent-workout choice.
         */
        @Override
        protected void generateViewModelDebounced() {
            this.views = new ArrayList<>();

            Map<String,Object> mapData = new HashMap<>();
            String subtitle = "";
            // Needs `scheduledWorkouts` non-null. The subtitle and the arrow both depend on
            // whether the day has any, e.g. 0 gives "There are no scheduled workouts" and no
            // arrow.
            if(this.scheduledWorkouts.size() > 0) {
                subtitle = "Select a scheduled workout";
            } else {
                subtitle = "There are no scheduled workouts";
            }
            mapData.put("title", "Scheduled Workout");
            mapData.put("subtitle", subtitle);
            mapData.put("showArrow", this.scheduledWorkouts.size() > 0);
            mapData.put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.ScheduledWorkout);
            LogWorkoutTypesTypeCellView typeRow = new LogWorkoutTypesTypeCellView(this.getContext(), this);
            typeRow.setData(mapData);
            this.views.add(typeRow);

            mapData = new HashMap<>();
            mapData.put("title", "Custom Workout");
            mapData.put("subtitle", "Create your own workout");
            mapData.put("showArrow", true);
            mapData.put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CustomWorkout);
            typeRow = new LogWorkoutTypesTypeCellView(this.getContext(), this);
            typeRow.setData(mapData);
            this.views.add(typeRow);

            mapData = new HashMap<>();
            mapData.put("title", "A Workout from Current Plan(s)");
            mapData.put("subtitle", "Select a different workout from the current workout plan(s) you're on");
            mapData.put("showArrow", true);
            mapData.put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.CurrentPlanWorkout);
            typeRow = new LogWorkoutTypesTypeCellView(this.getContext(), this);
            typeRow.setData(mapData);
            this.views.add(typeRow);

            mapData = new HashMap<>();
            mapData.put("title", "Favorite Workout");
            mapData.put("subtitle", "Select a workout from your favorite workouts");
            mapData.put("showArrow", true);
            mapData.put("id", LogWorkoutTypesTypeCellView.WorkoutTypeChoice.FavoriteWorkout);
            typeRow = new LogWorkoutTypesTypeCellView(this.getContext(), this);
            typeRow.setData(mapData);
            this.views.add(typeRow);

            // Asks the list to redraw with the new rows.
            this.notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // True only after both loading steps have finished. An empty plans map still counts,
            // because the map is non-null.
            return this.userPlans != null && this.workoutPlans != null;
        }

        @Override
        public int getCount() {
            // Reports no rows until both loads have finished and rows exist, even if rows were
            // already built from the date alone.
            if (!canShowData() || this.views == null) { return 0; }

            return this.views.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry their data inside their views, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the prebuilt view and ignores `convertView`, so list views are never
            // recycled. An out-of-range position gives null.
            if (position >= this.views.size()) {
                return null;
            }

            return this.views.get(position);
        }

        @Override
        public void selected(String action, String identifier, String choice) {
            // Forwards row taps to the selection delegate, which here is the fragment.
            super.notifySelectionDelegate(action, identifier, choice);
        }

        /**
         * Recomputes the day's scheduled workouts from the cached user plans and their cached
         * plans. A null date gives an empty list instead.
         */
        private void refreshScheduledWorkouts() {
            if (this.selectedDate == null) {
                this.scheduledWorkouts = new ArrayList<>();
                return;
            }

            List<UserPlan> plans = UserPlan.cachedUserPlans();
            Map<Long, Plan> plansById = Plan.cachedPlans(plans);

            this.scheduledWorkouts = PlanWorkoutManager.getScheduledWorkoutsForDay(
                    plans, plansById, this.selectedDate);
        }
    }
}
