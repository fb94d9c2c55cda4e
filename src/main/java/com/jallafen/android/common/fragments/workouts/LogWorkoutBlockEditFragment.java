/*
 * Edits one workout block: the form and index arrive as fragment arguments, the screen shows its
 * name, its type (normal, circuit or superset), its rounds and its time, and tapping Done writes
 * the fields back and hands the form to the fragment tagged tag_log_workout_edit through
 * EditBlockDelegate. Edits are made on the object returned by clone(), and the caller only sees
 * them through blockDidChange. onCreate builds the type map before onViewCreated, and updateMainUi
 * and the type listener both depend on it. The drawer is locked in onCreate and unlocked again in
 * onDestroy.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.dialogs.HourMinuteSecondPickerDialog;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.dialogviews.HourMinuteSecondView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.concurrent.TimeUnit;

public class LogWorkoutBlockEditFragment extends ContentFragment {

    private static final String TAG = "LogWorkoutBlockEditFrag";

    /* BEGIN View Injection */

    // Main UI
    @PIView
    private EditText blockNameFieldView;
    @PIView
    private SegmentedGroup blockTypeView;
    @PIView
    private EditText roundsFieldView;
    @PIView
    private View roundsWrapperView;
    @PIView
    private EditText timeFieldView;
    @PIView
    private View timeWrapperView;

    /* END View Injection */

    @PIArg
    private UserWorkoutBlockForm blockForm;

    @PIArg
    private Integer blockIndex;

    private BiMap<String, Integer> blockTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate; blockForm is dereferenced at the clone step below, so the
        // argument must already be loaded once super.onCreate returns.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // Prevent drawer from opening on swipe
        getMainActivity().getDrawerLayoutModule().setLocked(true);

        mLayout = R.layout.fragment_log_workout_block_edit_workout;

        mTitle = getString(R.string.edit_block);

        blockForm = blockForm.clone();

        // Maps each type string to its radio button id in both directions: forward in updateMainUi
        // to check a button, inverse to read the type back from the checked id. Every type the
        // form holds must be one of these three keys, and some button must be checked, or the
        // lookups return null and later unboxing or equals calls throw.
        blockTypes = HashBiMap.create();
        blockTypes.put("normal", R.id.radioButtonNormalView);
        blockTypes.put("circuit", R.id.radioButtonCircuitView);
        blockTypes.put("superset", R.id.radioButtonSupersetView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        blockTypeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Circuit changes nothing here. Superset keeps rounds but zeroes the time. Normal
                // clears the rounds text too, and because Done reads rounds from that empty field,
                // the form's rounds then become 0.
                String newType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
                if (newType.equals("superset")) {
                    // If new type is superset, then clear timeFieldView since it's not valid for superset
                    timeFieldView.setText("");
                    blockForm.setTime(0L);
                } else if (newType.equals("normal")) {
                    // If new type is normal, then clear timeFieldView AND roundsFieldView since they're not valid for normal
                    roundsFieldView.setText("");
                    timeFieldView.setText("");
                    blockForm.setTime(0L);
                }

                // We need to update the visibility of the time and rounds views based on the selected block type
                updateRoundsAndTimeUiVisibility();
            }
        });

        // Runs after the listener is attached, so checking the stored type inside updateMainUi may
        // fire it. For a superset block the listener zeroes the time first, and updateMainUi then
        // shows an empty time field.
        updateMainUi();
    }

    @Override
    public void onResume() {
        super.onResume();

        showBackCaret();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        // Send virtual screenview event for analytics
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "LogWorkoutBlockEditFragment"));
    }

    @Override
    public void onDestroy() {
        // Enable drawer opening
        getMainActivity().getDrawerLayoutModule().setLocked(false);

        super.onDestroy();
    }

    /******************
     * Options Menu
     ******************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // The Done action is only added while the drawer is closed.
        if (!getMainActivity().isDrawerOpen()) {

            menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMethod
    private void onMenuItemClickDone(MenuItem item) {
        // Appending "" turns the Editable into a String.
        blockForm.setName(blockNameFieldView.getText() + "");

        // The time is not read here, because the form's time is only changed by the picker dialog
        // and by the type listener.
        String newType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
        blockForm.setBlockType(newType);

        // An empty rounds field is stored as 0, not as null.
        if (null != roundsFieldView.getText() && roundsFieldView.getText().length() > 0) {
            blockForm.setRounds(Long.valueOf(roundsFieldView.getText() + ""));
        } else {
            blockForm.setRounds(0L);
        }

        try {
            // The delegate is looked up by tag on each tap. If that fragment does not implement
            // EditBlockDelegate, the cast fails, the error is logged, and the edit is not
            // delivered.
            EditBlockDelegate callback = (EditBlockDelegate) getFragmentManager().findFragmentByTag(getString(R.string.tag_log_workout_edit));
            callback.blockDidChange(blockIndex, blockForm);
        } catch (ClassCastException exception) {
            Log.e(TAG, exception.getMessage() + "");
            Log.e(TAG, Log.getStackTraceString(exception) + "");
        }
    }

    @PIMethod
    private void onClickTimeButtonView() {
        HourMinuteSecondPickerDialog timePicker = new HourMinuteSecondPickerDialog(getContext(),
                new HourMinuteSecondPickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(HourMinuteSecondView view) {
                        int hours = view.getCurrentHour();
                        int minutes = view.getCurrentMinute();
                        int seconds = view.getCurrentSecond();

                        // The picker parts become whole seconds; for example 1 h 2 min 3 s gives
                        // 3600 + 120 + 3 = 3723.
                        Long time = TimeUnit.HOURS.toSeconds(hours)
                                + TimeUnit.MINUTES.toSeconds(minutes)
                                + seconds;
                        blockForm.setTime(time);

                        if (time > 0) {
                            // The form stores seconds and DateUtils.getTimerTime is given
                            // milliseconds, so 3723 becomes 3723000.
                            timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000));
                        } else {
                            // A zero total leaves the field blank, the same as updateMainUi does
                            // for a time of 0.
                            timeFieldView.setText(null);
                        }
                    }
                });

        // A missing time opens the picker at zero, and this also avoids unboxing null when
        // multiplying.
        Long time = blockForm.getTime();
        if (null == time) {
            time = 0L;
        }
        timePicker.setTotalTimeMillis(time * 1000);

        timePicker.setTitle(getContext().getString(R.string.alert_select_time));
        timePicker.show();
    }

    /******************
     * Methods
     ******************/

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        blockNameFieldView.setText(blockForm.getName());

        Integer selectedTypeIndex = blockTypes.get(blockForm.getBlockType());
        // This check comes before the rounds and time fields are filled, so any clearing done by
        // the type listener cannot wipe the values loaded just below.
        blockTypeView.check(selectedTypeIndex);

        // A null or zero rounds value both show as an empty field.
        if (null != blockForm.getRounds() && blockForm.getRounds() > 0) {
            roundsFieldView.setText(blockForm.getRounds() + "");
        } else {
            roundsFieldView.setText("");
        }

        if (blockForm.getTime() != null && blockForm.getTime() > 0) {
            timeFieldView.setText(DateUtils.getTimerTime(blockForm.getTime() * 1000));
        } else {
            timeFieldView.setText("");
        }

        // Handle visibility of rounds and time field wrapper views
        updateRoundsAndTimeUiVisibility();
    }

    /**
     * Sets the visibility of the rounds and time UI elements based on
     * the currently selected block type
     */
    protected void updateRoundsAndTimeUiVisibility() {
        // Default to hiding both views
        roundsWrapperView.setVisibility(View.INVISIBLE);
        timeWrapperView.setVisibility(View.INVISIBLE);

        // Normal keeps both wrappers hidden, superset shows only rounds, and circuit shows rounds
        // and time. INVISIBLE keeps the space in the layout, so the views below do not shift when
        // the type changes.
        String newType = blockTypes.inverse().get(blockTypeView.getCheckedRadioButtonId());
        if (newType.equals("circuit")) {
            //If type is circuit, show BOTH rounds and time
            roundsWrapperView.setVisibility(View.VISIBLE);
            timeWrapperView.setVisibility(View.VISIBLE);
        } else if (newType.equals("superset")) {
            //If type is superset, only show rounds
            roundsWrapperView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the fragment found under tag_log_workout_edit, which receives the edited form
     * together with the index it was passed in with.
     */
    public interface EditBlockDelegate {
        void blockDidChange(Integer newBlockIndex, UserWorkoutBlockForm blockForm);
    }
}
