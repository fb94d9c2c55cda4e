/*
 * Shows a single logged workout as a list with sticky headers. Above the list sit a summary view
 * and a stats view, and below it a footer for gym, tagged users and mood. The nested data source
 * loads the workout, then every exercise it refers to, and turns them into sections: one per block
 * exercise, each holding set rows and a summary row, plus an optional notes section. The public
 * setters change the loaded workout in place and call saveWorkout. That call sends an update, and
 * on success the data source swaps in the server's copy and the footer is refreshed. The
 * navigation drawer stays locked from onCreate until onDestroy.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.user.UserWorkoutStatsView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseHeaderView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseSetCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsBlockExerciseSummaryCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutDetailsNotesCellView;
import com.jallafen.android.common.views.workouts.UserWorkoutSummaryView;
import com.jallafen.android.common.views.workouts.WorkoutDetailsFooterView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the footer's responder, so the footer's gym, tag-users and mood actions land in
 * onTagGym, onTagUsers and onMood.
 */
public class UserWorkoutFragment extends ContentFragment implements WorkoutDetailsFooterView.Responder {
    private static final String TAG = "UserWorkoutDetailsFrag";

    /**
     * Id of the workout to show. It is annotated for argument loading and is read by
     * initDataSource and the edit menu handler.
     */
    @PIArg
    private Long userWorkoutId;

    //dialogs
    private LoadingDialog mDialog;

    /**
     * The annotation marks this field for view binding by the inflater library. Its summary and
     * stats header views and its footer view are created in onViewCreated.
     */
    @PIView
    private StickyListHeadersListView listView;
    private UserWorkoutSummaryView summaryView;
    private UserWorkoutStatsView statsView;
    private WorkoutDetailsFooterView footerView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The argument-loading flag is set before super.onCreate, so it is already in place while
        // the base class runs its creation steps.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Locks the drawer for the whole life of the fragment. The matching unlock is in
        // onDestroy, so the two calls must stay paired.
        getMainActivity().getDrawerLayoutModule().setLocked(true);

        mLayout = R.layout.fragment_user_workout_details;

        mTitle = getString(R.string.workout_details);
        // One dialog is built here and reused by every save. saveWorkout shows it and the save's
        // always-callback dismisses it.
        mDialog = new LoadingDialog(getMainActivity())
                .setMessage(getString(R.string.alert_updating_workout))
                .setFinalMessage(getString(R.string.alert_updated_workout));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Blanks the inherited empty-state text so nothing shows while the first request is
        // pending.
        emptyTextView.setText("");

        // The summary view is added before the stats view, so the summary sits on top. Both
        // headers and the footer are attached before any adapter is set on the list.
        summaryView = new UserWorkoutSummaryView(listView.getContext());
        listView.addHeaderView(summaryView);

        statsView = new UserWorkoutStatsView(listView.getContext());
        statsView.setBackgroundResource(android.R.color.white);
        listView.addHeaderView(statsView);

        footerView = new WorkoutDetailsFooterView(listView.getContext());
        footerView.setResponder(this);
        listView.addFooterView(footerView);

        // If an adapter already exists and can show data, as when the view is rebuilt after the
        // fragment returns, it is reattached and no reload happens. Otherwise a new data source is
        // built, and it starts its own request.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            updateMainUi();
        } else {
            initDataSource();
            updateMainUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        // Pushes a screenView event with this screen's name to the Tag Manager data layer each
        // time the fragment resumes.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "UserWorkoutFragment"));
    }

    @Override
    public void onDestroy() {
        getMainActivity().getDrawerLayoutModule().setLocked(false);

        super.onDestroy();
    }

    @Override
    public void actionBarForFragment(final boolean isUp) {
        super.actionBarForFragment(isUp);
        // The back caret and hidden bottom bar apply only when isUp is false.
        if (!isUp) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Share is switched on before super builds the menu, so the base menu includes it.
        setShowShare(true);

        super.onCreateOptionsMenu(menu, inflater);

        // The edit and notes items are added only while the drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.edit, 0, getString(R.string.edit))
                .setIcon(R.drawable.ic_wrench).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, R.id.notes, 0, getString(R.string.log_notes))
                .setIcon(R.drawable.ic_notes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The items at positions 1 and 2 are first reset to full opacity (0xFF of 255). They
            // are then disabled and dimmed to 126 while the workout is not yet showable. Because
            // updateToolbarUi invalidates the menu once data loads, this check runs again and the
            // items come back enabled.
            menu.getItem(1).getIcon().setAlpha(0xFF);
            menu.getItem(2).getIcon().setAlpha(0xFF);
            if (adapter == null || !adapter.canShowData()) {
                menu.getItem(1).setEnabled(false);
                menu.getItem(1).getIcon().setAlpha(126);
                menu.getItem(2).setEnabled(false);
                menu.getItem(2).getIcon().setAlpha(126);
            }
            // Wires menu clicks to the methods annotated as menu handlers in this fragment, such
            // as the edit and notes handlers below.
            PowerInflater.setNativeOnMenuItemClicks(UserWorkoutFragment.this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickEdit(MenuItem item) {
        Bundle bundle = new Bundle();
        // The edit screen gets only the workout id.
        bundle.putLong("userWorkoutId", userWorkoutId);
        replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
    }

    @PIMenuMethod
    private void onMenuItemClickNotes() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("workout", true);
        // The notes screen gets the whole loaded workout as a serializable, together with a flag
        // marking it as workout notes.
        bundle.putSerializable("userWorkout", getAdapter().getUserWorkout());
        replaceFragment(NotesFragment.class, bundle, true, getString(R.string.tag_notes));
    }

    @Override
    public void onTagGym() {
        // Each footer action runs only when the login and network check passes. The workout's
        // current gym, buddies or mood is passed to the selection screen.
        if (canPerformActionWithLoggedInAndNetwork()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("gym", getAdapter().getUserWorkout().getGym());
            replaceFragment(SelectGymFragment.class, bundle, true, getString(R.string.tag_select_gym));
        }
    }

    @Override
    public void onTagUsers() {
        if (canPerformActionWithLoggedInAndNetwork()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("users", getAdapter().getUserWorkout().getBuddys());
            replaceFragment(TagUsersFragment.class, bundle, true, getString(R.string.tag_tag_users));
        }
    }

    @Override
    public void onMood() {
        if (canPerformActionWithLoggedInAndNetwork()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("mood", getAdapter().getUserWorkout().getMood());
            replaceFragment(SelectMoodFragment.class, bundle, true, getString(R.string.tag_select_mood));
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        // The summary, toolbar, stats and footer are refreshed only once the data source reports
        // it can show data. Before that, only the base class update runs.
        if (adapter != null && adapter.canShowData()) {
            summaryView.setUserWorkout(getAdapter().getUserWorkout());
            updateToolbarUi();
            updateStatsUi();
            updateFooterUi();
        }
    }

    protected void updateToolbarUi() {
        Activity activity = getActivity();
        if (activity != null) {
            // Invalidating the menu makes onCreateOptionsMenu run again, which is where the edit
            // and notes items get re-enabled.
            activity.invalidateOptionsMenu();
            if (adapter != null && adapter.canShowData()) {
                // The share text is the workout name, a comma and a space, then its link.
                mShareText = getAdapter().getUserWorkout().getName() + ", " + getAdapter().getUserWorkout().getLink();
            }
        }
    }

    protected void updateStatsUi() {
        if (getAdapter() != null && getAdapter().getUserWorkout() != null && statsView != null) {
            statsView.setStats(getAdapter().getUserWorkout());
        }
    }

    protected void updateFooterUi() {
        if (getAdapter() != null && getAdapter().getUserWorkout() != null && footerView != null) {
            footerView.setUserWorkout(getAdapter().getUserWorkout());
        }
    }

    @Override
    public void selected(final String action, final String type, final String value) {
        // Header taps carry the action "toggle", the type "section" and the section index as a
        // string, as set up in generateViewModelDebounced. Any other selection goes to the base
        // class. A value that is not numeric makes the Long constructor throw
        // NumberFormatException.
        if (action.equals("toggle") && type.equals("section")) {
            Long section = new Long(value);
            getAdapter().toggleSectionVisibility(section);
        } else {
            super.selected(action, type, value);
        }
    }

    protected void initDataSource() {
        // The fragment acts as both the data source delegate and the selection delegate. The field
        // is set before setAdapter, so callbacks that go through getAdapter() see the new
        // instance.
        adapter = new UserWorkoutDetailsDataSource(listView.getContext(), this, this, userWorkoutId);
        listView.setAdapter(adapter);
    }

    public void setTaggedUsers(ArrayList<UserObject> taggedUsers) {
        // A null list is treated as empty, which clears every buddy on the workout before it is
        // saved.
        if (taggedUsers == null) {
            taggedUsers = new ArrayList<>();
        }
        ArrayList<Long> buddys = new ArrayList<>();
        for(UserObject user : taggedUsers) {
            // Only user ids are kept. Each id is boxed into the Long list that the workout stores.
            buddys.add(new Long(user.getId()));
        }
        getAdapter().getUserWorkout().setBuddys(buddys);
        saveWorkout();
    }

    public void setMood(UserWorkoutObject.Mood selectedMood) {
        if (selectedMood != null) {
            // A mood is stored by its enum ordinal, so the third constant is stored as 2. Null is
            // stored as -1.
            getAdapter().getUserWorkout().setMood(new Long(selectedMood.ordinal()));
        } else {
            getAdapter().getUserWorkout().setMood(-1L);
        }
        saveWorkout();
    }

    public void setGym(long gymId) {
        getAdapter().getUserWorkout().setGymId(gymId);
        saveWorkout();
    }

    public void setWorkoutNotes(long weight, String notes) {
        getAdapter().getUserWorkout().setBodyWeight(weight);
        getAdapter().getUserWorkout().setNotes(notes);
        saveWorkout();
    }

    private void saveWorkout() {
        // With no connection the user gets the no-network message and nothing is sent, although
        // the change is already applied to the in-memory workout.
        if (!NetworkUtils.haveNetworkConnection(getActivity())) {
            showNoNetworkConnection();
        } else {
            // The data source's own done-callback, which installs the server's workout, was
            // registered on this promise first. So it runs before updateFooterUi here, and the
            // footer shows the saved copy.
            mDialog.show();
            getAdapter().saveWorkout()
                    .then(new DoneCallback() {
                        @Override
                        public void onDone(Object response) {
                            updateFooterUi();
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object response) {
                            Log.i(TAG, "" + response);
                            // The failure dialog is shown only while the fragment still has a main
                            // activity. The response is logged either way.
                            if (getMainActivity() != null) {
                                getMainActivity().getDialogModule().makeDialog(getString(R.string.updating_workout_failed), getString(R.string.update_failure_title), null);
                            }
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // The loading dialog is dismissed on success and on failure alike.
                            mDialog.dismiss();
                        }
                    });
        }
    }

    /* data source */
    private UserWorkoutDetailsDataSource getAdapter() {
        // The inherited adapter field is cast to the concrete data source. It returns null until
        // initDataSource has run.
        return (UserWorkoutDetailsDataSource)adapter;
    }

    /**
     * Holds the loaded workout and the exercises it uses. It builds the section maps that the base
     * adapter renders: each section has a "rows" list and may have a "header" map, and each item
     * names its view class under "type".
     */
    private class UserWorkoutDetailsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
        // Data Source Requests
        private static final int DATA_SOURCE_REQUEST_USER_WORKOUT = 1;
            /**
             * Request ids used as keys for the inherited loading, loaded and failed state, one id
             * per kind of request.
             */
            private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;

            private Long userWorkoutId;
            private UserWorkout userWorkout;
            /**
             * Maps each exercise id to its fetched exercise. It is replaced whole on each exercise
             * response, and a header gets null for any id missing from it.
             */
            private Map<Long, Exercise> exercises;

            public UserWorkoutDetailsDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long userWorkoutId) {
                super(context, dataSourceDelegate, selectionDelegate);
                this.userWorkoutId = userWorkoutId;
                exercises = new HashMap<>();

                // The first request is posted on a Handler rather than called directly, so it runs
                // after the constructor returns and after initDataSource has stored and attached
                // the adapter. The Handler binds to the constructing thread's Looper.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        requestUserWorkout();
                    }
                };
                new Handler().postDelayed(run, 10);
            }

            /* properties */
        public UserWorkout getUserWorkout() {
            return userWorkout;
        }

        /**
         * Used after a successful save. It replaces the workout and rebuilds the view model, but
         * keeps the current exercise map.
         */
        public void setUserWorkout(UserWorkout userWorkout) {
            this.userWorkout = userWorkout;
            generateViewModel();
        }

        /* networking */
        private void requestUserWorkout() {
            // If a workout request is already in flight, the call does nothing. Otherwise the
            // loading flag is set and the loaded and failed flags for this request are cleared
            // before the delegate is told it has started.
            if (!isLoading(DATA_SOURCE_REQUEST_USER_WORKOUT)) {
                setLoading(DATA_SOURCE_REQUEST_USER_WORKOUT); clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT); clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);
                notifyDelegateRequestStarted("userWorkout");

                Map<String, Object> params = new HashMap<>();
                params.put("all_fields", true);
                // Asks for all fields and prefers the cache.
                UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object response) {
                                // Loading is cleared before processing, so while the exercises
                                // request is being set up this request no longer counts as
                                // loading. The delegate is told data changed only after the
                                // workout is stored.
                                clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT); setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT);
                                Api.ApiResponse userWorkoutResponse = (Api.ApiResponse) response;
                                UserWorkout userWorkout = (UserWorkout) userWorkoutResponse.getResult();
                                processUserWorkoutResponse(userWorkout);
                                notifyDelegateDataUpdated("userWorkout");
                            }
                        })
                        .fail(new FailCallback() {
                            @Override
                            public void onFail(Object response) {
                                // On failure the request is only marked failed. The
                                // always-callback below still clears loading and tells the
                                // delegate the request resolved.
                                setFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);
                            }
                        })
                        .always(new AlwaysCallback() {
                            @Override
                            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
                                notifyDelegateRequestResolved("userWorkout");
                            }
                        });
            }
        }

        private void processUserWorkoutResponse(UserWorkout workout) {
            // The workout is stored before its exercises are fetched, so canShowData can pass even
            // before the exercise map is filled.
            userWorkout = workout;
            requestExercises(userWorkout.allExerciseIds());
        }

        private void requestExercises(List<Long> exerciseIds) {
            if (!isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                // A workout with no exercises skips the network. It goes straight to building the
                // view model with an empty exercise map.
                if (exerciseIds.size() < 1) {
                    processExercisesResponse(null);
                } else {
                    List<Promise> promises = new ArrayList<>();
                    for (Long exerciseId : exerciseIds) {
                        // One request is made per id, each preferring the cache. The request ids
                        // are created before the loading flags are set.
                        Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.PriorityCache);
                        promises.add(promise);
                    }

                    // The loading, loaded and failed flags are reset only when requests are
                    // actually sent, not on the empty path above.
                    setLoading(DATA_SOURCE_REQUEST_EXERCISES); clearLoaded(DATA_SOURCE_REQUEST_EXERCISES); clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                    notifyDelegateRequestStarted("exercises");

                    // The combined promise resolves only when every exercise request resolves, and
                    // fails as soon as any one of them fails. So a single bad exercise means no
                    // map is built at all.
                    DeferredManager dm = new DefaultDeferredManager();
                    dm.when(promises.toArray(new Promise[promises.size()]))
                            .done(new DoneCallback<MultipleResults>() {
                                @Override
                                public void onDone(MultipleResults results) {
                                    // Each result is unwrapped from its API response. Their order
                                    // does not matter, because the map below is keyed by exercise
                                    // id.
                                    List<Exercise> exercises = new ArrayList<>();
                                    for (OneResult result : results) {
                                        Api.ApiResponse exerciseResponse = (Api.ApiResponse)result.getResult();
                                        Exercise exercise = (Exercise)exerciseResponse.getResult();
                                        exercises.add(exercise);
                                    }
                                    // Loading is cleared before the view model is built, so
                                    // canShowData is not held back by this request.
                                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES); setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                                    processExercisesResponse(exercises);
                                    notifyDelegateDataUpdated("exercises");
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object response) {
                                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                                }
                            })
                            .always(new AlwaysCallback() {
                                @Override
                                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                    notifyDelegateRequestResolved("exercises");
                                }
                            });
                }
            }
        }

        private void processExercisesResponse(List<Exercise> arrayList) {
            // The map is rebuilt from scratch. A null list, from the empty path, leaves it empty.
            // If the same id appears twice, the later exercise replaces the earlier one.
            exercises = new HashMap<>();
            if (arrayList != null) {
                for (Exercise exercise : arrayList) {
                    exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            generateViewModel();
        }

        /* sections mapping */
        @Override
        protected void generateViewModelDebounced() {
            // Nothing is rebuilt until a workout is loaded and no request is loading. Sections are
            // produced in block order, then in exercise order within each block.
            if ( canShowData() ) {
                sections = new ArrayList<Map<String,Object>>();
                for ( int i=0; i < userWorkout.getBlocks().size(); i++ ) {
                    final UserWorkoutBlock userWorkoutBlock = userWorkout.getBlocks().get(i);
                    for (int j = 0; j < userWorkoutBlock.getExercises().size(); j++) {
                        final UserWorkoutBlockExercise userWorkoutBlockExercise = userWorkoutBlock.getExercises().get(j);
                        final List<Map<String, Object>> rows = new ArrayList<>();
                        // Each block exercise becomes one section. Its header starts expanded and
                        // carries the block, the block exercise, the fetched exercise and the
                        // workout-wide special-blocks flag.
                        sections.add(new HashMap<String, Object>() {
                            {
                                put("rows", rows);
                                put(
                                    "header", new HashMap<String, Object>() {{
                                        put("type", UserWorkoutDetailsBlockExerciseHeaderView.class);
                                        put("expanded", true);
                                        put("userWorkoutBlock", userWorkoutBlock);
                                        put("userWorkoutBlockExercise", userWorkoutBlockExercise);
                                        // This is null when the exercise was not fetched, for
                                        // example when the map is empty.
                                        put("exercise", exercises.get(userWorkoutBlockExercise.getExerciseId()));
                                        put("workoutHasSpecialBlocks", userWorkout.getHasSpecialBlocks());
                                        put(
                                            "tap", new HashMap<String, Object>() {{
                                                put("action", "toggle");
                                                put("type", "section");
                                                // This map is built before sections.add runs, so
                                                // sections.size() here is the index the new section
                                                // will take. The first section gets "0", the second
                                                // "1", and so on, which matches what
                                                // toggleSectionVisibility looks up.
                                                put("value", "" + sections.size());
                                            }}
                                        );
                                    }}
                                );
                            }
                        });

                        for (int k = 0; k < userWorkoutBlockExercise.getSets().size(); k++) {
                            final UserWorkoutBlockExerciseSet userWorkoutBlockExerciseSet = userWorkoutBlockExercise.getSets().get(k);
                            // Every set row except the last shows a separator. With three sets,
                            // rows 0 and 1 get true and row 2 gets false.
                            final Boolean shouldShowSeparator = (k < userWorkoutBlockExercise.getSets().size() - 1);
                            rows.add(new HashMap<String, Object>() {
                                {
                                    put("type", UserWorkoutDetailsBlockExerciseSetCellView.class);
                                    put("userWorkoutBlock", userWorkoutBlock);
                                    put("userWorkoutBlockExerciseSet", userWorkoutBlockExerciseSet);
                                    put("shouldShowSeparator", shouldShowSeparator);
                                }
                            });
                        }

                        // After the set rows, each section ends with one summary row for the block
                        // exercise.
                        rows.add(new HashMap<String, Object>() {
                            {
                                put("type", UserWorkoutDetailsBlockExerciseSummaryCellView.class);
                                put("userWorkoutBlock", userWorkoutBlock);
                                put("userWorkoutBlockExercise", userWorkoutBlockExercise);
                            }
                        });
                    }

                }

                // A notes section is added only when the notes are non-null and non-empty. It has
                // a single notes row and no header map.
                if (userWorkout.getNotes() != null && userWorkout.getNotes().length() > 0) {
                    final List<Map<String, Object>> rows = new ArrayList<>();
                    sections.add(new HashMap<String, Object>() {
                        {
                            put("rows", rows);
                        }
                    });
                    // The rows list is filled after it has been put in the section, which works
                    // because the section holds a reference to the same list.
                    rows.add(new HashMap<String, Object>() {
                        {
                            put("type", UserWorkoutDetailsNotesCellView.class);
                            put("userWorkout", userWorkout);
                        }
                    });
                }

                // After assigning our Data Source Dictionary [sections] we must call [notifyDataSetChanged] so that the [ListView]'s delegate connects!
                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // Data can be shown only once a workout is stored and the inherited isLoading()
            // reports false.
            return userWorkout != null && !isLoading();
        }

        public void toggleSectionVisibility(Long section) {
            // The index counts sections as built in generateViewModelDebounced. Only headers whose
            // type is the block-exercise header view have their expanded flag flipped, and the
            // list is then refreshed.
            Map<String, Object> sectionObject = sections.get(section.intValue());
            Map<String, Object> headerObject = (Map<String, Object>)sectionObject.get("header");
            Class itemType = (Class)headerObject.get("type");
            if (itemType == UserWorkoutDetailsBlockExerciseHeaderView.class) {
                headerObject.put(
                        "expanded",
                        !(Boolean)headerObject.get("expanded")
                        );
                // After modifying our Data Source Dictionary [sections] we must call [notifyDataSetChanged] so that the [ListView]'s delegate connects!
                notifyDataSetChanged();
            }
        }

        private Promise saveWorkout() {
            // Reads the workout through the fragment's getAdapter(), which is this same instance.
            UserWorkout workout = getAdapter().getUserWorkout();
            UserWorkoutFormObject form = new UserWorkoutFormObject(workout);
            // The form is deep-copied by serialization before the submission JSON is built from
            // the copy.
            UserWorkoutFormObject clone = SerializationUtils.clone(form);
            JSONObject params = clone.getSubmissionJson();
            // The JSON string, with null values written, is used only for the log line. The
            // JSONObject itself is what gets sent.
            String jsonParams = JSON.toJSONString(params, SerializerFeature.WriteMapNullValue);
            Log.i("ScreenDataSourceAdapter", "params: " + jsonParams);
            // The done-callback is attached here, and the same promise is returned, so the
            // fragment can add its own callbacks after it.
            return UserWorkout.update(userWorkoutId, params).done(
                    new DoneCallback() {
                        @Override
                        public void onDone(Object response) {
                            Api.ApiResponse apiResponse = (Api.ApiResponse) response;
                            UserWorkout userWorkout = (UserWorkout) apiResponse.getResult();
                            // The server's copy replaces the local workout and the sections are
                            // rebuilt from it.
                            setUserWorkout(userWorkout);
                        }
                    });
        }

    }

}
