/*
 * Drives a screen for browsing or picking exercises, backed by a list adapter inner class that
 * loads all exercises and then muscle groups, and turns them into sections of row maps. Control
 * runs from onViewCreated into initDataSource, then to a delayed requestExercises, whose result
 * starts requestMuscleGroups; each response rebuilds the view model once both lists are present.
 * Taps on rows come back through selected(), which opens another fragment, toggles a selection or
 * forwards the event to the fragment tagged delegateTagName. The fragment and the adapter share
 * one selectedExerciseIds list: null means browse mode, and a list means select mode.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.MuscleGroup;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.SectionHeaderView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseHomeFragment extends ContentFragment {
    private static final String TAG = "ExerciseHomeFragment";

    /**
     * Tag of the fragment that receives selection events this screen does not handle itself, such
     * as the final "add" from the Done button; it is also passed on to every child screen opened
     * from a group row.
     */
    @PIArg
    private String delegateTagName;

    /**
     * Bound to the layout by the inflater and handed the adapter in onViewCreated or
     * initDataSource.
     */
    @PIView
    private StickyListHeadersListView listView;

    // Select
    private ArrayList<Long> selectedExerciseIds;

    /**
     * Defaults to true; only when it is false does onCreate create selectedExerciseIds, which
     * switches the whole screen and its adapter into select mode.
     */
    @PIArg
    private Boolean browsing = true;

    /**
     * Sets up layout, search and selection mode before the view exists; the title starts empty and
     * updateNavbarUi fills it in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The argument-loading flag is set before super.onCreate runs; browsing is read only
        // afterwards, so its value at that point decides the mode.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        mLayout = R.layout.fragment_exercise_home;
        mTitle = "";

        // In select mode the list starts empty; the same object is later passed to the adapter, so
        // both sides see each toggle.
        if (!browsing) {
            selectedExerciseIds = new ArrayList<Long>();
        }
    }

    /**
     * Reuses an adapter that already holds data, for example when the fragment comes back from the
     * back stack with its view rebuilt, instead of loading again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyTextView.setText("No exercises found");

        // The adapter exists but is not ready while a request is loading or a list is still null;
        // that case also falls through to a fresh data source.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter((ExerciseHomeDataSource) adapter);
            updateMainUi();
        } else {
            // Builds a new adapter, which schedules its own requests; the list stays empty until
            // they finish.
            initDataSource();
        }
    }

    /**
     * Shows or hides the back caret per showBack, hides the activity's bottom bar and logs a
     * screenView event to the Tag Manager data layer each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // The event carries the screen name as a fixed string, so it stays the same if the class
        // is renamed.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseHomeFragment"));
    }

    /**
     * Adds menu items only while the navigation drawer is closed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getMainActivity().isDrawerOpen()) {
            // The Done item exists only in select mode, where selectedExerciseIds is non-null;
            // browse mode gets no extra item.
            if (selectedExerciseIds != null) {
                menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // Wires menu clicks to methods marked @PIMenuMethod, which is how Done reaches
            // onMenuItemClickDone.
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    // Search
    @Override
    protected void onQuery(String query) {
        // A query typed before the data is ready is not passed on to the adapter; the adapter
        // later starts from an empty query in processExercisesResponse.
        super.onQuery(query);
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseHomeDataSource) adapter).setQuery(query);
        }
    }

    /**
     * Only the closing of search is handled: the menu is rebuilt so the Done item and title come
     * back.
     */
    @Override
    protected void onSearchAction(boolean isOpen) {
        if (! isOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    // Menu
    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While search is open, Done first closes the search view and leaves the screen as it is;
        // a second press then finishes.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            // Nothing is sent when no exercise was picked; for IDs [12, 40] the delegate gets
            // selected("add", "exercises", "12,40").
            if ((selectedExerciseIds != null) && (selectedExerciseIds.size() > 0)) {
                // The joined value goes through selected(); no branch there matches action "add",
                // so it lands in the final branch and reaches the delegateTagName fragment.
                selected("add", "exercises", StringUtils.join(new ArrayList<Long>(selectedExerciseIds), ","));
            }
            // Pops everything down to and including this fragment's own back stack entry, so the
            // screen closes whether or not anything was sent.
            getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The navbar and search hint are refreshed only once the adapter can show data.
     */
    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && adapter.canShowData()) {
            updateNavbarUi();
            updateSearchUi();
        }
    }

    /**
     * Title reads, for example, "3 Selected" with three picked exercises, and the exercises string
     * otherwise, which includes browse mode.
     */
    private void updateNavbarUi() {
        if ((selectedExerciseIds != null) && (selectedExerciseIds.size() > 0)) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = getString(R.string.exercises);
        }

        // The menu is not rebuilt while search is open.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The hint joins two string resources with a single space.
     */
    private void updateSearchUi() {
        mSearchHint = getString(R.string.search) + " " + getString(R.string.exercises);
        supportInvalidateOptionsMenu();
    }

    // SelectionDelegate
    @Override
    public void selected(String action, String type, String value) {
        // Routes row taps by their action, type and value strings, which are the "tap" and
        // "toggle" maps the adapter puts in each row. Branch order matters: "favorites" and
        // "recent" must be matched before the general group branch, which parses the value as a
        // long and would throw NumberFormatException on them. Child screens get delegateTagName
        // and the shared selection list so they can keep selecting; they open with this fragment's
        // tag, and a single exercise view opens under its own tag. Anything unmatched is forwarded
        // to the delegate fragment, or dropped if none is found.
        if (action.equals("view") && type.equals("group") && value.equals("favorites")) {
            Bundle bundle = new Bundle();
            bundle.putString("delegateTagName", delegateTagName);
            bundle.putBoolean("isFavorite", true);
            bundle.putBoolean("isSelect", selectedExerciseIds != null);
            bundle.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(BrowseExercisesFragment.class, bundle, true, getTag());
        } else if (action.equals("view") && type.equals("group") && value.equals("recent")) {
            Bundle bundle = new Bundle();
            bundle.putString("delegateTagName", delegateTagName);
            bundle.putBoolean("isRecent", true);
            bundle.putBoolean("isSelect", selectedExerciseIds != null);
            bundle.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(BrowseExercisesFragment.class, bundle, true, getTag());
        } else if (action.equals("view") && type.equals("group")) {
            Bundle bundle = new Bundle();
            bundle.putString("delegateTagName", delegateTagName);
            bundle.putLong("muscleGroupId", Long.valueOf(value));
            bundle.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseGroupFragment.class, bundle, true, getTag());
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseHomeDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else if (action.equals("view") && type.equals("exercise")) {
            Bundle bundle = new Bundle();
            bundle.putLong("exerciseId", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, bundle, true, getString(R.string.tag_exercise));
        } else if (action.equals("view") && type.equals("exercises")) {
            Bundle bundle = new Bundle();
            bundle.putString("delegateTagName", delegateTagName);
            bundle.putSerializable("selectedExerciseIds", selectedExerciseIds);
            replaceFragment(ExerciseAllFragment.class, bundle, true, getTag());
        } else {
            ScreenDataSourceAdapter.SelectionDelegate fragment = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (fragment != null) {
                fragment.selected(action, type, value);
            }
        }
    }

    // DataSource
    protected void initDataSource() {
        // The fragment is passed as both the data-source delegate and the selection delegate, so
        // request events and row taps both come back here.
        adapter = new ExerciseHomeDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter((ExerciseHomeDataSource) adapter);
    }

    // DataSourceAdapter
    private class ExerciseHomeDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Keys for the base class's loading, loaded and failed flags, so the two requests are
         * tracked apart.
         */
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;
        private static final int DATA_SOURCE_REQUEST_GROUPS    = 2;

        /**
         * allExercises holds the full response; filteredExercises is the copy narrowed by the
         * query; muscleGroups is set only after the second request and stays null until then.
         */
        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;
        private List<MuscleGroup> muscleGroups;
        private String query;

        private List<Long> selectedExerciseIds;

        /**
         * Keeps the caller's selection list by reference, null in browse mode, and schedules the
         * first request instead of loading at once.
         */
        public ExerciseHomeDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // Delay loading
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ExerciseHomeDataSource.this.requestData();
                }
            };
            // The Handler binds to the Looper of the constructing thread, here the main thread, so
            // requestData and its callbacks run there about 300 ms later.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 300);
        }

        /**
         * Stores the query and rebuilds filteredExercises from allExercises, then asks for a new
         * view model. allExercises must be set first, which processExercisesResponse does before
         * its own setQuery("") call.
         */
        public void setQuery(final String query) {
            this.query = query;

            // A null or empty query keeps every exercise in response order, without sorting.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<Exercise>(allExercises);
            } else {
                // Matching is case-insensitive against the name or the other names, and a null
                // field never matches; "squat" matches "Front Squat" and an exercise whose other
                // names contain "Squat".
                filteredExercises = new ArrayList<Exercise>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        return (input.getName() != null) && input.getName().toLowerCase().contains(query.toLowerCase()) ||
                                (input.getOtherNames() != null) && input.getOtherNames().toLowerCase().contains(query.toLowerCase());

                    }
                }));

                // Shortest names first
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    // Orders matches by trimmed name length, with a null name counted as 0;
                    // "Squat" (5) comes before "Front Squat" (11). The sort is stable, so equal
                    // lengths keep filter order.
                    @Override
                    public int compare(Exercise o1, Exercise o2) {
                        String aName = (o1.getName() != null) ? o1.getName().trim() : "";
                        String bName = (o2.getName() != null) ? o2.getName().trim() : "";
                        Integer aNameLength = new Integer(aName.length());
                        Integer bNameLength = new Integer(bName.length());
                        return aNameLength.compareTo(bNameLength);
                    }
                });
            }

            generateViewModel();
        }

        // Requests
        private void requestData() {
            // Only exercises are requested here; muscle groups follow once the exercise response
            // arrives.
            requestExercises();
        }

        private void requestExercises() {
            // A second call while the exercise request is in flight does nothing, so repeated
            // triggers never start two requests.
            if (! isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                setLoading(DATA_SOURCE_REQUEST_EXERCISES);
                clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

                notifyDelegateRequestStarted("exercises");

                // Both parameters are sent as the string "true".
                Map<String, Object> params = new HashMap<String, Object>() {{
                    put("summary", "true");
                    put("fetch_all", "true");
                }};

                // Flags change before the response is processed so that isLoading() is already
                // false when the view model is built; the always callback tells the delegate the
                // request finished on success and on failure alike.
                Exercise
                    .index(params, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            // On success the exercises key is marked loaded;
                            // processExercisesResponse then runs and starts the muscle group
                            // request.
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                            // The promise resolves with an ApiResponse whose result is cast to a
                            // list of Exercise without checking.
                            Api.ApiResponse response = (Api.ApiResponse) result;
                            processExercisesResponse((List<Exercise>) response.getResult());
                            notifyDelegateDataUpdated("exercises");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            // On failure allExercises keeps its earlier value, null on the first
                            // load, so canShowData stays false and no muscle groups are requested.
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
            }
        }

        /**
         * Uses the same guard and flag steps as requestExercises, under its own key; it is only
         * called from processExercisesResponse, after allExercises is set.
         */
        private void requestMuscleGroups() {
            if (! isLoading(DATA_SOURCE_REQUEST_GROUPS)) {
                setLoading(DATA_SOURCE_REQUEST_GROUPS);
                clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
                clearFailed(DATA_SOURCE_REQUEST_GROUPS);

                notifyDelegateRequestStarted("muscleGroups");

                // Here the promise resolves straight to the list, not to an ApiResponse.
                MuscleGroup
                    .indexWithParams(null)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object items) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                            // processMuscleGroupsResponse reads allExercises, which is why this
                            // request waits for the exercises.
                            processMuscleGroupsResponse((List<MuscleGroup>) items);
                            notifyDelegateDataUpdated("muscleGroups");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object rejection) {
                            clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                            setFailed(DATA_SOURCE_REQUEST_GROUPS);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object items, Object rejection) {
                            notifyDelegateRequestResolved("muscleGroups");
                        }
                    });
            }
        }

        // Response Handlers
        private void processExercisesResponse(List<Exercise> items) {
            // The list from the response is stored as given.
            allExercises = items;
            // Resets filteredExercises to every exercise; on the first load no view model is built
            // yet because muscleGroups is still null.
            setQuery("");
            // Chains the second request, so each exercise reload also reloads the muscle groups.
            requestMuscleGroups();
        }

        /**
         * Keeps only muscle groups that are the primary group of at least one loaded exercise,
         * sorted by common name. Example: exercises with primary IDs 3, 3 and 7 against groups 3
         * and 9 give the set {3, 7}; 7 has no group and 9 has no exercise, so the result is group
         * 3 alone.
         */
        private void processMuscleGroupsResponse(List<MuscleGroup> items) {
            // Make map of muscle groups by ID
            Map<Long, MuscleGroup> muscleGroupsMap = new HashMap<Long, MuscleGroup>();
            // A duplicate ID in the response keeps the last group seen.
            for (MuscleGroup muscleGroup : items) {
                muscleGroupsMap.put(muscleGroup.getMuscleGroupId(), muscleGroup);
            }

            // Collects one ID per exercise, duplicates included; the HashSet below removes them.
            List<Long> availableMuscleGroupIds = new ArrayList<Long>();
            for (Exercise exercise : allExercises) {
                availableMuscleGroupIds.add(exercise.getPrimaryMuscleGroupId());
            }

            // Set of unique IDs of muscle groups relevant to exercises
            Set<Long> uniqueMuscleGroupIds = new HashSet<Long>(availableMuscleGroupIds);

            // Filter returned muscle group list with those only applicable to all exercises found
            List<MuscleGroup> uniqueMuscleGroups = new ArrayList<MuscleGroup>();
            // IDs with no matching group are skipped, so an empty result is possible and leads to
            // the flat exercise view.
            for (Long muscleGroupId : uniqueMuscleGroupIds) {
                MuscleGroup muscleGroup = muscleGroupsMap.get(muscleGroupId);
                if (muscleGroup != null) {
                    uniqueMuscleGroups.add(muscleGroup);
                }
            }

            // HashSet order is not defined, so this sort alone fixes the order of the group rows.
            Collections.sort(uniqueMuscleGroups, new Comparator<MuscleGroup>() {
                @Override
                public int compare(MuscleGroup o1, MuscleGroup o2) {
                    return o1.getCommonName().compareTo(o2.getCommonName());
                }
            });
            // Setting this non-null is what lets canShowData pass for the first time.
            muscleGroups = uniqueMuscleGroups;
            generateViewModel();
        }

        // ViewModel
        @Override
        protected void generateViewModelDebounced() {
            // Picks one of three layouts: a search result list when a query is set, a flat list of
            // exercises when no muscle group matched, and group rows otherwise. Nothing is built
            // or notified until both lists exist and no request is loading.
            if (canShowData()) {
                if (StringUtils.stringNotNullOrEmpty(query)) {
                    generateViewModelExerciseSearch();
                } else if (muscleGroups.size() < 1) {
                    generateViewModelExercises();
                } else {
                    generateViewModelMuscleGroups();
                }
                // Tells the list view that sections was replaced.
                notifyDataSetChanged();
            }
        }

        /**
         * Builds a single section without a header holding one exercise row per filtered match, in
         * the order setQuery left them.
         */
        private void generateViewModelExerciseSearch() {
            sections = new ArrayList<Map<String, Object>>();

            List<Map<String, Object>> rows = new ArrayList<>();
            // Each row carries the exercise, a "tap" map that opens it and a "toggle" map that
            // flips its selection, both keyed by exercise ID as a string.
            for (final Exercise exercise : filteredExercises) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap<String, String>() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap<String, String>() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});

                    // In browse mode rows are never marked selected; in select mode the mark comes
                    // from the shared list, so it survives a rebuild.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }

            // Rows is captured by the anonymous map, which works because it is never reassigned.
            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});
        }

        /**
         * Builds the layout used when no muscle group matched: a header-less section of three
         * fixed entries (favorites, recent, all exercises), then a headed section with every
         * exercise, ignoring the filter.
         */
        private void generateViewModelExercises() {
            // Begin with area for pre-defined rows
            sections = new ArrayList<Map<String, Object>>();

            // Each fixed entry's tap map is matched by a branch in selected(); the "all exercises"
            // entry has type "exercises" and an empty value.
            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "group");
                                put("value", "favorites");
                            }
                        });
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "group");
                                put("value", "recent");
                            }
                        });
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.all_exercises));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "exercises");
                                put("value", "");
                            }
                        });
                    }});
                }});
            }});

            // Exercises
            List<Map<String, Object>> rows = new ArrayList<>();
            // Rows are built from allExercises, not filteredExercises, so both lists hold the same
            // items here only while the query is empty.
            for (final Exercise exercise : allExercises) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap<String, String>() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap<String, String>() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});

                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }

            // The header map names the view class and its text, in the same shape as a row.
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", getString(R.string.all_exercises));
                }});
                put("rows", rows);
            }});
        }

        /**
         * Builds the default layout: the same three fixed entries, then a headed section with one
         * row per matched muscle group, in common-name order.
         */
        private void generateViewModelMuscleGroups() {
            // Begin with area for pre-defined rows
            sections = new ArrayList<Map<String, Object>>();

            sections.add(new HashMap<String, Object>() {{
                put("rows", new ArrayList<Map<String, Object>>() {{
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.favorites));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "group");
                                put("value", "favorites");
                            }
                        });
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.recent));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "group");
                                put("value", "recent");
                            }
                        });
                    }});
                    add(new HashMap<String, Object>() {{
                        put("type", ExerciseHomeGroupCellView.class);
                        put("text", getString(R.string.all_exercises));
                        put("tap", new HashMap<String, String>() {
                            {
                                put("action", "view");
                                put("type", "exercises");
                                put("value", "");
                            }
                        });
                    }});
                }});
            }});

            // Groups
            List<Map<String, Object>> rows = new ArrayList<>();
            // A group row's value is its ID as a string, which selected() parses with Long.valueOf
            // to open that group.
            for (final MuscleGroup muscleGroup : muscleGroups) {
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseHomeGroupCellView.class);
                    put("text", muscleGroup.getCommonName());
                    put("tap", new HashMap<String, String>() {
                        {
                            put("action", "view");
                            put("type", "group");
                            put("value", "" + muscleGroup.getMuscleGroupId());
                        }
                    });
                }});
            }

            // Sections are always two here: the fixed entries at index 0 and the groups at index
            // 1.
            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", getString(R.string.all_muscle_groups));
                }});
                put("rows", rows);
            }});
        }

        /**
         * True only when both lists are non-null and the base class reports no request loading;
         * the fragment checks this before it touches the adapter.
         */
        @Override
        public Boolean canShowData() {
            return (allExercises != null) && (muscleGroups != null) && !isLoading();
        }

        // Selected
        public void toggleExerciseWithId(final Long exerciseId) {
            // Works only in select mode, where selectedExerciseIds is non-null; the shared list is
            // changed, so the fragment's title count follows.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        /**
         * Adds the ID to the shared list, then marks the matching row as selected in place without
         * rebuilding sections.
         */
        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);
            // IDs are compared by their int values; Iterables.find throws NoSuchElementException
            // if no exercise in filteredExercises matches.
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            // The position in filteredExercises is a flat index; it is turned into a section and a
            // row by getSectionIndex and getRowIndex.
            int exerciseIndex = filteredExercises.indexOf(exercise);

            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex     = getRowIndex(exerciseIndex);

            List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = rows.get(rowIndex);
            // Only the row map is changed; repainting is left to the caller.
            rowItem.put("isSelected", true);
        }

        /**
         * Mirrors selectExerciseWithId: removes the ID from the shared list, then finds the row
         * the same way and clears its mark.
         */
        public void deselectExerciseWithId(final Long exerciseId) {
            // The Long argument makes this remove(Object), which takes out the first equal ID, not
            // the element at an index.
            selectedExerciseIds.remove(exerciseId);
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int exerciseIndex = filteredExercises.indexOf(exercise);

            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex     = getRowIndex(exerciseIndex);

            List<Map<String, Object>> rows = (List<Map<String, Object>>) sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = rows.get(rowIndex);
            rowItem.put("isSelected", false);
        }
    }
}
