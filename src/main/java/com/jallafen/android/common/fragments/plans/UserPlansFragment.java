/*
 * Lists the workout plans a user follows under one sticky header with the user's nickname, and
 * offers text search. displayMode, full by default, decides whether search is offered and whether
 * a tapped plan opens PlanFragment or PlanWorkoutsFragment. The adapter chains three loads: the
 * user, then that user's user plans, then the plans by id. Each step is started from the previous
 * step's process method, and a cached user can start the chain before the network answer arrives.
 * Plans reach the list only through a 250 ms debounced filter, which also reruns on every query
 * change.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UserPlansFragment extends ContentFragment {
    private static final String TAG = "UserPlansFragment";

    /**
     * Values for the displayMode argument; full is used when none is given.
     */
    public static Long USER_PLANS_DISPLAY_MODE_FULL = 0L;
    public static Long USER_PLANS_DISPLAY_MODE_COMPACT = 1L;

    @PIArg
    private Long displayMode;

    @PIArg
    private Long userId;

    /**
     * Only passed on to the plan screens opened from this list.
     */
    @PIArg
    private DateTime date;

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        if (displayMode == null) {
            displayMode = USER_PLANS_DISPLAY_MODE_FULL;
        }

        if (displayMode == USER_PLANS_DISPLAY_MODE_FULL) {
            // Search is enabled only in full mode.
            setShowSearch(true);
        }

        mTitle = getString(R.string.workout_plans);

        mLayout = R.layout.fragment_user_plans;

        // The hint is the search string and the workout plans string, joined by a space.
        mSearchHint = getString(R.string.search) + " " + getString(R.string.workout_plans);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText(R.string.no_workout_plans_found);

        updateMainUi();

        // The fragment acts as both delegates, so load notifications and plan taps come back here.
        adapter = new PlansDataSource(listView.getContext(), userId, this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // showBack comes from the base class; the caret is shown or hidden on each resume to match
        // it.
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // Generate a screen open event
        DataLayer dataLayer = com.google.android.gms.tagmanager.TagManager.getInstance(getContext()).getDataLayer();
        // Reported under the screen name "MyPlansFragment", not the class name.
        dataLayer.pushEvent("screenView",
                dataLayer.mapOf("screenName", "MyPlansFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (! getMainActivity().isDrawerOpen()) {
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        if (NullUtils.objectNotNull(adapter, listView)) {
            ((PlansDataSource) adapter).setQuery(query);
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("plan")) {
            // value is the numeric plan id; new Long throws NumberFormatException for anything
            // else.
            Long planId = new Long(value);

            Bundle args = new Bundle();
            args.putBoolean("ShowBack", true);
            // The numeric id is sent under the "planIdOrSlug" key.
            args.putLong("planIdOrSlug", planId);
            args.putSerializable("date", date);

            // Full mode opens the plan's details; any other mode goes straight to the plan's
            // workouts. Both replace R.id.ContentView through the drawer module, each with its own
            // tag.
            if (displayMode == USER_PLANS_DISPLAY_MODE_FULL) {
                getMainActivity().getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, getString(R.string.tag_plan));
            } else {
                getMainActivity().getDrawerLayoutModule().replaceFragment(PlanWorkoutsFragment.class, args, true, R.id.ContentView, getString(R.string.tag_plan_workouts));
            }
        } else {
            super.selected(action, type, value);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if ((adapter != null) &&
                !(((PlansDataSource) adapter).canShowData())) {}
    }

    /**
     * Adapter that loads a user, their user plans and the plans those point to, in that order. It
     * shows the plans matching the current query under one header.
     */
    private class PlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private User user;
        private Long userId;
        /**
         * Starts as empty lists rather than null, so canShowData waits on user until a response
         * replaces a list.
         */
        private List<UserPlan> userPlans = new ArrayList<>();
        private List<Plan> allPlans = new ArrayList<>();
        private List<Plan> filteredPlans = new ArrayList<>();
        /**
         * Empty by default, so filterDebounced shows every plan until a query is set.
         */
        private String query = "";

        /**
         * Distinct keys for the loading/loaded/failed flag helpers, one per request.
         */
        private static final int DATA_SOURCE_REQUEST_USER = 1;
        private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;
        private static final int DATA_SOURCE_REQUEST_PLANS = 4;

        public PlansDataSource(Context context, Long userId, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.userId = userId;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            // The 10 ms post lets the constructor return and setAdapter run before the first
            // request starts.
            new Handler().postDelayed(runnable, 10);
        }

        /**
         * Returns the filtered list, the one the rows are drawn from.
         */
        public List<Plan> getPlans() {
            return filteredPlans;
        }

        private void requestData() {
            requestUser();
        }

        private void requestUser() {
            if (! isLoading(DATA_SOURCE_REQUEST_USER)) {
                User.getUser(userId,
                        true,
                        new Api.ApiCallback<User, String>() {
                            @Override
                            public void onBegan() {
                                setLoading(DATA_SOURCE_REQUEST_USER);
                                clearLoaded(DATA_SOURCE_REQUEST_USER);
                                clearFailed(DATA_SOURCE_REQUEST_USER);

                                notifyDelegateRequestStarted("user");
                            }

                            @Override
                            public void onCached(User user) {
                                // A cached user is processed at once, which already starts the
                                // user-plans request before the network answers.
                                if (user != null) {
                                    processUserResponse(user);
                                    notifyDelegateDataUpdated("user");
                                }
                            }

                            @Override
                            public void onResolved(String error, User user) {
                                clearLoading(DATA_SOURCE_REQUEST_USER);
                                // A null user counts as a failure even without an error string.
                                if ((error != null) || (user == null)) {
                                    setFailed(DATA_SOURCE_REQUEST_USER);
                                } else {
                                    setLoaded(DATA_SOURCE_REQUEST_USER);
                                    // Processing again starts requestUserPlans once more; if the
                                    // request from the cached user is still in flight, its
                                    // isLoading guard makes this a no-op.
                                    processUserResponse(user);
                                    notifyDelegateDataUpdated("user");
                                }

                                notifyDelegateRequestResolved("plans");
                            }
                        });
            }
        }

        private void requestUserPlans() {
            if (! isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) {
                Map<String, Object> params = new HashMap<>();
                // Asks only for the user plans of this adapter's userId.
                params.put("user_id", userId);

                setLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                clearLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
                clearFailed(DATA_SOURCE_REQUEST_USER_PLANS);

                UserPlan.index(params, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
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
                                clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
                                notifyDelegateRequestResolved("userPlans");
                            }
                        });
            }
        }

        private void requestPlans() {
            if (! isLoading(DATA_SOURCE_REQUEST_PLANS)) {
                // Same two-step lookup as the user plans: the lazy view maps each user plan to its
                // plan id, and the ids are joined below, 3 and 7 giving "3,7".
                Collection<Long> planIds = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
                    @Override
                    public Long apply(UserPlan userPlan) {
                        return userPlan.getWorkoutPlanId();
                    }
                });

                // if there are no user plans, return an empty list instead of making an API call
                if ((planIds == null) || (planIds.size() < 1)) {
                    // With no user plans no request is made and no flags change; the empty list
                    // still goes through the filter.
                    processPlansResponse(new ArrayList<Plan>());
                } else {
                    Map<String, Object> params = new HashMap<>();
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

        private void processUserResponse(User user) {
            this.user = user;

            // Each user response, cached or fresh, starts the user-plans step.
            requestUserPlans();
        }

        private void processUserPlansResponse(List<UserPlan> userPlans) {
            this.userPlans = userPlans;

            requestPlans();
        }

        private void processPlansResponse(List<Plan> items) {
            // Filtering right away reapplies any query typed before the plans arrived.
            allPlans = items;

            filter();
        }

        @Override
        protected void generateViewModelDebounced() {
        }

        @Override
        public Boolean canShowData() {
            return (user != null) && (userPlans != null) && (allPlans != null);
        }

        @Override
        public int getCount() {
            // Returns 0 until the user and both lists are set, so no row asks for a header while
            // user may still be null.
            return !canShowData()? 0 : filteredPlans.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredPlans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public long getHeaderId(int position) {
            // Every row has header id 0, so all plans sit under one sticky header.
            return 0;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TypefacedTextView header = null;

            // Create the ItemView
            if (convertView == null) {
                // The header view is built once and reused, with only its text reset.
                convertView = makeHeader();
            }

            header = (TypefacedTextView) convertView;

            // A nickname N gives "N's " followed by the workout plans string.
            String headerValue = user.getNickname() + "'s " + getString(R.string.workout_plans);
            header.setText(headerValue);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Plan plan;

            // Create the ItemView
            if (convertView == null) {
                // A new cell gets this adapter as its selection delegate, so plan taps land in
                // selected below.
                convertView = new PlansPlanCellView(getContext(), this);
            }

            // Set the cell data
            plan = (Plan) getItem(position);
            Map data = new HashMap<>();
            data.put("plan", plan);
            ((ItemView) convertView).setData(data);

            return convertView;
        }

        @Override
        public void selected(String action, String type, String value) {
            super.notifySelectionDelegate(action, type, value);
        }

        /////////////////////////////////////////////////////////////////////////
        // ## Helper functions

        public TypefacedTextView makeHeader() {
            TypefacedTextView header = new TypefacedTextView(getContext());
            header.setTextSize(14);
            header.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
            header.setFontName(Application.getResourceString(R.string.font_roboto_light));
            header.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
            int headerPaddingTB = DeviceInfo.dip(5, getContext());
            // The left padding is twice the others: twice the 5-unit value from DeviceInfo.dip on
            // the left, once elsewhere.
            header.setPadding(headerPaddingTB * 2, headerPaddingTB, headerPaddingTB, headerPaddingTB);
            header.setGravity(Gravity.LEFT);
            return header;
        }

        public void setQuery(String query) {
            // The query is sanitized, trimmed and lowercased to match the lowercased names in
            // filterDebounced: "  Run " becomes "run".
            this.query = StringUtils.stringSanitize(query).trim().toLowerCase();

            filter();
        }

        /**
         * Filters the list by the query text after a short delay, so that rapid query changes
         * don't update the ui each time.
         */
        private static final int DELAY_MILLIS = 250;
        /**
         * Each call clears every pending callback and message on debouncer, then posts one filter
         * run. Three calls 100 ms apart therefore filter once, 250 ms after the last call.
         */
        public void filter() {
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterDebounced();
                }
            }, DELAY_MILLIS);
        }

        public void filterDebounced() {
            if (query.length() < 1) {
                // An empty query shows all plans; filteredPlans then refers to the same list as
                // allPlans.
                filteredPlans = allPlans;

                notifyDataSetChanged();
            } else {
                filteredPlans = new ArrayList<>();
                for (Plan item : allPlans) {
                    // Matching is a case-insensitive substring test: the query "run" keeps a plan
                    // named "Morning Run".
                    if (item.getName().toLowerCase().contains(query)) {
                        filteredPlans.add(item);
                    }
                }

                notifyDataSetChanged();
            }
        }
    }
}
