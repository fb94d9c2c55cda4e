/*
 * Lists the exercises whose primary muscle group matches muscleGroupId in a sticky-header list,
 * either for browsing or, when selectedExerciseIds is given, for choosing several exercises. The
 * inner ExerciseGroupDataSource starts two requests, one for all exercises and one for the muscle
 * groups, keeps only the matching exercises, and builds one section of row maps once both have
 * arrived. Search queries narrow and re-sort those rows. Row taps come back through selected():
 * view opens ExerciseFragment, toggle flips an id in the selectedExerciseIds list that the
 * fragment and the adapter share, and any other action goes to the fragment tagged
 * delegateTagName. Done sends the chosen ids to that fragment and pops this one off the back
 * stack.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseGroupFragment extends ContentFragment {

    private static final String TAG = "ExerciseGroupFragment";

    /**
     * Compared by intValue() against each exercise's primary group id and each group's id, so only
     * its low 32 bits matter, and a null here would throw when those predicates unbox it.
     */
    @PIArg
    private Long muscleGroupId;

    /**
     * Tag of the fragment that receives forwarded selections and the Done result; if no fragment
     * has this tag, those selections are dropped.
     */
    @PIArg
    private String delegateTagName;

    /**
     * Null means browse mode: no Done item and rows marked isBrowsing. Otherwise the same list
     * object is handed to the adapter, so its toggles change the count read here.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    @PIView
    private StickyListHeadersListView listView;

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs; the title stays empty until updateNavbarUi fills it once
        // data is ready.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        mLayout = R.layout.fragment_exercise_group;
        mTitle = "";
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");
        // Reuses an adapter that already holds data when only the view is rebuilt, so no new fetch
        // starts; otherwise a new data source is created and schedules its own requests.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
        }
        else {
            listView.setAdapter((ExerciseGroupDataSource) adapter);
            updateMainUi();
        }
    }

    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseGroupFragment"));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The Done item is offered only in selection mode and only while the drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {
            if (selectedExerciseIds != null) {
                menu.add(0, R.id.done, 0, getString(R.string.done))
                        .setIcon(R.drawable.ic_white_check)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Queries that arrive before both responses are ignored, because setQuery copies
        // allExercises, which is still null until the exercises arrive.
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseGroupDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        // Rebuilds the options menu when the search view closes.
        if (!isOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While search is open, Done first closes the search and leaves this screen in place.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            // The ids are sent only when at least one is chosen, joined with commas (for example
            // [12, 40] becomes "12,40"). The "add" action falls through to the forwarding branch
            // of selected().
            if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
                this.selected("add", "exercises", StringUtils.join(new ArrayList<Long>(this.selectedExerciseIds), ","));
            }
            // 1 = pop back stack inclusive
            getFragmentManager().popBackStack(this.getTag(), 1);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Both the title and the search hint read the muscle group, so nothing is updated until
        // canShowData() holds.
        if (adapter == null || !adapter.canShowData()) {
            return;
        }

        updateNavbarUi();
        updateSearchUi();
    }

    private void updateNavbarUi() {
        // For example, three chosen ids give the title "3 Selected"; a null or empty list shows
        // the group's common name instead.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = ((ExerciseGroupDataSource) adapter).getMuscleGroup().getCommonName();
        }

        // The menu is not rebuilt while the search view is open.
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi () {
        String muscleGroupName = ((ExerciseGroupDataSource) adapter).getMuscleGroup().getCommonName();
        // Builds a hint from the search string, the group's common name and the exercises string,
        // joined by spaces.
        mSearchHint = getString(R.string.search) + " " + muscleGroupName + " " + getString(R.string.exercises);
        supportInvalidateOptionsMenu();
    }

    /**
     * Values are exercise ids as decimal strings, and Long.parseLong throws on anything else.
     * Toggle depends on selection mode, because the adapter calls contains on selectedExerciseIds.
     */
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("exercise")) { // Clicked ExerciseCell
            Bundle bundle = new Bundle();
            bundle.putLong("exerciseId", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, bundle, true, getString(R.string.tag_exercise));
        }
        else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseGroupDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        }
        else {
            // The tagged fragment must implement SelectionDelegate or this cast throws
            // ClassCastException.
            ScreenDataSourceAdapter.SelectionDelegate fragment = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager().findFragmentByTag(delegateTagName);
            if (fragment != null) {
                fragment.selected(action, type, value);
            }
        }
    }

    protected void initDataSource() {
        // This fragment acts as both the data-source delegate and the selection delegate.
        adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, muscleGroupId, selectedExerciseIds);
        listView.setAdapter((ExerciseGroupDataSource) adapter);
    }

    private class ExerciseGroupDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Keys for the base adapter's loading, loaded and failed flags, one per request.
         */
        private static final int DATA_SOURCE_REQUEST_GROUPS = 2;
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        private String query;
        private MuscleGroup muscleGroup;
        private Long muscleGroupId;
        private List<Exercise> allExercises;
        /**
         * The rows are built from this list; it is either a full copy of allExercises or the
         * subset that matches the query.
         */
        private List<Exercise> filteredExercises;
        private List<Long> selectedExerciseIds;

        public ExerciseGroupDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long muscleGroupId, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.muscleGroupId = muscleGroupId;
            this.selectedExerciseIds = selectedExerciseIds;
            // Handler() binds to the current thread's looper, so the fetch starts about 10 ms
            // after the constructor returns, after initDataSource has attached the adapter.
            Runnable runnable = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(runnable, 10);
        }

        public MuscleGroup getMuscleGroup() {
            return muscleGroup;
        }

        /**
         * An empty or null query copies allExercises in server order. Otherwise it keeps exercises
         * whose name or other names contain the query, ignoring case, and sorts them by trimmed
         * name length, shortest first. For example, "curl" places "Curl" (4) before "Barbell Curl"
         * (12). Collections.sort is stable, so names of equal length keep server order.
         */
        public void setQuery(final String query) {
            this.query = query;

            // Filter Data
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = new ArrayList<>(allExercises);
            } else {
                filteredExercises = new ArrayList<>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        // && binds tighter than ||, so each null check guards only its own field.
                        return input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase()) || input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase());
                    }
                }));
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise o1, Exercise o2) {
                        // A null name counts as length 0 and sorts first.
                        String aName = o1.getName() == null ? "" : o1.getName().trim();
                        String bName = o2.getName() == null ? "" : o2.getName().trim();
                        Integer aNameLength = new Integer(aName.length());
                        Integer bNameLength = new Integer(bName.length());
                        return aNameLength.compareTo(bNameLength);
                    }
                });
            }

            generateViewModel();
        }

        /**
         * The two requests run independently; canShowData() needs both results.
         */
        private void requestData() {
            requestExercises();
            requestMuscleGroups();
        }

        private void requestExercises() {
            // A request already in flight is not repeated; the loaded and failed flags are reset
            // before each new attempt.
            if (!isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                setLoading(DATA_SOURCE_REQUEST_EXERCISES);
                clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                notifyDelegateRequestStarted("exercises");

                Map<String, Object> params = new HashMap<String, Object>() {{
                    put("summary", "true");
                    put("fetch_all", "true");
                }};

                // Fetch Request Data
                Exercise.index(params, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                // canShowData() checks isLoading(), so the flag is cleared before
                                // processing tries to build the rows.
                                clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                                Api.ApiResponse response = (Api.ApiResponse) result;
                                // Exercises come wrapped in an ApiResponse, while the muscle-group
                                // request below yields the list directly.
                                processExercisesResponse((List<Exercise>) response.getResult());
                                notifyDelegateDataUpdated("exercises");
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object rejection) {
                                // On failure nothing is processed, so any earlier lists stay in
                                // place.
                                clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                            }
                        })
                        .always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object result, Object rejection) {
                                // Runs after either done or fail, so every started request is
                                // reported as resolved.
                                notifyDelegateRequestResolved("exercises");
                            }
                        });
            }
        }

        private void requestMuscleGroups() {
            if (!isLoading(DATA_SOURCE_REQUEST_GROUPS)) {
                setLoading(DATA_SOURCE_REQUEST_GROUPS);
                clearLoaded(DATA_SOURCE_REQUEST_GROUPS);
                clearFailed(DATA_SOURCE_REQUEST_GROUPS);
                notifyDelegateRequestStarted("muscleGroups");

                // Fetch Request Data
                MuscleGroup.indexWithParams(null)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                clearLoading(DATA_SOURCE_REQUEST_GROUPS);
                                setLoaded(DATA_SOURCE_REQUEST_GROUPS);
                                processMuscleGroupsResponse((List<MuscleGroup>) result);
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
                            public void onAlways(Promise.State state, Object result, Object rejection) {
                                notifyDelegateRequestResolved("muscleGroups");
                            }
                        });
            }
        }

        private void processExercisesResponse(List<Exercise> items) {
            // Keeps only exercises whose primary group matches, and skips those with no group.
            allExercises = new ArrayList<>(Collections2.filter(items, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise input) {
                    return input.getPrimaryMuscleGroupId() != null && input.getPrimaryMuscleGroupId().intValue() == muscleGroupId.intValue();
                }
            }));
            // Resets the filter to the full list, which discards any query typed before this
            // response.
            setQuery("");
            generateViewModel();
        }

        private void processMuscleGroupsResponse(List<MuscleGroup> items) {
            // Iterables.find throws NoSuchElementException if no group has muscleGroupId.
            muscleGroup = Iterables.find(items, new Predicate<MuscleGroup>() {
                @Override
                public boolean apply(MuscleGroup muscleGroup) {
                    return muscleGroup.getMuscleGroupId().intValue() == muscleGroupId.intValue();
                }
            });
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {

            // Guard
            if (!canShowData()) { return; }

            sections = new ArrayList<>();
            List<Map<String, Object>> rows = new ArrayList<>();

            // Add Data
            for (final Exercise exercise : filteredExercises){
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap() {{
                        put("action", "view");
                        put("type", "exercise");
                        // For example, id 42 becomes "42", which selected() parses back into a
                        // Long.
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    // In browse mode no row is marked selected; in selection mode a row is marked
                    // when its id is in the shared list.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("header", new HashMap<String, Object>() {{
                    put("type", SectionHeaderView.class);
                    put("text", muscleGroup.getName());
                }});
                put("rows", rows);
            }});

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // True only when exercises and the group are both present and isLoading() is false.
            return (allExercises != null && muscleGroup != null && !isLoading());
        }

        /**
         * Toggling requires selection mode and an id that is currently shown.
         */
        public void toggleExerciseWithId(Long exerciseId) {
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        /**
         * Adds the id to the shared list, then marks the matching row's map in place. There is no
         * notifyDataSetChanged call here.
         */
        public void selectExerciseWithId(final Long exerciseId) {
            selectedExerciseIds.add(exerciseId);

            // The id must be among the filtered exercises; otherwise Iterables.find throws after
            // the id was already added.
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int exerciseIndex = filteredExercises.indexOf(exercise);
            // Converts the flat position in filteredExercises to the section and row built by
            // generateViewModelDebounced.
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            List rows = (List) this.sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = (Map<String, Object>) rows.get(rowIndex);
            rowItem.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId is a Long, this calls remove(Object) and removes the value, not
            // an index.
            selectedExerciseIds.remove(exerciseId);

            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int exerciseIndex = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            List rows = (List) this.sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = (Map<String, Object>) rows.get(rowIndex);
            rowItem.put("isSelected", false);
        }
    }
}
