/*
 * Shows every exercise fetched from the API in one sticky-header section, filtered by the search
 * query, and in select mode lets cells toggle ids in a shared selection list. The inner
 * ExerciseGroupDataSource requests the exercises shortly after construction and keeps the full and
 * filtered lists. It rebuilds a view model of row maps whose tap and toggle entries carry the
 * action, type and value triples that selected() branches on. View actions open ExerciseFragment,
 * toggles update the selection and the title, and every other action, Done's add included, is
 * forwarded to the fragment tagged delegateTagName. A non-null selectedExerciseIds argument turns
 * select mode on.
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

public class ExerciseAllFragment extends ContentFragment {
    private static final String TAG = "ExerciseAllFragment";

    /**
     * Non-null only in select mode; the same list object is passed to the data source, so its
     * toggles change this list and updateNavbarUi counts them.
     */
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    @PIArg
    private String delegateTagName;

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);

        mLayout = R.layout.fragment_exercise_all;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An adapter that already holds loaded data is reattached to the new list with no new
        // request; otherwise initDataSource creates one, which starts the fetch itself.
        emptyTextView.setText("No exercises found");
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter((ExerciseGroupDataSource) adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseAllFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Nothing is added while the drawer is open, and Done appears only when a selection list
        // was passed in.
        if (!getMainActivity().isDrawerOpen()) {
            if (selectedExerciseIds != null) {
                menu.add(0, R.id.done, 0, getString(R.string.done))
                        .setIcon(R.drawable.ic_white_check)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // A query typed before the data has loaded is dropped, and processExercisesResponse resets
        // the filter to empty when the data arrives.
        if (adapter != null && adapter.canShowData()) {
            ((ExerciseGroupDataSource) adapter).setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean open) {
        // updateNavbarUi skips the menu refresh while the search view is open, so closing the
        // search view catches up.
        if (!open) {
            supportInvalidateOptionsMenu();
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While searching, Done only collapses the search view. Otherwise the ids are copied and
        // joined with commas, so 12 and 40 become 12,40, and sent as an add of exercises, which
        // falls to the delegate branch of selected().
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
                selected("add", "exercises", StringUtils.join(new ArrayList<Long>(selectedExerciseIds), ","));
            }
            // 1 = POP_BACK_STACK_INCLUSIVE
            getFragmentManager().popBackStack(getTag(), 1);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // Title and search hint are set only once the data can be shown.
        if (adapter != null && adapter.canShowData()) {
            updateNavbarUi();
            updateSearchUi();
        }
    }

    private void updateNavbarUi() {
        // Three selected ids give 3 Selected; an empty or absent selection gives All Exercises.
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "All Exercises";
        }
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateSearchUi() {
        mSearchHint = getString(R.string.search_all_exercises);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        // View and toggle come from the row maps built in generateViewModelDebounced, whose value
        // is the exercise id as a string, parsed back with Long.parseLong. A toggle changes the
        // shared id list and the row state, then refreshes the title count. Any other action goes
        // to the fragment tagged delegateTagName and is dropped if none is found.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseId", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            ((ExerciseGroupDataSource) adapter).toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else {
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager()
                    .findFragmentByTag(delegateTagName);
            if (delegate != null) {
                delegate.selected(action, type, value);
            }
        }
    }

    protected void initDataSource() {
        // The fragment acts as both the data source delegate and the selection delegate of the
        // adapter.
        adapter = new ExerciseGroupDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter((ExerciseGroupDataSource) adapter);
    }

    /**
     * Load state is tracked per request id through the base adapter's loading, loaded and failed
     * flags. filteredExercises is what the view model is built from, and allExercises stays null
     * until the first successful response.
     */
    private class ExerciseGroupDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 1;

        private List<Exercise> allExercises;
        private List<Exercise> filteredExercises;

        private List<Long> selectedExerciseIds;

        private String query;

        public ExerciseGroupDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate dataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // Posted 10 ms later on a Handler for the constructing thread, so the request starts
            // only after the constructor has returned and initDataSource has attached the adapter.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    requestData();
                }
            };
            new Handler().postDelayed(myRunnable, 10);
        }

        public void setQuery(String query) {
            this.query = query;

            // An empty or null query restores a copy of the full list in the order the response
            // gave.
            if (StringUtils.stringNullOrEmpty(query)) {
                this.filteredExercises = new ArrayList<Exercise>(this.allExercises);
            } else {
                this.filteredExercises = new ArrayList<Exercise>(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise input) {
                        // A match is a case-insensitive substring of the name or of the other
                        // names; a null field never matches.
                        return (input.getName() != null && input.getName().toLowerCase().contains(query.toLowerCase())) ||
                                (input.getOtherNames() != null && input.getOtherNames().toLowerCase().contains(query.toLowerCase()));
                    }
                }));

                // sort by name length
                Collections.sort(this.filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise o1, Exercise o2) {
                        // Sorts ascending by trimmed name length, with a null name counting as
                        // length 0, so a query of press puts Bench Press (11) before Dumbbell
                        // Shoulder Press (23); Collections.sort is stable, so names of equal
                        // length keep their filter order.
                        String aName = o1.getName() == null ? "" : o1.getName().trim();
                        String bName = o2.getName() == null ? "" : o2.getName().trim();

                        Integer aNameLength = new Integer(aName.length());
                        Integer bNameLength = new Integer(bName.length());

                        return aNameLength.compareTo(bNameLength);
                    }
                });
            }

            // The view model is rebuilt in both branches.
            generateViewModel();
        }

        // Data
        private void requestData() {
            requestExercises();
        }

        private void requestExercises() {
            // A request already in flight for this id is not repeated; the loaded and failed flags
            // are cleared so they describe only this attempt.
            if (!isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                // Begin loading
                setLoading(DATA_SOURCE_REQUEST_EXERCISES);
                clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                notifyDelegateRequestStarted("exercises");

                Map<String,Object> params = new HashMap<String,Object>(){{
                    put("summary", "true");
                    put("fetch_all", "true");
                }};

                Exercise.index(params, Api.HTTPCachePolicy.PriorityCache)
                        // Finish loading
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object o) {
                                // Loading is cleared before processing because canShowData
                                // requires no loading, and generateViewModel would otherwise build
                                // no rows.
                                clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                                // Process response
                                Api.ApiResponse response = (Api.ApiResponse) o;
                                processExercisesResponse((List<Exercise>) response.getResult());

                                // Inform delegate
                                notifyDelegateDataUpdated("exercises");
                            }
                        })
                        // Cancel loading
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object o) {
                                // On failure allExercises keeps its previous value, so a failed
                                // first load leaves canShowData false.
                                clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                            }
                        })
                        // Hide indicators
                        .always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                // Runs after either outcome, so the delegate always hears that the
                                // request has ended.
                                notifyDelegateRequestResolved("exercises");
                            }
                        })
                ;
            }
        }

        // Handle Response
        private void processExercisesResponse(List<Exercise> items) {
            // setQuery with an empty string resets the filter to a full copy of the new list and
            // builds the view model, discarding any query that was active.
            this.allExercises = items;

            setQuery("");

            generateViewModel();
        }

        // View Model

        @Override
        protected void generateViewModelDebounced() {
            // Does nothing until data is loaded; sections is then replaced wholesale with one
            // section headed All Exercises that holds one row per filtered exercise.
            if (canShowData()) {
                this.sections = new ArrayList<Map<String,Object>>();

                List<Map<String,Object>> rows = new ArrayList<Map<String, Object>>();
                for(final Exercise exercise : this.filteredExercises) {
                    rows.add(new HashMap<String, Object>() {{
                        put("type", ExerciseGroupExerciseCellView.class);
                        put("exercise", exercise);
                        put("tap", new HashMap() {{
                            put("action", "view");
                            put("type", "exercise");
                            put("value", "" + exercise.getExerciseId());
                        }});
                        put("toggle", new HashMap() {{
                            put("action", "toggle");
                            put("type", "exercise");
                            put("value", "" + exercise.getExerciseId());
                        }});

                        // Without a selection list, rows are in browsing mode and never selected;
                        // otherwise each row's isSelected mirrors whether its id is in the shared
                        // list.
                        if (selectedExerciseIds == null) {
                            put("isBrowsing", true);
                            put("isSelected", false);
                        } else {
                            put("isBrowsing", false);
                            put("isSelected", ExerciseGroupDataSource.this.selectedExerciseIds.contains(exercise.getExerciseId()));
                        }
                    }});
                }

                this.sections.add(new HashMap<String, Object>() {{
                    put("header", new HashMap<String, Object>() {{
                        put("type", SectionHeaderView.class);
                        put("text", "All Exercises");
                    }});

                    put("rows", rows);
                }});

                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // True only after a response has set allExercises and while no request is loading.
            return (this.allExercises != null && !isLoading());
        }

        public void toggleExerciseWithId(Long exerciseId) {
            // Whether the id is already in the shared list decides between deselect and select.
            if (this.selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // The id must be present in filteredExercises, compared through intValue, or
            // Iterables.find throws NoSuchElementException. The flat index is converted to a
            // section and row, and only that row map's isSelected is changed in place; no
            // notifyDataSetChanged is called here.
            this.selectedExerciseIds.add(exerciseId);
            Exercise exercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int exerciseIndex = this.filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) this.sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = rows.get(rowIndex);
            rowItem.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // remove takes the Long as an object, so it removes the id by value rather than by
            // index; the row is then found and cleared the same way as in selectExerciseWithId.
            this.selectedExerciseIds.remove(exerciseId);
            Exercise exercise = Iterables.find(this.filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise item) {
                    return item.getExerciseId().intValue() == exerciseId.intValue();
                }
            });

            int exerciseIndex = this.filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(exerciseIndex);
            int rowIndex = getRowIndex(exerciseIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) this.sections.get(sectionIndex).get("rows");
            Map<String, Object> rowItem = rows.get(rowIndex);
            rowItem.put("isSelected", false);
        }
    }
}
