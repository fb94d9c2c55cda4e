/*
 * Lets the user log a workout from an in-progress form, which the inner LogWorkoutDataSource
 * builds in one of three ways: from a form passed in, from a plan workout on a given date, or from
 * an existing user workout. The data source fetches the plan, user workout and exercises through
 * jdeferred promises, builds a UI-neutral form object, and turns it into list sections whose rows
 * carry tap and swipe actions. Those actions come back through selected, which opens or changes
 * exercises and re-saves the form to the shared in-progress cache after most edits. The Log button
 * checks completion, then queues the form offline or submits a create or update request.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.log.LogWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutHeaderView;
import com.jallafen.android.common.views.plans.PlanWorkoutDescriptionCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NetworkUtils;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;
import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Fragment that owns the list, header stats view and menu, and acts as both data-source and
 * selection delegate of its adapter. It also receives edits from LogWorkoutEditFragment. The
 * adapter's workoutForm, not the field of the same name here, is the live form that every action
 * reads and saves.
 */
@SuppressWarnings({"unchecked", "unused"})
public class LogWorkoutFragment extends ContentFragment implements LogWorkoutEditFragment.EditWorkoutDelegate {

    // Log tag for the submitted params and for failed create and update requests.
    private static final String TAG = "LogWorkoutFragment";

    // planId, planWorkoutId and date are used together: initDataSource takes the plan path only
    // when all three are non-null.
    @PIArg private Long planId;
    @PIArg private Long planWorkoutId;
    // Passed to the form built from the plan workout, and so becomes the date of the logged
    // workout.
    @PIArg private DateTime date;
    // When non-null and no form is given, the workout is loaded from this id, and logging updates
    // it instead of creating a new one.
    @PIArg private Long userWorkoutId;

    // Some of these view fields are null-checked before use, but updateStatusUi reads listView
    // without a check, so it must run only after the view exists.
    @PIView private ListView listView;
    @PIView private LogWorkoutHeaderView logWorkoutHeaderView;
    @PIView private View emptyHintView;
    // Highest-priority source in initDataSource. The resume dialog in onViewCreated overwrites it
    // with the cached form when the user accepts.
    @PIArg private UserWorkoutFormObject workoutForm;

    // Progress dialog for the create and update requests; the always callbacks dismiss it whether
    // the request succeeds or fails.
    private LoadingDialog mDialog;

    // Sets layout, title and the progress dialog, and locks the navigation drawer for the life of
    // the fragment; onDestroy unlocks it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        getMainActivity().getDrawerLayoutModule().setLocked(true);
        mLayout = R.layout.fragment_log_workout;
        mTitle = getString(R.string.log_workout);
        // The dialog uses the long request timeout, since a whole workout is sent in one request.
        mDialog = new LoadingDialog(getMainActivity())
        .setMessage(getString(R.string.logging_workout))
        .setFinalMessage(getString(R.string.workout_logged))
        .setTimeOut(AppRequest.LONG_TIMEOUT);
    }

    // Chooses between three starts. If the adapter survived and already has data, it is
    // re-attached as is. Otherwise a form left in the in-progress cache triggers a resume
    // question. With an empty cache, loading starts from the fragment arguments.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list's empty text is blanked; emptyHintView below is the empty state this screen
        // uses.
        emptyTextView.setText("");
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter(adapter);
            // Writes the current form back to the cache so the saved copy matches what is shown
            // again.
            saveUserWorkoutForm(getAdapter().workoutForm);
            updateMainUi();
        } else {
            // Only used as a presence check; the Yes branch reads the cache again when the user
            // answers.
            UserWorkoutFormObject workoutFormToLoad = loadSavedUserWorkoutForm();
            if (workoutFormToLoad != null) {
                getMainActivity().getDialogModule().makeQuestion(
                        getString(R.string.saved_workout_message),
                        getString(R.string.saved_workout_title),
                        getString(R.string.yes),
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes puts the cached form into the workoutForm field so
                                // initDataSource takes its first branch. No erases the cache, so
                                // the data source is built from the plan or user-workout arguments
                                // instead.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    workoutForm = loadSavedUserWorkoutForm();
                                    initDataSource();
                                    updateMainUi();
                                } else {
                                    removeSavedUserWorkoutForm();
                                    initDataSource();
                                    updateMainUi();
                                }
                            }
                        }
                );
            } else {
                initDataSource();
                updateMainUi();
            }

        }
    }

    // Runs on every resume, so the analytics event fires each time the screen returns to the
    // foreground, not just once.
    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        final Context context = getContext();
        TagManager tagManager = TagManager.getInstance(context);
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushes a screenView event with a fixed screen name to the Google Tag Manager data layer.
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "LogWorkoutFragment"));

        // The bottom bar is set up again here and in actionBarForFragment because it belongs to
        // the activity, so another screen may have replaced its button.
        updateBottomBarUi();
    }

    @Override
    public void onDestroy() {
        // The header view keeps form state in static members (see
        // LogWorkoutHeaderView.getWorkoutForm in updateStatsUi). Destroying it here means the next
        // log screen's header is initialized from its own form.
        LogWorkoutHeaderView.destroy();
        // Pairs with the lock set in onCreate.
        getMainActivity().getDrawerLayoutModule().setLocked(false);
        super.onDestroy();
    }

    // Returns true only when the save question was shown, meaning this fragment handles the press.
    // If the cache holds no form it returns false and does nothing.
    @Override
    public boolean onBackPressed() {
        boolean hasLoadedForm = false;
        if (loadSavedUserWorkoutForm() != null) {
            getMainActivity().getDialogModule().makeQuestion(
                    getString(R.string.save_workout_message),
                    getString(R.string.save_workout_title),
                    getString(R.string.yes),
                    getString(R.string.no),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes saves the current form, No erases the cache, and any other
                            // button, here Cancel, only closes the dialog and stays on screen.
                            // Both Yes and No then pop one back-stack entry if the fragment is
                            // still attached.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                saveUserWorkoutForm(getAdapter().workoutForm);
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    fm.popBackStack();
                                }
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                removeSavedUserWorkoutForm();
                                FragmentManager fm = getFragmentManager();
                                if (fm != null) {
                                    fm.popBackStack();
                                }
                            } else {
                                dialog.cancel();
                            }
                        }
                    }
            );
            hasLoadedForm = true;
        }
        return hasLoadedForm;
    }

    // Adds four items in a fixed order (edit, add, notes, favorite). The getItem(0..3) calls below
    // find them by that position, so reordering the add calls changes which item gets disabled.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getMainActivity().isDrawerOpen()) {
            menu
                    .add(0, R.id.edit, 0, getString(R.string.edit))
                    .setIcon(R.drawable.ic_wrench)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu
                    .add(0, R.id.add, 0, getString(R.string.add))
                    .setIcon(R.drawable.ic_nav_add)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu
                    .add(0, R.id.notes, 0, getString(R.string.notes))
                    .setIcon(R.drawable.ic_notes)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The favorite icon is tinted with the main foreground color by SRC_ATOP, which keeps
            // the mask's shape and replaces its color.
            Drawable favoriteDrawable = getResources().getDrawable(R.drawable.favorite_mask);
            favoriteDrawable.setColorFilter(
                    getResources().getColor(R.color.main_foreground_color),
                    PorterDuff.Mode.SRC_ATOP);
            menu
                    .add(0, R.id.star, 0, getString(R.string.favorite))
                    .setIcon(favoriteDrawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Resets every icon to full opacity (255) first, because the menu is rebuilt on each
            // invalidateOptionsMenu and the branches below only ever lower it.
            menu.getItem(0).getIcon().setAlpha(255); // edit
            menu.getItem(1).getIcon().setAlpha(255); // add
            menu.getItem(2).getIcon().setAlpha(255); // notes
            menu.getItem(3).getIcon().setAlpha(255); // favorite

            // Disabled items are drawn at alpha 126 of 255, about half opacity. With data but no
            // exercises only add stays enabled, since there is nothing yet to edit, annotate or
            // favorite. While loading, every item is disabled.
            if (adapter != null && adapter.canShowData()) {
                if (getAdapter().workoutForm.allExerciseIds().size() < 1) {
                    menu.getItem(0).setEnabled(false);
                    menu.getItem(0).getIcon().setAlpha(126);

                    menu.getItem(2).setEnabled(false);
                    menu.getItem(2).getIcon().setAlpha(126);

                    menu.getItem(3).setEnabled(false);
                    menu.getItem(3).getIcon().setAlpha(126);
                }
            } else {
                menu.getItem(0).setEnabled(false);
                menu.getItem(0).getIcon().setAlpha(126);

                menu.getItem(1).setEnabled(false);
                menu.getItem(1).getIcon().setAlpha(126);

                menu.getItem(2).setEnabled(false);
                menu.getItem(2).getIcon().setAlpha(126);

                menu.getItem(3).setEnabled(false);
                menu.getItem(3).getIcon().setAlpha(126);
            }
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    public void actionBarForFragment(boolean drawerOpen) {
        super.actionBarForFragment(drawerOpen);
        showBackCaret(getString(R.string.log_workout));
        updateBottomBarUi();
    }

    // toolbar
    @PIMethod private void onMenuItemClickEdit(MenuItem item) {
        // Sends the live form to the edit screen, which reports changes back through
        // workoutDidChange.
        Bundle editWorkoutArgs = new Bundle();
        editWorkoutArgs.putSerializable("workoutForm", getAdapter().workoutForm);
        replaceFragment(LogWorkoutEditFragment.class, editWorkoutArgs, true,
                getString(R.string.tag_log_workout_edit));
    }

    // Passing this fragment's tag lets the exercise screen find it as its delegate, and
    // browsing=false starts it in picking mode. The add/exercises branch of selected expects the
    // picks as a comma-separated id list.
    @PIMethod private void onMenuItemClickAdd() {
        Bundle args = new Bundle();
        args.putString("delegateTagName", getTag());
        args.putBoolean("browsing", false);
        replaceFragment(ExerciseHomeFragment.class, args, true,
                getString(R.string.tag_exercises));
    }

    @PIMethod private void onMenuItemClickNotes() {
        Bundle args = new Bundle();
        args.putBoolean("workout", true);
        // The key here is "WorkoutForm" with a capital W, unlike the "workoutForm" key used for
        // the edit and log-exercise screens.
        args.putSerializable("WorkoutForm", getAdapter().workoutForm);
        replaceFragment(NotesFragment.class, args, true,
                getString(R.string.tag_notes));
    }

    // The per-part updates run only once the adapter can show data. Before that only the
    // superclass update runs.
    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter != null && adapter.canShowData()) {
            updateToolbarUi();
            updateEmptyHintUi();
            updateStatsUi();
            updateStatusUi();
        }
    }

    protected void updateToolbarUi() {
        Activity activity = getActivity();
        if (activity != null) {
            // Causes onCreateOptionsMenu to run again, so the enabled and disabled states there
            // follow the current exercise count.
            activity.invalidateOptionsMenu();
        }
    }

    // The hint replaces the list only when data has loaded and the form has zero exercises, for
    // example after the last one is deleted or when the plan workout has none.
    protected void updateEmptyHintUi() {
        if (emptyHintView != null && listView != null) {
            if (adapter.canShowData() && getAdapter().workoutForm.allExerciseIds().size() < 1) {
                emptyHintView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyHintView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Recomputes totals on the form, pushes them to the header, then either starts the header on a
    // new form or resumes it on the same one.
    protected void updateStatsUi() {
        if (getAdapter() != null && getAdapter().workoutForm != null) {
            if (adapter != null && adapter.canShowData()) {
                getAdapter().workoutForm.calculateTotals();
            }

            if (logWorkoutHeaderView != null) {
                logWorkoutHeaderView.setStats(getAdapter().workoutForm);

                // initialize if necessary
                UserWorkoutFormObject headerViewCurrentWorkoutForm = getAdapter().workoutForm;

                // Compared by reference, not equals. After workoutDidChange swaps in a new form
                // object the header is initialized again; otherwise it resumes with the state it
                // already holds.
                if (LogWorkoutHeaderView.getWorkoutForm() != headerViewCurrentWorkoutForm) {
                    logWorkoutHeaderView.initialize(headerViewCurrentWorkoutForm);
                } else {
                    logWorkoutHeaderView.resume();
                }
            }
        }
    }

    // Rebinds only the visible exercise cells, so status changes made in place on their forms show
    // without rebuilding the whole list. Other cell types are skipped.
    protected void updateStatusUi() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int i = first; i <= last; i ++) {
            // child views are indexed relative to the first visible row
            Object view = listView.getChildAt(i - first);
            if (view instanceof LogWorkoutBlockExerciseCellView) {
                ItemView cellView = (ItemView) view;
                // Sets the cell's own data on it again to make it redraw from its exercise form,
                // which may have changed while another screen was on top.
                cellView.setData(cellView.getData());
            }
        }
    }

    protected void updateBottomBarUi() {
        // The activity's bottom bar carries the Log button; each call replaces its listener with
        // one bound to this fragment.
        getMainActivity().showBottomBar(getString(R.string.log), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logButtonTapped();
            }
        });
    }

    // selection delegate

    @Override
    public void selected(final String action, String type, String value) {
        // Dispatches row and child-screen actions by the value format each one uses. "log" and
        // "delete" take "block:exercise", e.g. "1:2" for the third exercise of the second block,
        // matching the itemId built in generateViewModelDebounced. "use" takes
        // "block:exercise:exerciseId", e.g. "0:3:42". "add" takes "5,9". A value without enough
        // parts, or with non-numeric parts, throws.
        if (action.equals("log") && type.equals("exercise")) {
            String[] parts = value.split(":");
            Integer blockIndex = Integer.parseInt(parts[0]);
            Integer exerciseIndex = Integer.parseInt(parts[1]);

            // Indexes are used as given, so they must still match the form's current block and
            // exercise lists or get throws.
            UserWorkoutBlockForm blockForm = getAdapter().workoutForm.getBlocks().get(blockIndex);
            UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(exerciseIndex);

            Bundle args = new Bundle();
            args.putSerializable("workoutForm", getAdapter().workoutForm);
            args.putSerializable("blockForm", blockForm);
            args.putSerializable("exerciseForm", exerciseForm);
            // The cast holds because every assignment to the data source's exercises field creates
            // a HashMap.
            args.putSerializable("exercises", (HashMap<Long, Exercise>) getAdapter().getExercises());
            replaceFragment(LogExerciseFragment.class, args,
                    true, getString(R.string.tag_log_exercise));

            // Saved after the log screen is pushed, so the cache holds the form as it was when the
            // exercise was opened.
            saveUserWorkoutForm(getAdapter().workoutForm);
        } else if (action.equals("use") && type.equals("exercise")) {
            String[] parts = value.split(":");
            Integer blockIndex = Integer.parseInt(parts[0]);
            Integer exerciseIndex = Integer.parseInt(parts[1]);
            Long newExerciseId = Long.parseLong(parts[2]);

            // Replaces the exercise only if newExerciseId is one of its alternates. The returned
            // index is ignored here, and on no match (-1) the form is left unchanged.
            getAdapter().replaceExerciseIndex(blockIndex, exerciseIndex, newExerciseId);

            // The pop runs at once rather than later, so the log screen pushed by the recursive
            // call below lands after it, showing the swapped exercise.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            selected("log", "exercise", "" + blockIndex + ":" + exerciseIndex);

            saveUserWorkoutForm(getAdapter().workoutForm);

            updateStatsUi();
            updateStatusUi();

        } else if (action.equals("add") && type.equals("exercises")) {
            // The ids stay strings here; addExercises parses each one. The UI updates run only
            // after all the exercises have loaded and been added to the form.
            List<String> exerciseIds = Arrays.asList(value.split(","));
            getAdapter().addExercises(exerciseIds).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    saveUserWorkoutForm(getAdapter().workoutForm);
                    updateToolbarUi();
                    updateEmptyHintUi();
                }
            });
        } else if (action.equals("delete") && type.equals("exercise")) {
            String[] parts = value.split(":");
            Integer blockIndex = Integer.parseInt(parts[0]);
            Integer exerciseIndex = Integer.parseInt(parts[1]);

            // The data source also drops the block when this removes its last exercise, so later
            // block indexes shift down by one.
            getAdapter().removeExercise(blockIndex, exerciseIndex);

        } else {
            super.selected(action, type, value);
        }
    }

    // LogWorkoutEditFragment.EditWorkoutDelegate

    @Override
    public void workoutDidChange(UserWorkoutFormObject workoutForm) {
        // Takes the edited form as the new live form. Its block view counts are updated before the
        // rows are rebuilt from it.
        getAdapter().workoutForm = workoutForm;
        getAdapter().workoutForm.updateBlockViewCounts();
        getAdapter().generateViewModel();

        // The back press closes the edit screen. updateMainUi then sees a new form object, so the
        // header is initialized again instead of resumed.
        getMainActivity().onBackPressed();

        updateMainUi();
        saveUserWorkoutForm(getAdapter().workoutForm);
    }

    // log workout action

    public void logButtonTapped() {
        // Runs in three stages: require at least one completed exercise; if any others are
        // incomplete, ask whether to drop them; then submit, or queue the form offline. Example: a
        // block with one completed and one pending exercise passes the first check, gets the
        // question, and after Log only the completed one remains.
        Boolean hasCompletedAnExercise = false;
        for (UserWorkoutBlockForm blockForm :
                getAdapter().workoutForm.getBlocks()) {
            for (UserWorkoutBlockExerciseForm exerciseForm :
                    blockForm.getExercises()) {
                if (exerciseForm.formStatus() == UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
                    hasCompletedAnExercise = true;
                    // This break leaves only the inner loop; the outer loop keeps scanning but the
                    // flag is already true.
                    break;
                }
            }
        }
        if (hasCompletedAnExercise) {
            for (UserWorkoutBlockForm blockForm :
                    getAdapter().workoutForm.getBlocks()) {
                for (UserWorkoutBlockExerciseForm exerciseForm :
                        blockForm.getExercises()) {
                    if (exerciseForm.formStatus() != UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED) {
                        // On Log, incomplete exercises are removed and the form is saved.
                        // logButtonTapped is then called again, and now that every exercise is
                        // completed it goes on to submit. The rows are rebuilt after that.
                        getMainActivity().getDialogModule().makeQuestion(
                            "There are one or more exercise(s) that are not yet " +
                            "complete. Continue logging will remove those exercise(s)",
                            "Continue Logging?",
                            getString(R.string.log),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        getAdapter().workoutForm.removeExerciseFormsWithStatusOtherThan(
                                                UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED);
                                        saveUserWorkoutForm(getAdapter().workoutForm);
                                        updateToolbarUi();
                                        updateEmptyHintUi();
                                        logButtonTapped();
                                        getAdapter().generateViewModel();
                                    }
                                }
                            }
                        );
                        // Returning here means only one question is shown per tap, however many
                        // exercises are incomplete.
                        return;
                    }
                }
            }
            
            // With no network the form goes to the offline workouts cache and the in-progress
            // cache is cleared, so the resume question will not offer it again. Nothing is sent
            // from here.
            if (!NetworkUtils.haveNetworkConnection(getMainActivity())) {
                OfflineWorkoutsCache.getSharedInstance().append(getAdapter().workoutForm);
                removeSavedUserWorkoutForm();
                if (getMainActivity() != null) {
                    getMainActivity().getDialogModule().makeDialog(
                        getString(R.string.alert_offline_message),
                        getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getMainActivity() != null) {
                                    // After OK, child fragments are popped and the activity
                                    // handles a back press, but only if the fragment is still
                                    // attached.
                                    getChildFragmentManager()
                                        .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    getMainActivity().onBackPressed();
                                }
                            }
                        }
                    );
                }
                return;
            }

            // The header is stopped before submitting, while the request runs.
            logWorkoutHeaderView.stop();
            // The JSON is built from a deep copy made through Java serialization, so the adapter's
            // form object is not the one passed to getSubmissionJson.
            UserWorkoutFormObject formClone = SerializationUtils.clone(getAdapter().workoutForm);
            JSONObject params = formClone.getSubmissionJson();
            Log.i(TAG, "params: " + params);

            // A loaded user-workout id means an edit, so the workout is updated; otherwise a new
            // one is created.
            if (userWorkoutId != null) {
                updateWorkoutWithId(userWorkoutId, params);
            } else {
                createWorkoutWithParams(params);
            }
        } else {
            getMainActivity().getDialogModule().makeDialog(
                    "You haven't completed any exercises.",
                    "Unable to log workout",
                    null
            );
        }
    }

    // data source

    protected void initDataSource() {
        // Builds the adapter from the first usable source: a given form, then plan, plan workout
        // and date (all three needed), then a user-workout id. If none is set the adapter is left
        // as it was, and updateMainUi shows nothing new.
        if (workoutForm != null) {
            adapter = new LogWorkoutDataSource(
                    listView.getContext(),
                    this,
                    this,
                    workoutForm);
            listView.setAdapter(adapter);
        } else if (planId != null && planWorkoutId != null && date != null) {
            adapter = new LogWorkoutDataSource(
                    listView.getContext(),
                    this,
                    this,
                    planId,
                    planWorkoutId,
                    date);
            listView.setAdapter(adapter);
        } else if (userWorkoutId != null) {
            adapter = new LogWorkoutDataSource(
                    listView.getContext(),
                    this,
                    this,
                    userWorkoutId
            );
            listView.setAdapter(adapter);
        }
    }

    // On success the in-progress cache is cleared first, then the back stack is cleared and
    // replaced by the details screen for the new workout. That navigation runs only if the
    // fragment is still attached to an activity.
    protected void createWorkoutWithParams(JSONObject params) {
        mDialog.show();
        UserWorkout.create(params)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        removeSavedUserWorkoutForm();
                        if (getMainActivity() != null) {
                            Api.ApiResponse response = (Api.ApiResponse) result;
                            UserWorkout userWorkout = (UserWorkout) response.getResult();

                            Bundle args = new Bundle();
                            args.putLong("userWorkoutId", userWorkout.getUserWorkoutId());

                            clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false,
                                    getString(R.string.tag_workout_details));
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        // A failure leaves the in-progress cache intact, so the form can be logged
                        // again.
                        Log.e(TAG, "" + rejection);
                        if (getMainActivity() != null) {
                            getMainActivity().getDialogModule().makeDialog(
                                    getString(R.string.logging_workout_failed),
                                    getString(R.string.logging_workout_failed_title),
                                    null
                            );
                        }

                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        mDialog.dismiss();
                    }
                });
    }

    // Same flow as createWorkoutWithParams but calls update with the existing id, and shows the
    // update-specific failure strings.
    protected void updateWorkoutWithId(Long userWorkoutId, JSONObject params) {
        mDialog.show();
        UserWorkout.update(userWorkoutId, params)
                .done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        removeSavedUserWorkoutForm();
                        if (getMainActivity() != null) {
                            Api.ApiResponse response = (Api.ApiResponse) result;
                            UserWorkout userWorkout = (UserWorkout) response.getResult();

                            Bundle args = new Bundle();
                            args.putLong("userWorkoutId", userWorkout.getUserWorkoutId());

                            clearStackAndReplaceFragment(UserWorkoutFragment.class, args, false,
                                    getString(R.string.tag_workout_details));
                        }
                    }
                })
                .fail(new FailCallback() {
                    @Override
                    public void onFail(Object rejection) {
                        Log.e(TAG, "" + rejection);
                        if (getMainActivity() != null) {
                            getMainActivity().getDialogModule().makeDialog(
                                    getString(R.string.updating_workout_failed),
                                    getString(R.string.update_failure_title),
                                    null
                            );
                        }

                    }
                })
                .always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        mDialog.dismiss();
                    }
                });
    }

    // Adapter that loads the data, builds the form object and turns it into list sections. Loading
    // steps are tracked under the three request keys, and canShowData stays false until a form
    // exists and nothing is loading. Rows hold action maps that the selection delegate, the
    // fragment, receives as action, type and value.
    private class LogWorkoutDataSource extends ScreenDataSourceAdapter
            implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Distinct keys for the loading, loaded and failed flags of each request kind.
         */
        private static final int DATA_SOURCE_REQUEST_PLAN = 1;
        private static final int DATA_SOURCE_REQUEST_EXERCISES = 2;
        private static final int DATA_SOURCE_REQUEST_USER_WORKOUT = 4;

        /**
         * The live form that every fragment action reads and changes. It stays null until a form
         * is passed in, or built from a plan workout or fetched user workout.
         */
        private UserWorkoutFormObject workoutForm;

        private Long planId;
        private Long planWorkoutId;
        private DateTime date;

        private Long userWorkoutId;

        /**
         * plan is set only by processPlanResponse, which runs only when the data source started
         * without a form.
         */
        private Plan plan;
        private PlanWorkout planWorkout;
        /**
         * Maps exercise id to exercise for row binding and for building new exercise forms. It is
         * replaced when exercises load and added to by addExercises.
         */
        private Map<Long, Exercise> exercises;

        /**
         * Plan ids are copied from the given form. requestPlan sees the form and only fetches its
         * exercises, so no plan request is made.
         */
        public LogWorkoutDataSource(Context context,
                                    ScreenDataSourceDelegate dataSourceDelegate,
                                    SelectionDelegate selectionDelegate,
                                    UserWorkoutFormObject workoutForm) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.workoutForm = workoutForm;
            this.planId = this.workoutForm.getWorkoutPlanId();
            this.planWorkoutId = this.workoutForm.getPlanWorkoutId();
            exercises = new HashMap<>();
            Runnable requestPlanRunnable = new Runnable() {
                @Override
                public void run() {
                    requestPlan();
                }
            };
            // Posting the first request means it runs only after the constructor has returned and
            // initDataSource has stored and attached this adapter.
            new Handler().postDelayed(requestPlanRunnable, 10);
        }

        /**
         * Starts the path plan, plan workout, exercises, new form built for the given date.
         */
        public LogWorkoutDataSource(Context context,
                                    ScreenDataSourceDelegate dataSourceDelegate,
                                    SelectionDelegate selectionDelegate,
                                    Long planId,
                                    Long planWorkoutId,
                                    DateTime date) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.planId = planId;
            this.planWorkoutId = planWorkoutId;
            this.date = date;
            exercises = new HashMap<>();

            Runnable requestPlanRunnable = new Runnable() {
                @Override
                public void run() {
                    requestPlan();
                }
            };
            new Handler().postDelayed(requestPlanRunnable, 10);
        }

        /**
         * Starts the path user workout, form from it, exercises.
         */
        public LogWorkoutDataSource(Context context,
                                    ScreenDataSourceDelegate dataSourceDelegate,
                                    SelectionDelegate selectionDelegate,
                                    Long userWorkoutId) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.userWorkoutId = userWorkoutId;
            exercises = new HashMap<>();

            Runnable requestUserWorkoutRunnable = new Runnable() {
                @Override
                public void run() {
                    requestUserWorkout();
                }
            };
            new Handler().postDelayed(requestUserWorkoutRunnable, 10);
        }

        public Map<Long, Exercise> getExercises() {
            return exercises;
        }

        /**
         * With a form already present this fetches only its exercises; otherwise it fetches the
         * plan and continues in processPlanResponse. A call made while a plan request is loading
         * is dropped.
         */
        private void requestPlan() {
            if (!isLoading(DATA_SOURCE_REQUEST_PLAN)) {
                if (workoutForm != null) {
                    requestExercises(workoutForm.allExerciseIds());
                } else {
                    setLoading(DATA_SOURCE_REQUEST_PLAN);
                    clearLoaded(DATA_SOURCE_REQUEST_PLAN);
                    clearFailed(DATA_SOURCE_REQUEST_PLAN);
                    notifyDelegateRequestStarted("plan");

                    // PriorityCache policy is used for every fetch in this class.
                    Plan.show(planId, null, Api.HTTPCachePolicy.PriorityCache)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    clearLoading(DATA_SOURCE_REQUEST_PLAN);
                                    setLoaded(DATA_SOURCE_REQUEST_PLAN);

                                    Api.ApiResponse response = (Api.ApiResponse) result;
                                    Plan plan = (Plan) response.getResult();
                                    processPlanResponse(plan);

                                    notifyDelegateDataUpdated("plan");
                                }
                            }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(DATA_SOURCE_REQUEST_PLAN);
                        }
                    }).always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            // Runs on both outcomes, so the flag is cleared and the delegate told
                            // the request ended even when it fails.
                            clearLoading(DATA_SOURCE_REQUEST_PLAN);
                            notifyDelegateRequestResolved("plan");
                        }
                    });
                }
            }
        }

        /**
         * Fetches every id in parallel and waits for all of them. A call while an exercise request
         * is loading is dropped. An empty list skips the network and goes straight to
         * processExercisesResponse with null.
         */
        private void requestExercises(List<Long> exerciseIds) {
            if (!isLoading(DATA_SOURCE_REQUEST_EXERCISES)) {
                if (exerciseIds.size() < 1) {
                    processExercisesResponse(null);
                } else {
                    List<Promise> promises = new ArrayList<>();
                    for (Long id : exerciseIds) {
                        Promise exercisePromise = Exercise.show(id, null, Api.HTTPCachePolicy.PriorityCache);
                        promises.add(exercisePromise);
                    }

                    setLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                    clearFailed(DATA_SOURCE_REQUEST_EXERCISES);
                    notifyDelegateRequestStarted("exercises");

                    // jdeferred's when resolves only if all promises resolve and rejects as soon
                    // as one fails. A single failed exercise marks the whole request failed, and
                    // processExercisesResponse is not called.
                    DeferredManager dm = new DefaultDeferredManager();
                    dm.when(promises.toArray(new Promise[promises.size()]))
                            .done(new DoneCallback<MultipleResults>() {
                                @Override
                                public void onDone(MultipleResults results) {
                                    // Results come back in promise order, but order does not
                                    // matter since they are keyed by id; a duplicate id just
                                    // overwrites the same entry.
                                    List<Exercise> exercises = new ArrayList<>();
                                    for (OneResult result : results) {
                                        Api.ApiResponse response = (Api.ApiResponse) result.getResult();
                                        Exercise exercise = (Exercise) response.getResult();
                                        exercises.add(exercise);
                                    }

                                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);

                                    processExercisesResponse(exercises);

                                    notifyDelegateDataUpdated("exercises");
                                }
                            }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                        }
                    }).always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
                            clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                            notifyDelegateRequestResolved("exercises");
                        }
                    });
                }
            }
        }

        private void requestUserWorkout() {
            if (!isLoading(DATA_SOURCE_REQUEST_USER_WORKOUT)) {
                setLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
                clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT);
                clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);
                notifyDelegateRequestStarted("userWorkout");

                Map<String, Object> params = new HashMap<>();
                // all_fields asks the API for the full workout, which processUserWorkoutResponse
                // builds a form from.
                params.put("all_fields", true);

                UserWorkout.show(userWorkoutId, params, Api.HTTPCachePolicy.PriorityCache)
                        .done(new DoneCallback() {
                            @Override
                            public void onDone(Object result) {
                                clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
                                setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT);

                                Api.ApiResponse response = (Api.ApiResponse) result;
                                processUserWorkoutResponse((UserWorkout) response.getResult());

                                notifyDelegateDataUpdated("userWorkout");
                            }
                        }).fail(new FailCallback() {
                    @Override
                    public void onFail(Object result) {
                        setFailed(DATA_SOURCE_REQUEST_USER_WORKOUT);
                    }
                }).always(new AlwaysCallback() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Object rejected) {
                        clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT);
                        notifyDelegateRequestResolved("userWorkout");
                    }
                });
            }
        }

        private void processPlanResponse(Plan item) {
            plan = item;
            // The plan workout must exist in the fetched plan; planWorkout is dereferenced right
            // away.
            planWorkout = plan.workoutWithId(planWorkoutId);
            requestExercises(planWorkout.allExerciseIds());
        }

        /**
         * Rebuilds the id map from the response, or leaves it empty for null. It then either
         * creates the form from the plan workout, or fills the existing form with exercise data.
         * Plan-workout data is also filled in when a plan was loaded.
         */
        private void processExercisesResponse(List<Exercise> exercises) {
            this.exercises = new HashMap<>();
            if (exercises != null) {
                for (Exercise exercise : exercises) {
                    this.exercises.put(exercise.getExerciseId(), exercise);
                }
            }
            if (workoutForm == null) {
                PlanWorkout workout = plan.workoutWithId(planWorkoutId);
                // Here the list, not the map, is passed, so on the empty-ids path the new form
                // gets null exercises.
                workoutForm = new UserWorkoutFormObject(workout, exercises, date, true);
            } else if(plan != null) {
                workoutForm.fillExercises(this.exercises);
                PlanWorkout workout = plan.workoutWithId(planWorkoutId);
                workoutForm.fillPlanWorkoutExercises(workout);
            } else {
                workoutForm.fillExercises(this.exercises);
            }

            // Rows are built only after the form exists, since generateViewModelDebounced checks
            // canShowData.
            generateViewModel();
        }

        /**
         * The form is built from the fetched workout and plan ids are copied from it. requestPlan
         * then finds the form present and fetches only its exercises.
         */
        private void processUserWorkoutResponse(UserWorkout item) {
            workoutForm = new UserWorkoutFormObject(item);
            planId = workoutForm.getWorkoutPlanId();
            planWorkoutId = workoutForm.getPlanWorkoutId();

            requestPlan();
        }

        /**
         * One section per block, each exercise a row. Example: the first exercise of the second
         * block gets itemId "1:0", sent as value for tap ("log") and swipe ("delete"). A last
         * section with a description row is added only when the form has a plan workout with a
         * non-empty description.
         */
        @Override
        protected void generateViewModelDebounced() {
            if (canShowData()) {
                sections = new ArrayList<>();

                for (int b = 0; b < workoutForm.getBlocks().size(); b ++) {
                    final UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(b);

                    final List<Map<String, Object>> rows = new ArrayList<>();

                    sections.add(new HashMap<String, Object>() {{
                        put("rows", rows);
                    }});

                    for (int e = 0; e < blockForm.getExercises().size(); e ++) {
                        final UserWorkoutBlockExerciseForm exerciseForm = blockForm.getExercises().get(e);
                        // Null when the id is not in the map; the cell receives that null as is.
                        final Exercise exercise = exercises.get(exerciseForm.getExerciseId());

                        final String itemId = b + ":" + e;
                        // Double-brace maps are anonymous HashMap subclasses, so each one holds a
                        // reference to the enclosing data source.
                        rows.add(new HashMap<String, Object>() {{
                            put("type", LogWorkoutBlockExerciseCellView.class);
                            put("blockForm", blockForm);
                            put("exerciseForm", exerciseForm);
                            put("exercise", exercise);
                            put("workoutHasSpecialBlocks", LogWorkoutDataSource.this.workoutForm.getHasSpecialBlocks());

                            put("tap", new HashMap<String, Object>() {{
                                put("action", "log");
                                put("type", "exercise");
                                put("value", itemId);
                            }});

                            put("swipe", new HashMap<String, Object>() {{
                                put("action", "delete");
                                put("type", "exercise");
                                put("value", itemId);
                            }});
                        }});
                    }
                }

                if (workoutForm.getPlanWorkout() != null
                        && StringUtils.stringNotNullOrEmpty(workoutForm.getPlanWorkout().getWorkoutDescription())) {

                    final List<Map<String, Object>> rows = new ArrayList<>();

                    sections.add(new HashMap<String, Object>() {{
                        put("rows", rows);
                    }});

                    rows.add(new HashMap<String, Object>() {{
                        put("type", PlanWorkoutDescriptionCellView.class);
                        put("workout", LogWorkoutDataSource.this.workoutForm.getPlanWorkout());
                    }});
                }

                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            // Depends on the no-argument isLoading, so rows stay hidden while any request is still
            // loading.
            return workoutForm != null && !isLoading();
        }

        // actions

        private Integer replaceExerciseIndex(Integer blockIndex, Integer exerciseIndex, Long newExerciseId) {
            // Finds the alternate whose id equals newExerciseId and puts a new exercise form for
            // it at the same index. The alternates list and plan notes carry over; logged sets on
            // the old form do not. Returns the alternate's index, or -1 with nothing changed.
            UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
            UserWorkoutBlockExerciseForm oldExerciseForm = blockForm.getExercises().get(exerciseIndex);

            for (int i = 0; i < oldExerciseForm.getAllAlternateExercises().size(); i ++) {
                AltExercise altExercise = oldExerciseForm.getAllAlternateExercises().get(i);
                // Ids are compared by their int values.
                if (altExercise.getExerciseId().intValue() == newExerciseId.intValue()) {
                    // The new exercise is taken from the map already loaded, not fetched.
                    Exercise exercise = exercises.get(newExerciseId);
                    UserWorkoutBlockExerciseForm newForm = new UserWorkoutBlockExerciseForm(exercise, altExercise);
                    newForm.setAllAlternateExercises(oldExerciseForm.getAllAlternateExercises());
                    newForm.setPlanWorkoutExerciseNotes(oldExerciseForm.getPlanWorkoutExerciseNotes());

                    blockForm.getExercises().set(exerciseIndex, newForm);

                    generateViewModel();

                    return i;
                }
            }

            return -1;
        }

        /**
         * Fetches the given ids, adds them to the id map, then appends them to the form in the
         * requested order and rebuilds the rows. The returned promise resolves after that work, so
         * callers' done callbacks see the updated form.
         */
        public Promise addExercises(List<String> exerciseIds) {
            if (exerciseIds.size() < 1) {
                // With no ids the promise is resolved with null 100 ms later, so callers still get
                // their callback asynchronously and in the same way.
                final Deferred deferred = new DeferredObject();
                Promise promise = deferred.promise();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deferred.resolve(null);
                    }
                }, 100);
                return promise;
            }

            List<Promise> promises = new ArrayList<>();
            for (String idStr : exerciseIds) {
                // Long.valueOf throws NumberFormatException on a non-numeric id, before any
                // request is made.
                Long id = Long.valueOf(idStr);
                Promise exercisePromise = Exercise.show(id, null, Api.HTTPCachePolicy.PriorityCache);
                promises.add(exercisePromise);
            }
            DeferredManager dm = new DefaultDeferredManager();
            return dm.when(promises.toArray(new Promise[promises.size()]))
                    .then(new DoneCallback<MultipleResults>() {
                        @Override
                        public void onDone(MultipleResults results) {
                            for (OneResult result : results) {
                                Api.ApiResponse response = (Api.ApiResponse) result.getResult();
                                Exercise exercise = (Exercise) response.getResult();
                                LogWorkoutDataSource.this.exercises.put(exercise.getExerciseId(), exercise);
                            }
                            // Built from the requested ids, not the results, so an id given twice
                            // is added twice.
                            List<Exercise> newExercises = new ArrayList<>();
                            for (String idStr : exerciseIds) {
                                Long id = Long.valueOf(idStr);
                                Exercise exercise = LogWorkoutDataSource.this.exercises.get(id);
                                newExercises.add(exercise);
                            }
                            workoutForm.addExercises(newExercises);

                            generateViewModel();
                        }
                    });
        }

        /**
         * Removes by position and drops the block once it is empty, then rebuilds the rows with
         * new itemIds, since later indexes have shifted.
         */
        public void removeExercise(Integer blockIndex, Integer exerciseIndex) {
            UserWorkoutBlockForm blockForm = workoutForm.getBlocks().get(blockIndex);
            // intValue makes this List.remove(int), removing by position; passing the Integer
            // would call remove(Object) instead.
            blockForm.getExercises().remove(exerciseIndex.intValue());
            if (blockForm.getExercises().size() < 1) {
                workoutForm.getBlocks().remove(blockForm);
            }

            generateViewModelDebounced();
        }
    }

    // Casts the inherited adapter; only valid after initDataSource has assigned a
    // LogWorkoutDataSource.
    private LogWorkoutDataSource getAdapter() {
        return ((LogWorkoutDataSource) adapter);
    }

    // The shared cache holds one in-progress form; each save replaces the previous one.
    public void saveUserWorkoutForm(UserWorkoutFormObject workoutForm) {
        InProgressWorkoutFormCache.getSharedInstance().setData(workoutForm);
    }

    protected void removeSavedUserWorkoutForm() {
        InProgressWorkoutFormCache.getSharedInstance().erase();
    }

    protected UserWorkoutFormObject loadSavedUserWorkoutForm() {
        return InProgressWorkoutFormCache.getSharedInstance().getData();
    }
}
