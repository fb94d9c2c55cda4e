/*
 * Lists the plans fetched with for_user set under one sticky section header, using the inner
 * PlansDataSource kept in the inherited adapter field. When the view is recreated and a data
 * source exists, it is reattached; otherwise a new one is made, and it schedules its own first
 * request. Loaded plans are stored whole, filtered by a case-insensitive name match on the search
 * text, and turned into a view model of section and row maps, each naming the cell view class to
 * use. Row selections are handled in the data source: viewing a plan opens PlanFragment, and a
 * button press with value "other" opens BrowsePlansFragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.plans.PlansEmptyCellView;
import com.jallafen.android.common.views.plans.PlansPlanCellView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyPlansFragment extends ContentFragment {

    private static final String TAG = "MyPlansFragment";

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mTitle = getString(R.string.my_workout_plans);
        mLayout = R.layout.fragment_my_plans;
        mSearchHint = getString(R.string.search) + " " + getString(R.string.my_workout_plans);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // emptyTextView is inherited from ContentFragment and gets this screen's no-plans text.
        emptyTextView.setText(R.string.no_workout_plans_found);

        // canShowData always returns true here, so an existing data source is always reattached
        // rather than re-created.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter((PlansDataSource) adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showBack) showBackCaret(); else hideBackCaret();
        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "MyPlansFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getMainActivity().isDrawerOpen())
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String newQuery) {
        super.onQuery(newQuery);
        // The query is only applied once both the data source and the list exist.
        if (NullUtils.objectNotNull(adapter, listView)) {
            ((PlansDataSource) adapter).setQuery(newQuery);
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        super.selected(action, type, value);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        if (adapter != null && !adapter.canShowData()) {
        }
    }

    protected void initDataSource() {
        // The fragment is passed as both the data source delegate and the selection delegate.
        adapter = new PlansDataSource(listView.getContext(), this, this);
        listView.setAdapter((PlansDataSource) adapter);
    }

    private class PlansDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Key for the loading, loaded and failed flags kept by the base adapter.
         */
        private static final int DATA_SOURCE_REQUEST_PLANS = 1;

        /**
         * Holds the last API result; filteredPlans is either this same list (empty query) or a new
         * subset of it.
         */
        private List<Plan> allPlans = new ArrayList<>();
        private List<Plan> filteredPlans = new ArrayList<>();
        /**
         * Stored trimmed and lowercased by setQuery, so filter can compare it against lowercased
         * names.
         */
        private String query = "";

        public PlansDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
            super(context, dataSourceDelegate, selectionDelegate);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };

            // The first request is posted 10 ms later on the current thread's looper, so it runs
            // after the constructor returns and initDataSource has set this as the list's adapter.
            new Handler().postDelayed(r, 10);
        }

        private void requestData() {
            requestPlans();
        }

        public List<Plan> getPlans() {
            return filteredPlans;
        }

        private void requestPlans() {
            // Skips the call while a request is in flight, so repeated calls do not start
            // duplicate fetches; loaded and failed flags are cleared before the new one starts.
            if (!isLoading(DATA_SOURCE_REQUEST_PLANS)) {
                setLoading(DATA_SOURCE_REQUEST_PLANS);
                clearLoaded(DATA_SOURCE_REQUEST_PLANS);

                clearFailed(DATA_SOURCE_REQUEST_PLANS);
                notifyDelegateRequestStarted("plans");

                HashMap<String, Object> params = new HashMap<>();
                params.put("for_user", "1");
                params.put("summary_only", "1");

                Plan.index(params, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // Marked loaded before processing so the view model built during
                        // processPlansResponse sees the finished state.
                        setLoaded(DATA_SOURCE_REQUEST_PLANS);
                        Api.ApiResponse<List<Plan>> response = (Api.ApiResponse<List<Plan>>) result;
                        List<Plan> plans = response.getResult();
                        processPlansResponse(plans);
                        notifyDelegateDataUpdated("plans");
                    }
                }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable rejection) {
                        // A failure only sets the failed flag; the previously loaded plans stay
                        // shown.
                        setFailed(DATA_SOURCE_REQUEST_PLANS);
                    }
                }).always(new AlwaysCallback<Object, Object>() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        // Runs after success or failure, so the loading flag is always cleared and
                        // the delegate is always told the request ended.
                        clearLoading(DATA_SOURCE_REQUEST_PLANS);
                        notifyDelegateRequestResolved("plans");
                    }
                });
            }
        }

        private void processPlansResponse(List<Plan> items) {
            // The response list is kept by reference and becomes the source for every later
            // filter.
            allPlans = items;
            filter();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (canShowData()) {
                sections = new ArrayList<>();
                final List<Map<String, Object>> rows = new ArrayList<>();

                if (filteredPlans.size() < 1) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlansEmptyCellView.class);
                        put("text", getString(R.string.no_workout_plans_found));
                    }});
                }

                for (final Plan plan : filteredPlans) {

                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlansPlanCellView.class);
                        put("plan", plan);
                    }});
                }

                sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", getString(R.string.my_workout_plans));
                    }});

                    put("rows", rows);
                }});

                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            return true;
        }

        @Override
        public void selected(String action, String type, String value) {
            // A "view" of a "plan" parses value as the plan id (non-numeric throws
            // NumberFormatException) and opens PlanFragment with a back caret. A "pressed" button
            // opens BrowsePlansFragment only for value "other", then forwards to the delegate, as
            // all other actions do.
            if (action.equals("view") && type.equals("plan")) {
                Long planId = new Long(value);
                Bundle args = new Bundle();
                args.putBoolean("ShowBack", true);
                args.putLong("planIdOrSlug", planId);
                getMainActivity().getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, getString(R.string.tag_plan));
            } else if (action.equals("pressed") && type.equals("button")) {
                if (value.equals("other")) {
                    Bundle args = new Bundle();
                    args.putBoolean("ShowBack", true);

                    replaceFragment(BrowsePlansFragment.class, args, true, getString(R.string.tag_plans));
                }
                super.notifySelectionDelegate(action, type, value);
            } else {
                super.notifySelectionDelegate(action, type, value);
            }
        }

        public void setQuery(String newQuery) {
            // Trimmed and lowercased to match the lowercased names in filter.
            final String query = StringUtils.stringSanitize(newQuery).trim().toLowerCase();
            this.query = query;
            filter();
        }

        public void filter() {
            // Example: query "leg" keeps "Leg Day" and "Legs & Core" but drops "Arms"; an empty
            // query shows every plan, sharing the allPlans list. Either way the view model is
            // rebuilt.
            if (this.query.length() < 1) {
                filteredPlans = allPlans;
                generateViewModel();
            } else {
                filteredPlans = new ArrayList<>();

                for (Plan item : allPlans) {
                    if (item.getName().toLowerCase().contains(this.query)) {
                        filteredPlans.add(item);
                    }
                }

                generateViewModel();
            }
        }
    }
}
