/*
 * Lets the user edit a notes text for one of three targets: a workout form, an already-logged
 * workout, or an exercise form. For workouts it also edits body weight. The fields are prefilled
 * from the first target present in that order, and any text edit after setup sets `isChanged`.
 * Done writes the values back, either to the workout details fragment found by its tag or straight
 * onto the form, and then navigates back. Pressing back with unsaved edits asks whether to save,
 * discard or cancel first.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.utils.DecimalDigitsInputFilter;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * Contains an edittext view for exercise notes or workout
 * notes, with a body weight field when editing workout notes.
 */
public class NotesFragment extends AppFragment {

    /**
     * Exercise form target; used only when neither workout target is present.
     */
    @PIArg
    private UserWorkoutBlockExerciseForm mExerciseForm;

    @PIArg(argName = "WorkoutForm")
    private UserWorkoutFormObject mWorkoutForm;

    @PIArg(argName = "userWorkout")
    private UserWorkout userWorkout;

    /**
     * Taken from the "workout" argument and defaults to false. It selects the title, the label
     * text and whether the weight container is shown.
     */
    @PIArg(argName = "workout")
    private boolean isWorkout = false;

    @PIView
    private View notesDivider;

    @PIView(id = R.id.weight_txt)
    private DSEditText lbsInput;

    @PIView(id = R.id.notes_input)
    private EditText notesInput;

    /**
     * Set by either field's text watcher once the user edits. It decides whether back navigation
     * prompts.
     */
    private boolean isChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // `isWorkout` is read only after `super.onCreate`, which runs with `setLoadArgs(true)` in
        // effect.
        this.mTitle = getString(isWorkout ? R.string.workout_notes: R.string.exercise_notes);
        this.mLayout = R.layout.fragment_notes;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.showBackCaret();
        this.getMainActivity().hideBottomBar();

        TagManager tagManager = TagManager.getInstance(this.getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "NotesFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

		// The Done item is added and wired only while the navigation drawer is closed.
		if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.done, 0, this.getString(R.string.done))
            .setIcon(R.drawable.ic_white_check)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            PowerInflater.setNativeOnMenuItemClicks(this,this.getActivity(), menu);
		}
	}

    /**
     * Writes to the first present target in order: workout form, logged workout, exercise form.
     * The weight text is parsed as a double and truncated, e.g. "72.9" becomes 72. Empty text
     * gives 0.
     */
    @PIMenuMethod
    private void onMenuItemClickDone() {
        String notes = this.notesInput.getText().toString();

        if(this.mWorkoutForm != null) {
            long weight = 0;

            if (!StringUtils.stringNullOrEmpty(this.lbsInput.getInputText())){
                weight = Double.valueOf(this.lbsInput.getInputText()).longValue();
            }

            // When the details fragment is found, it receives the notes and weight, and the form
            // itself is not updated here.
            UserWorkoutFragment workoutDetailsFragment = (UserWorkoutFragment) this.getFragmentManager().findFragmentByTag(this.getString(R.string.tag_workout_details));

            if (workoutDetailsFragment != null) {
                workoutDetailsFragment.setWorkoutNotes(weight, notes);
            } else {
                this.mWorkoutForm.setNotes(notes);
                this.mWorkoutForm.setBodyWeight(weight);
            }
        } else if(this.userWorkout != null){
            long weight = 0;

            if (!StringUtils.stringNullOrEmpty(this.lbsInput.getInputText())){
                weight = Double.valueOf(this.lbsInput.getInputText()).longValue();
            }

            UserWorkoutFragment workoutDetailsFragment = (UserWorkoutFragment) this.getFragmentManager().findFragmentByTag(this.getString(R.string.tag_workout_details));

            // For a logged workout, nothing is stored unless the details fragment is found by its
            // tag.
            if (workoutDetailsFragment != null) {
                workoutDetailsFragment.setWorkoutNotes(weight, notes);
            }
        } else if(mExerciseForm != null) {
            this.mExerciseForm.setNotes(notes);
        }

        // Cleared before navigating back so the unsaved-changes prompt in `onBackPressed` is not
        // shown for notes just saved.
        this.isChanged = false;

        this.getMainActivity().onBackPressed();
    }

    @Override
    public void actionBarForFragment(boolean isTop) {
        super.actionBarForFragment(isTop);
        // When this fragment is not the top one, the back caret is still shown and the bottom bar
        // stays hidden.
        if (!isTop) {
            this.showBackCaret();
            this.getMainActivity().hideBottomBar();
        }
    }

    @PIMethod
    private void setupWeightContainer(LinearLayout weightContainer) {
        // Weight is edited only for workout notes.
        ViewUtils.setViewVisibilityWithCondition(isWorkout, weightContainer);
    }

    @PIMethod(id = R.id.weight_txt)
    private void setupWeight(DSEditText lbsInput) {

        this.notesDivider.setVisibility(View.VISIBLE);
        if(this.mWorkoutForm != null){
            // A stored body weight of 0 means none was set, so the user's cached weight is shown
            // instead. The value is cast to int, which drops any fraction left by `roundDecimal`.
            if (this.mWorkoutForm.getBodyWeight() == 0) {
                lbsInput.setInputText("" + (int) UnitsWrapper.roundDecimal(UserInfoCache.getSharedInstance().getData().getWeight()));
            } else {
                lbsInput.setInputText("" + (int) UnitsWrapper.roundDecimal(this.mWorkoutForm.getBodyWeight()));
            }
            lbsInput.setLabel(UnitsWrapper.getWeightUnitsString());
            lbsInput.getLabel().setTextSize(18);
            lbsInput.setHint("");
        } else if(this.userWorkout != null){
            // A logged workout shows its own body weight, or the user's cached weight when it has none.
            lbsInput.setInputText(""+(int)UnitsWrapper.roundDecimal(this.userWorkout.getBodyWeight() == 0
                    ? UserInfoCache.getSharedInstance().getData().getWeight() : this.userWorkout.getBodyWeight()));
        }

        // Added after the initial text is set, so prefilling does not mark the screen as changed.
        lbsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Replaces any existing filters on the inner edit text with one digits filter.
        lbsInput.getInputEditText().setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3,1)});
    }

    @PIMethod(id = R.id.notes_text)
    private void setupTextDisplay(TypefacedTextView displayText) {
        // Explanatory text differs for exercise and workout notes.
        if(!isWorkout) {
            displayText.setText(this.getString(R.string.generalExerciseNotes));
        } else {
            displayText.setText(this.getString(R.string.generalWorkoutNotes));
        }
    }

    @PIMethod(id = R.id.notes_input)
    private void setupNotes(EditText notesInput) {
        // Prefills from the first target, in the same order as Done, that has non-empty notes;
        // otherwise the field keeps its layout text.
        if(mWorkoutForm != null && StringUtils.stringNotNullOrEmpty(this.mWorkoutForm.getNotes())) {
            notesInput.setText(this.mWorkoutForm.getNotes());
        } else if(userWorkout != null && StringUtils.stringNotNullOrEmpty(this.userWorkout.getNotes())) {
            notesInput.setText(this.userWorkout.getNotes());
        } else if(mExerciseForm != null && StringUtils.stringNotNullOrEmpty(this.mExerciseForm.getNotes())) {
            notesInput.setText(this.mExerciseForm.getNotes());
        }

        // Registered after prefilling, so only user edits set `isChanged`.
        notesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onBackPressed() {
        // With unsaved edits the prompt takes over and true is returned. The first listener saves
        // through `onMenuItemClickDone`; the second discards and goes back. The third choice has
        // no listener and leaves the user on this screen.
        if(this.isChanged) {
            this.getMainActivity().getDialogModule().makeQuestion(this.getString(R.string.alert_unfinished_changes),
                    this.getString(R.string.alert_unfinished_title),
                    this.getString(R.string.yes),
                    this.getString(R.string.no),
                    this.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotesFragment.this.isChanged = false;
                            NotesFragment.this.onMenuItemClickDone();
                        }
                    },

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotesFragment.this.isChanged = false;
                            NotesFragment.this.getMainActivity().onBackPressed();
                        }
                    },

                    null);
            return true;
        }

        // With no unsaved edits, back handling goes to the base class.
        return super.onBackPressed();
    }
}
