/*
 * Shows one workout of a training plan as a sticky-header list: one section per block with a row
 * per exercise, plus a final section for the workout's description when it has one. The inner data
 * source loads the plan and picks the workout by planWorkoutId. It then fetches every exercise
 * that workout references in parallel, and only after that builds the rows. Tapping a row sends an
 * action back to the fragment through selected, which decodes the block and exercise position to
 * open that exercise. The bottom bar's log button opens the logging screen for the same plan,
 * workout and date.
 */
package com.jallafen.android.common.fragments.plans;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.plans.PlanWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PlanWorkoutFragment extends ContentFragment {

    private static final String TAG = "PlanWorkoutFragment";

    /**
     * Filled from the fragment arguments under the same key name, as PlanWorkoutsFragment.selected
     * builds them; passed on both to the data source and to the logging screen.
     */
    @PIArg
    private Long planId;

    @PIArg
    private Long planWorkoutId;

    /**
     * Date the workout is for; forwarded to the logging screen and set to the current time in
     * onCreate when no argument supplies it.
     */
    @PIArg
    private DateTime date;

    @PIView
    private StickyListHeadersListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plan_workout;
        mTitle = getString(R.string.workout_details);
        if (date == null) {
            date = new DateTime();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyTextView.setText("No exercises found");
        // An adapter that survives from an earlier view of this fragment and can already show its
        // workout is reattached to the new list and drawn at once; otherwise a fresh data source
        // is created, which starts its own loading.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter((PlanWorkoutDataSource) adapter);
            updateMainUi();
        }
        else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The log screen gets the same date, plan and workout this screen shows, under the
                // same key names this fragment's own arguments use.
                bundle.putSerializable("date", date);
                bundle.putLong("planId", planId);
                bundle.putLong("planWorkoutId", planWorkoutId);
                replaceFragment(LogWorkoutFragment.class, bundle, true, getString(R.string.tag_log_workout));
            }
        });

        // Reports a screen view to the Tag Manager data layer each time the fragment resumes, not
        // only on first display.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "PlanWorkoutFragment"));
    }


    // Override Methods

    @Override
    protected void updateMainUi()
    {
        super.updateMainUi();
        if (adapter != null && !adapter.canShowData()) {
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("view") && type.equals("exercise")) {
            // value has the form blockIndex:exerciseIndex, set as the row's tap value in
            // generateViewModelDebounced; for example 1:2 means the third exercise of the second
            // block. Both indices are looked up again in the current workout to find the exercise
            // id to open.
            String[] tokens = value.split(":");
            Integer blockIndex = Integer.parseInt(tokens[0]);
            Integer exerciseIndex = Integer.parseInt(tokens[1]);
            PlanWorkoutBlock planWorkoutBlock = getAdapter().planWorkout.getBlocks().get(blockIndex);
            PlanWorkoutBlockExercise planWorkoutBlockExercise = planWorkoutBlock.getExercises().get(exerciseIndex);
            Bundle args = new Bundle();
            args.putLong("exerciseId", planWorkoutBlockExercise.getExerciseId());
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        }
        else {
            // Any other action is handled by the base fragment.
            super.selected(action, type, value);
        }
    }

    // Data Source

    protected void initDataSource() {
        // The fragment is both the data delegate and the selection delegate, so load progress and
        // row taps come back here; the adapter is set on the list before its delayed first request
        // fires.
        adapter = new PlanWorkoutDataSource(listView.getContext(), this, this, planId, planWorkoutId);
        listView.setAdapter((PlanWorkoutDataSource) adapter);
    }

    private PlanWorkoutDataSource getAdapter() {
        return (PlanWorkoutDataSource) adapter;
    }

    private class PlanWorkoutDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Keys under which the loading, loaded and failed flags of the two chained requests are
         * tracked separately.
         */
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;

        private PlanWorkout planWorkout;
        private Plan plan;

        /**
         * Fetched exercises keyed by exercise id; null until the first exercise response is
         * processed, then replaced as a whole each time.
         */
        private Map<Long, Exercise> exercises;

        private Long planId;
        private Long planWorkoutId;

        public PlanWorkoutDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, Long planId, Long planWorkoutId) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.planId = planId;
            this.planWorkoutId = planWorkoutId;

            // The first request is posted to a Handler on the constructing thread's looper with a
            // 10 ms delay, so it starts after the constructor returns and after initDataSource has
            // set this adapter on the list.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    requestPlan();
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(runnable, 10);
        }


        private void requestPlan() {
            // A second call while the plan request is in flight is ignored.
            if (!isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                setLoading(DATA_SOURCE_REQUEST_PLAN);
                clearLoaded(DATA_SOURCE_REQUEST_PLAN);
                clearFailed(DATA_SOURCE_REQUEST_PLAN);
                notifyDelegateRequestStarted("plan");
                Plan.show(planId, null, Api.HTTPCachePolicy.PriorityCache)
                   .done(new DoneCallback() {
                       @Override
                       public void onDone(Object result) {
                           // The plan flag is cleared and marked loaded before processing, so that
                           // when processPlanResponse builds rows synchronously (a workout with no
                           // exercises) the plan request no longer counts as loading in
                           // canShowData.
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
                           // Only marks the failure; plan and planWorkout are left as they were.
                           setFailed(DATA_SOURCE_REQUEST_PLAN);
                       }
                   })
                   .always(new AlwaysCallback() {
                       @Override
                       public void onAlways(Promise.State state, Object result, Object rejection) {
                           // Runs whether the request succeeds or fails, so the loading flag is
                           // cleared on both paths and the delegate is always told the plan
                           // request has resolved.
                           clearLoading(DATA_SOURCE_REQUEST_PLAN);
                           notifyDelegateRequestResolved("plan");
                       }
                   });
            }
        }

        private void processPlanResponse(Plan item) {
            plan = item;
            // Chains the second request: the exercise ids come from the chosen workout, so
            // exercises are fetched only once the plan is known.
            planWorkout = plan.workoutWithId(planWorkoutId);
            requestExercises(planWorkout.allExerciseIds());
        }


        private void requestExercises(List<Long> exerciseIds) {
            if (!isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                // With no ids nothing is fetched and no loading flag is set; the view model is
                // built at once from an empty exercise map.
                if (exerciseIds.size() < 1) {
                    processExercisesResponse(null);
                }
                else {
                    // One request per id, all started before the combined promise is made, so they
                    // run side by side; a repeated id is requested once per occurrence.
                    List<Promise> promises = new ArrayList<>();
                    for (Long exerciseId : exerciseIds) {
                        Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.PriorityCache);
                        promises.add(promise);
                    }

                    setLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                    clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                    notifyDelegateRequestStarted("exercises");

                    DeferredManager dm = new DefaultDeferredManager();
                    // The combined promise resolves only after every exercise request has
                    // resolved, and is rejected as soon as any one fails, in which case done never
                    // runs and no exercise is kept.
                    dm.when(promises.toArray(new Promise[promises.size()]))
                            .done(new DoneCallback<MultipleResults>() {
                                @Override
                                public void onDone(MultipleResults results) {
                                    List<Exercise> items = new ArrayList<>();
                                    // Results come back in the order the promises were passed,
                                    // which is the order of the workout's exercise ids.
                                    for (OneResult result : results) {
                                        Api.ApiResponse response = (Api.ApiResponse) result.getResult();
                                        Exercise exercise = (Exercise) response.getResult();
                                        items.add(exercise);
                                    }

                                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                                    processExercisesResponse(items);
                                    notifyDelegateDataUpdated("exercises");
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object rejection) {
                                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                                }
                            })
                            .always(new AlwaysCallback() {
                                @Override
                                public void onAlways(Promise.State state, Object result, Object rejection) {
                                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                    notifyDelegateRequestResolved("exercises");
                                }
                            });
                }
            }
        }

        private void processExercisesResponse(List<Exercise> exercises) {
            // The map is rebuilt on every call; null input leaves it empty, and if two exercises
            // share an id the later one wins.
            this.exercises = new HashMap<>();
            if (exercises != null) {
                for (Exercise exercise : exercises) {
                    this.exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            // Rows are built only once planWorkout is set and no request is loading.
            if (canShowData()) {
                sections = new ArrayList<>();

                for (int i = 0; i < planWorkout.getBlocks().size(); i++) {
                    final PlanWorkoutBlock planWorkoutBlock = planWorkout.getBlocks().get(i);

                    // The rows list is placed in its section before it is filled; the section
                    // holds the same list, so rows added below appear in it. Locals used inside
                    // the double-brace maps are final because those anonymous subclasses capture
                    // them.
                    final List<Map<String, Object>> rows = new ArrayList<>();
                    sections.add(new HashMap<String, Object>() {{
                        put("rows", rows);
                    }});

                    for (int j = 0; j < planWorkoutBlock.getExercises().size(); j++) {
                        final PlanWorkoutBlockExercise planWorkoutBlockExercise = planWorkoutBlock.getExercises().get(j);
                        // An exercise id missing from the map gives null here, and that null is
                        // stored as the row's exercise.
                        final Exercise exercise = exercises.get(planWorkoutBlockExercise.getExerciseId());

                        // Encodes the block and exercise position for selected; the second
                        // exercise of the first block gets 0:1.
                        final String itemId = i + ":" + j;
                        rows.add(new HashMap<String, Object>() {{
                            put("type", PlanWorkoutBlockExerciseCellView.class);
                            put("planWorkoutBlock", planWorkoutBlock);
                            put("planWorkoutBlockExercise", planWorkoutBlockExercise);
                            put("exercise", exercise);
                            put("planWorkoutHasSpecialBlocks", planWorkout.getHasSpecialBlocks());
                            put("tap", new HashMap<String, Object>() {{
                                put("action", "view");
                                put("type", "exercise");
                                put("value", itemId);
                            }});
                        }});
                    }
                }

                // The description, when present, goes in its own section after all block sections.
                // For example, blocks of 2 and 1 exercises plus a description give three sections:
                // rows tapped as 0:0 and 0:1, a row tapped as 1:0, then one description row.
                if (StringUtils.stringNotNullOrEmpty(planWorkout.getWorkoutDescription())) {
                    final List<Map<String, Object>> rows = new ArrayList<>();
                    sections.add(new HashMap<String, Object>() {{
                        put("rows", rows);
                    }});

                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlanWorkoutDescriptionCellView.class);
                        put("workout", planWorkout);
                    }});
                }

                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // True only when the workout has been resolved from the plan and no request is in
            // flight, so the list is not shown while exercises are still loading.
            return (planWorkout != null) && !isLoading();
        }
    }
}
