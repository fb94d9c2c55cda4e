/*
 * Shows one exercise set as a swipeable row holding a set label, a grid of field tiles and a rest
 * countdown timer. setData stores the set form and the editing flag, then updateUi builds a new
 * grid adapter, turns swiping and the delete reveal on or off, and resets the timer. Tile events
 * pass from the inner adapter to this view and then on to this view's own selection delegate, and
 * tapping the delete view sends a "remove" event for the set. The inner adapter creates tile views
 * by reflection from a map of field names to classes. propagateFieldStatus re-syncs each tile's
 * selected flag with the form's field list.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.utils.VibratorUtils;
import com.jallafen.android.common.views.ItemView;
import com.jallafen.android.common.views.TimerView;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseSetCellView extends ItemView implements ScreenDataSourceAdapter.SelectionDelegate, TimerView.TimeListener {

    static private final String TAG = "LogExcerciseSetCellView";

    public LogExerciseSetCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @PIView
    private SwipeLayout swipeView;

    @PIView
    private TextView setLabelView;


    @PIView
    private TimerView restTimerView;

    @PIView
    private GridView gridView;

    @PIView
    private FrameLayout deleteRevealView;

    /**
     * Read from the data map in setData and unboxed when passed to setSwipeEnabled, so setData
     * expects an "editing" entry.
     */
    private Boolean editing = false;

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise_set_cell);
    }

    @PIMethod
    private void setupRestTimerView(TimerView restTimerView) {
        // The header is hidden and the title is empty; the start and set-time labels come from
        // string resources, and this view receives timer events.
        restTimerView.setHeaderVisibility(View.GONE);
        restTimerView.setData("", getResources().getString(R.string.start), getResources().getString(R.string.set_time));
        restTimerView.setTimeListener(this);
    }

    @PIMethod
    private void setupDeleteRevealView (View deleteRevealView) {
        deleteRevealView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reveal area opens the swipe layout if it is closed and closes it
                // otherwise, so the delete view can be reached without a swipe gesture.
                if(swipeView.getOpenStatus() == SwipeLayout.Status.Close) {
                    swipeView.open(true);
                } else {
                    swipeView.close(true);
                }
            }
        });
    }

    @PIMethod
    private void setupDeleteView (View deleteView) {
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is closed before the event goes out. The value is the set number as a
                // string, for example "3" for set 3.
                swipeView.close(true);
                notifySelectionDelegate("remove", "set", "" + setForm.getExerciseSetNum());
            }
        });
    }

    @PIMethod
    private void setupMinusIconView (ImageView minusIconView) {
        minusIconView.setColorFilter(getResources().getColor(R.color.delete_color));
    }


    private UserWorkoutBlockExerciseSetForm setForm;



    /**
     * Set the data
     *
     * @param data Map containing key value pairs.
     */
    @Override
    public void setData(Map data) {
        // Both casts below throw if the "setForm" or "editing" entry holds another type, and
        // updateUi then dereferences setForm at once.
        super.setData(data);

        setForm = (UserWorkoutBlockExerciseSetForm) data.get("setForm");
        editing = (Boolean) data.get("editing");

        updateUi();
    }

    private void updateUi () {
        setLabelView.setText("Set " + setForm.getExerciseSetNum());

        // A fresh adapter is built on every update, with no screen delegate and this view as the
        // selection delegate, so tile toggles arrive in selected() below.
        LogExerciseSetViewDataSource adapter = new LogExerciseSetViewDataSource(getContext(), null, this, setForm, editing);
        gridView.setAdapter(adapter);

        // Swiping and the reveal area are available only while editing, so the delete view cannot
        // be reached otherwise.
        swipeView.setSwipeEnabled(editing);
        deleteRevealView.setVisibility(editing ? View.VISIBLE : View.GONE);

        // Any running countdown is stopped before it is given a new length.
        restTimerView.stop();

        // The countdown length is taken from the form's rest time if it is positive. Otherwise the
        // timer's own total time or start time is divided by 1000, for example 90000 becomes 90.
        // If none of these is positive, it falls back to 0. A form with no rest time therefore
        // keeps the length the timer already had.
        if (setForm.getExerciseSetRestTime() != null && setForm.getExerciseSetRestTime() > 0) {
            restTimerView.setCountingUp(false, setForm.getExerciseSetRestTime());
        } else if (restTimerView.getTotalTime() > 0){
            restTimerView.setCountingUp(false, restTimerView.getTotalTime()/1000);
        } else if (restTimerView.getStartTime() > 0) {
            restTimerView.setCountingUp(false, restTimerView.getStartTime()/1000);
        } else
            restTimerView.setCountingUp(false, 0);

    }

    @Override
    protected void onAttachedToWindow() {
        // The listener is set again on attach because detaching clears it. The null check covers
        // the case where the field has not been populated.
        super.onAttachedToWindow();
        if (restTimerView != null)
            restTimerView.setTimeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (restTimerView != null)
            restTimerView.setTimeListener(null);
    }

    @Override
    public void onStart(TimerView timerView) {

    }

    @Override
    public void onStop(TimerView timerView, long time) {

    }

    @Override
    public void onValueSet(TimerView timerView, long time) {

    }

    @Override
    public void onTimerFinished(TimerView timerView) {
        // A dialog is shown when the countdown ends. The device vibrates for 5000 ms only if the
        // user setting for timer expiry is on.
        DialogModule.makeDialog(this.getContext(), this.getContext().getString(R.string.rest_timer_finished_message), this.getContext().getString(R.string.rest_timer_finished_title), this.getContext().getString(R.string.close), null);
        if (UserSettingsCache.getSharedInstance().getData().isVibrate_on_timer_expired())
            VibratorUtils.getSharedInstance().vibrate(5000);
    }

    @Override
    public void selected(String action, String type, String value) {
        notifySelectionDelegate(action, type, value);
    }

    public void propagateFieldStatus() {
        // The adapter is set by updateUi, so setData must have run before this call.
        LogExerciseSetViewDataSource adapter = (LogExerciseSetViewDataSource) gridView.getAdapter();
        adapter.propagateFieldStatus();

    }

    private class LogExerciseSetViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Sets the order of tiles in the grid. Tile classes and titles are looked up by these
         * names.
         */
        List<String> fieldOrder = new ArrayList<String>(Arrays.asList("reps", "weight", "time", "distance"));
        private final Map fieldTitles = new HashMap<String, String>() {
            {
                put("reps", "Reps");
                put("weight", "Weight");
                put("time", "Time");
                put("distance", "Distance");
            }
        };

        /**
         * Each class is built by viewForFieldName through a public constructor taking a Context
         * and a SelectionDelegate.
         */
        private final Map fieldViewMap = new HashMap<String, Class<? extends LogExcerciseSetTileView>>() {
            {
                put("reps", LogExcerciseSetTileRepsView.class);
                put("weight", LogExcerciseSetTileWeightView.class);
                put("distance", LogExcerciseSetTileDistanceView.class);
                put("time", LogExcerciseSetTileTimeView.class);
            }
        };


        private List<View> views = new ArrayList<View>();
        /**
         * These shadow the outer view's fields and are fixed for the life of this adapter.
         */
        private Boolean editing = false;

        private UserWorkoutBlockExerciseSetForm setForm;

        public LogExerciseSetViewDataSource(Context context, ScreenDataSourceDelegate screenDataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseSetForm setForm, Boolean editing) {
            super(context, screenDataSourceDelegate, selectionDelegate);

            this.setForm = setForm;
            this.editing = editing;

            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {
            if (this.canShowData() && getContext() != null) {
                // The tile list is rebuilt from scratch, so old tile views are dropped, not
                // reused.
                views = new ArrayList<View>();

                for (String fieldName : fieldOrder) {

                    LogExcerciseSetTileView fieldView = viewForFieldName(fieldName);

                    // Each tile gets a select map with action "toggle", type "field" and the field
                    // name as its value. propagateFieldStatus reads the value back to find the
                    // tile's field.
                    Map<String, Object> select = new HashMap<String, Object>();
                    select.put("action", "toggle");
                    select.put("type", "field");
                    select.put("value", fieldName);
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("editing", editing);
                    data.put("select", select);
                    data.put("title", fieldTitles.get(fieldName));
                    data.put("setForm", setForm);

                    // A field in the form's list is shown selected; otherwise it is shown
                    // unselected only while editing. For example, with fields [reps, weight] the
                    // grid shows 2 tiles when not editing, and 4 tiles with reps and weight
                    // selected when editing.
                    if (setForm.getFields().contains(fieldName)) {
                        data.put("selected", true);
                        fieldView.setData(data);
                        views.add(fieldView);
                    } else if (editing) {
                        data.put("selected", false);
                        fieldView.setData(data);
                        views.add(fieldView);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public Boolean canShowData() {
            return setForm != null;
        }

        @Override
        public int getCount() {
            // Reports zero items until a form is present and the list exists.
            return (canShowData() && views != null) ? views.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Tiles are reached only through getView, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions past the built list return null.
            if (position >= views.size()) {
                return null;
            }

            return views.get(position);
        }

        @Override
        public void selected(String action, String type, String value) {
            notifySelectionDelegate(action, type, value);
        }

        private LogExcerciseSetTileView viewForFieldName (String field) {
            LogExcerciseSetTileView temp = null;
            try {
                // The class is looked up and instantiated reflectively. Any failure, including an
                // unknown field name, is logged and leaves the result null.
                Class clazz = (Class) fieldViewMap.get(field);
                Constructor con = clazz.getConstructor(Context.class, ScreenDataSourceAdapter.SelectionDelegate.class);
                temp = (LogExcerciseSetTileView) con.newInstance(getContext(), this);
            } catch (Exception e) {
                Log.e("ScreenDataSourceAdapter", "" + e.getMessage());
                Log.e("ScreenDataSourceAdapter", "" + Log.getStackTraceString(e));
            }

            return temp;
        }

        public void propagateFieldStatus() {

            // Only tiles already in the list are updated: the selected flag is recomputed from the
            // form's current fields and the same data map is reapplied. Tiles are neither added
            // nor removed, so outside editing a newly added field appears only after the grid is
            // rebuilt.
            for (int i = 0; i < views.size(); i++) {
                LogExcerciseSetTileView fieldView = (LogExcerciseSetTileView) views.get(i);
                Map select = (Map) fieldView.getData().get("select");
                if (setForm.getFields().contains(select.get("value"))) {
                    fieldView.getData().put("selected", true);
                } else {
                    fieldView.getData().put("selected", false);
                }
                fieldView.setData(fieldView.getData());
            }

        }


    }

}
