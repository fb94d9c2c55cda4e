/*
 * Shows one exercise of a workout block as a list of cells so it can be logged. The list holds an
 * about cell, a collapsible suggestions section, optional notes and alternate-exercise sections,
 * one cell per set, and an add-set cell. setData reads the indices, forms and exercise out of a
 * map and attaches a new inner adapter, which builds the cell views itself and returns them by
 * position. Cell taps reach the adapter's selected method, which handles section toggles, field
 * toggles and adding or removing sets, and passes anything else to the outer view. The outer view
 * handles suggestion use and field updates by calling back into the adapter, and forwards the rest
 * to an outside delegate. Every set change updates both the exercise form's set list and the
 * adapter's cell list so the two stay aligned.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.formstrategies.UserWorkoutExerciseDescriptionStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogExerciseView extends FrameLayout implements ScreenDataSourceAdapter.SelectionDelegate {
    private static final String TAG = "LogExerciseView";
    /**
     * Held weakly so this view does not keep its delegate alive; once the delegate is collected,
     * notifications are dropped without error.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;
    /**
     * Together with exerciseIndex, this is only used to prefix the value sent when an alternate
     * exercise is chosen.
     */
    private Integer blockIndex;
    private Integer exerciseIndex;
    /**
     * The inner adapter reads this field directly for its about cell, since the adapter is a
     * non-static inner class.
     */
    private UserWorkoutBlockForm blockForm;
    protected UserWorkoutBlockExerciseForm exerciseForm;
    private Exercise exercise;
    /**
     * Kept raw so initDataSource can read the exercise from it again; a missing key yields null
     * rather than an error.
     */
    protected Map data;

    /**
     * Target of the adapter; setData and getAdapter dereference it, so it must be bound by the
     * time setData is called.
     */
    @PIView
    private ListView listView;

    public LogExerciseView(Context context) {
        super(context);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LogExerciseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * Every constructor calls this; it is protected so a subclass can inflate a different layout
     * that still provides the list.
     */
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_log_exercise);
    }

    /**
     * Expects Integer values under blockIndex and exerciseIndex and form and exercise objects
     * under their keys; a value of the wrong type throws ClassCastException. Each call builds a
     * fresh adapter, so expanded sections and the editing flag start over.
     */
    public void setData(Map data) {
        this.data = data;
        blockIndex = (Integer) data.get("blockIndex");
        exerciseIndex = (Integer) data.get("exerciseIndex");
        blockForm = (UserWorkoutBlockForm) data.get("blockForm");
        exerciseForm = (UserWorkoutBlockExerciseForm) data.get("exerciseForm");
        exercise = (Exercise) data.get("exercise");
        initDataSource();
    }

    //Selection delegate

    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<>(selectionDelegate);
    }

    /**
     * Does nothing when no delegate was ever set or the weakly held one has been collected.
     */
    protected void notifySelectionDelegate(String action, String type, String itemId) {

        if (selectionDelegateRef != null) {
            ScreenDataSourceAdapter.SelectionDelegate selectionDelegate = selectionDelegateRef.get();

            if (selectionDelegate != null) {
                selectionDelegate.selected(action, type, itemId);

            }
        }
    }

    /**
     * Routes cell events that the adapter did not consume. For example, with blockIndex 0 and
     * exerciseIndex 2, choosing alternate exercise 42 forwards the value "0:2:42", so the receiver
     * knows which slot to replace.
     */
    @Override
    public void selected(String action, String type, String value) {
        if (action.equals("use") && type.equals("exercise")) {
            notifySelectionDelegate(action, type, blockIndex + ":" + exerciseIndex + ":" + value);
        } else if (action.equals("use") && type.equals("suggestion")) {
            // The value is the suggestion index from the cell's tap data, and "-1" means all
            // suggestions at once; a non-numeric value throws NumberFormatException.
            getAdapter().useSuggestion(new Integer(value));
        } else if (action.equals("updated") && type.equals("field")) {
            // The adapter sends this after a field toggle. Changed fields can change whether sets
            // match their suggestions, so enabled states are recomputed here and the event is not
            // forwarded.
            getAdapter().refreshSuggestionStatusUi();
        } else {
            notifySelectionDelegate(action, type, value);
        }
    }

    /**
     * The local exercise shadows the field but reads the same key. The adapter gets no data source
     * delegate, and this view as its selection delegate.
     */
    protected void initDataSource() {
        Exercise exercise = (Exercise) data.get("exercise");

        LogExerciseViewDataSource dataSource = new LogExerciseViewDataSource(listView.getContext(), null,  this, exerciseForm, exercise);
        listView.setAdapter(dataSource);
    }

    /**
     * Returns null if setData has not yet attached an adapter.
     */
    public LogExerciseViewDataSource getAdapter() {
        return (LogExerciseViewDataSource)listView.getAdapter();
    }

    //Data source

    public class LogExerciseViewDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Cell views in display order, with the list position equal to the index here: about,
         * suggestions header and cells, notes header and cell, alternate header, prompt and cells,
         * set cells, and finally the add-set cell. addSet and useSuggestion rely on set cells
         * being contiguous and the add-set cell being last.
         */
        private List<View> views = new ArrayList();
        /**
         * Separate from the outer fields of the same names; these are the objects passed in at
         * construction.
         */
        private UserWorkoutBlockExerciseForm exerciseForm;
        private Exercise exercise;
        /**
         * Copied into each set cell's data so the cell can show its editing controls.
         */
        private Boolean editing = false;

        public LogExerciseViewDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, UserWorkoutBlockExerciseForm exerciseForm, Exercise exercise) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.exerciseForm = exerciseForm;
            this.exercise = exercise;
            // Builds the initial cell list through the base adapter.
            generateViewModel();
        }

        public void setEditing(Boolean editing) {
            // Does nothing when the state is unchanged, so fields are zeroed only on an actual
            // switch, both into and out of editing.
            if (this.editing != editing) {

                this.editing = editing;

                //Reset the values of fields that are not enabled to 0 in the set forms themselves.

                for (int i=0; i<exerciseForm.getSetForms().size(); ++i) {
                    // A value whose field is not enabled is reset. For example, a set with fields
                    // ["reps"], 8 reps and weight 20 keeps 8 reps but gets weight 0, and time and
                    // distance 0.
                    UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                    setForm.setRepNumber(setForm.getFields().contains("reps") ? setForm.getRepNumber() : 0);
                    setForm.setWeight(setForm.getFields().contains("weight") ? setForm.getWeight() : 0);
                    setForm.setTime(setForm.getFields().contains("time") ? setForm.getTime() : 0);
                    setForm.setDistance(setForm.getFields().contains("distance") ? setForm.getDistance() : 0);
                }

                // Writes the new flag into each set cell's existing data map and sets it again so
                // the cell rebinds with it.
                for (View view : views) {
                    ItemView itemView = (ItemView) view;
                    if (itemView instanceof LogExerciseSetCellView) {
                        Map data = itemView.getData();
                        data.put("editing", editing);
                        itemView.setData(data);
                    }
                }
            }
        }

        public Boolean isEditing() {
            return editing;
        }

        @Override
        protected void generateViewModelDebounced() {
            // A rebuild replaces every cell, so every expanded section collapses again and any
            // earlier cell state is lost.
            views = new ArrayList();

            // Ids given to toggle headers in creation order. selected finds a header by counting
            // toggle headers in the list, so each id must equal that header's position among
            // headers. Suggestions is 0, notes is 1 when present, and alternates is 1 or 2.
            Integer headerCounter = 0;

            //About

            LogExcerciseAboutCellView aboutCell = new LogExcerciseAboutCellView(getContext(), this);

            Map data = new HashMap();
            data.put("exercise", exercise);
            data.put("blockForm", blockForm);
            aboutCell.setData(data);

            views.add(aboutCell);

            //Suggestions

            LogExcerciseToggleHeaderView suggestionsHeader = new LogExcerciseToggleHeaderView(getContext(), this);

            data = new HashMap();
            Map tapData = new HashMap();
            tapData.put("action", "toggle");
            tapData.put("type", "section");
            tapData.put("itemId", ""+headerCounter);

            data.put("expanded", false);
            data.put("leadingText", "Suggested:");
            data.put("trailingText", exerciseForm.suggestionSummary());
            data.put("tap", tapData);
            suggestionsHeader.setData(data);

            views.add(suggestionsHeader);

            headerCounter++;

            // The suggestions header is always added, but its cells only when suggestions exist;
            // with none, toggling the header stops at the next header or a set cell.
            if (exerciseForm.getSuggestions().size() > 0) {

                LogExcerciseSuggestionCellView suggestionCell = new LogExcerciseSuggestionCellView(getContext(), this);

                data = new HashMap();
                Map tapSubData = new HashMap();

                tapSubData.put("action", "use");
                tapSubData.put("type", "suggestion");
                // -1 makes useSuggestion ask for confirmation and replace every set at once.
                tapSubData.put("itemId", "-1"); //All at once

                data.put("expanded", false);
                data.put("enabled", shouldEnableGlobalSuggestions());
                data.put("leadingText", UserWorkoutExerciseDescriptionStrategy.suggestionSummary(exerciseForm));
                data.put("trailingText", "");
                data.put("tap", tapSubData);

                suggestionCell.setData(data);

                views.add(suggestionCell);

                // One cell per suggestion; the tap id is the zero-based index and the label is
                // one-based, so index 0 is labelled "Set 1".
                for (int i = 0; i < exerciseForm.getSuggestions().size(); ++i) {

                    UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSuggestions().get(i);

                    suggestionCell = new LogExcerciseSuggestionCellView(getContext(), this);

                    data = new HashMap();
                    tapSubData = new HashMap();

                    tapSubData.put("action", "use");
                    tapSubData.put("type", "suggestion");
                    tapSubData.put("itemId", ""+i);

                    data.put("expanded", false);
                    data.put("enabled", shouldEnableSuggestionAtIndex(i));
                    data.put("leadingText", "Set "+(i+1));
                    data.put("trailingText", setForm.suggestionSummary());
                    data.put("tap", tapSubData);

                    suggestionCell.setData(data);

                    views.add(suggestionCell);
                }
            }

            //Notes

            if (StringUtils.stringNotNullOrEmpty(exerciseForm.getPlanWorkoutExerciseNotes())) {

                // Notes get their own collapsible section only when the plan's notes are not null
                // or empty.
                LogExcerciseToggleHeaderView notesHeader = new LogExcerciseToggleHeaderView(getContext(), this);

                data = new HashMap();
                Map tapSubData = new HashMap();

                tapSubData.put("action", "toggle");
                tapSubData.put("type", "section");
                tapSubData.put("itemId", "" + headerCounter);

                data.put("expanded", false);
                data.put("leadingText", "Exercise Notes:");
                data.put("trailingText", "");
                data.put("tap", tapSubData);

                notesHeader.setData(data);

                views.add(notesHeader);

                headerCounter++;

                // Starts hidden and is revealed when its header is toggled.
                LogExcerciseNotesCellView notesCell = new LogExcerciseNotesCellView(getContext(), this);

                data = new HashMap();
                data.put("expanded", false);
                data.put("notes", exerciseForm.getPlanWorkoutExerciseNotes());
                notesCell.setData(data);

                views.add(notesCell);
            }

            //Alternate exercises

            if (exerciseForm.getActiveAlternateExercises().size() > 0) {

                // The header, prompt and alternate-exercise cells all carry an expanded flag, so
                // they collapse and expand together.
                LogExcerciseToggleHeaderView altExercisesHeader = new LogExcerciseToggleHeaderView(getContext(), this);

                data = new HashMap();
                Map tapSubData = new HashMap();
                tapSubData.put("action", "toggle");
                tapSubData.put("type", "section");
                tapSubData.put("itemId", "" + headerCounter);

                data.put("expanded", false);
                data.put("leadingText", "Alternate Exercises:");
                data.put("trailingText", "");
                data.put("tap", tapSubData);

                altExercisesHeader.setData(data);

                views.add(altExercisesHeader);

                headerCounter++;

                LogExcerciseAltPromptCellView altPromptCell = new LogExcerciseAltPromptCellView(getContext(), this);

                data = new HashMap();
                data.put("expanded", false);
                altPromptCell.setData(data);

                views.add(altPromptCell);

                for (AltExercise altExercise : exerciseForm.getActiveAlternateExercises()) {

                    LogExcerciseAltExerciseCellView altExerciseCell = new LogExcerciseAltExerciseCellView(getContext(), this);

                    data = new HashMap();
                    Map altTapSubData = new HashMap();

                    altTapSubData.put("action", "use");
                    altTapSubData.put("type", "exercise");
                    // Only the exercise id is sent; the outer view adds the block and exercise
                    // indices before forwarding.
                    altTapSubData.put("itemId", "" + altExercise.getExerciseId());

                    data.put("expanded", false);
                    data.put("altExercise", altExercise);
                    data.put("tap", altTapSubData);
                    altExerciseCell.setData(data);

                    views.add(altExerciseCell);
                }
            }

            //Existing sets

            for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {

                // Set cells have no expanded key, so getView always shows them and a section
                // toggle stops when it reaches one.
                LogExerciseSetCellView setCell = createSetSection(setForm);

                views.add(setCell);
            }

            //Add set

            LogExcerciseAddSetCellView addSetCell = new LogExcerciseAddSetCellView(getContext(), this);
            // Given an empty map, so the add-set cell is always visible; it must remain the last
            // view.
            data = new HashMap();
            addSetCell.setData(data);

            views.add(addSetCell);

            // Tells the list to request rows again from the rebuilt cell list.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Without both objects the list shows no rows at all.
            return exerciseForm != null && exercise != null;
        }

        @Override
        public int getCount() {
            return canShowData() && views != null ? views.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are served only through getView; no item objects are exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position; //id is index for static list view data source
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result;

            // Returns null rather than throwing for positions past the current list.
            if (position >= views.size()) return null;

            ItemView view = (ItemView)views.get(position);

            result = view;

            Map data = view.getData();

            // Headers are always shown. Any other cell whose expanded flag is false is swapped for
            // a blank View, so it keeps its position but shows nothing. Cells without the key are
            // always shown. convertView is ignored because each row is a fixed cell instance.
            if (!(result instanceof LogExcerciseToggleHeaderView)) {
                if (data.containsKey("expanded") && !(Boolean) data.get("expanded")) {
                    result = new View(getContext()); //Collapsed cells are shown as an empty view
                }
            }

            return result;
        }

        // Selection delegate used to react to interaction with the views.

        @Override
        public void selected(String action, String type, String value) {

            // Counts toggle headers starting from -1. For suggestions header id 0, the first
            // header at position 1 makes the count 0 and matches, so that header flips and
            // toggling continues from position 2. Each following cell flips until the next header
            // or the first cell without an expanded key.
            if (action.equals("toggle") && type.equals("section")) {
                Integer currentSectionIndex = -1;
                Integer loopIndex = null;
                Integer targetHeaderId = Integer.parseInt(value);
                for (int i = 0; i < views.size(); ++i) {
                    View view = views.get(i);

                    if (view instanceof LogExcerciseToggleHeaderView) {
                        currentSectionIndex++;
                    }

                    if (currentSectionIndex == targetHeaderId) {
                        loopIndex = i+1; //Start with next cell, which is the first in the section
                        ItemView itemView = (ItemView)view;
                        Map data = itemView.getData();
                        data.put("expanded", !(Boolean)data.get("expanded"));
                        itemView.setData(data);
                        break;
                    }
                }

                // Stays null when no header has the requested id, and then only the list refresh
                // happens.
                if (loopIndex != null) { //Header found
                    for (; loopIndex < views.size(); ++loopIndex) {
                        View view = views.get(loopIndex);

                        if (view instanceof LogExcerciseToggleHeaderView) {
                            break;
                        }

                        ItemView itemView = (ItemView) view;

                        Map data = itemView.getData();

                        // For example, the last section stops at the first set cell, because set
                        // cells carry no expanded key.
                        if (!data.containsKey("expanded")) { //Stop at cells that are not part of a collapsible section
                            break;
                        }

                        data.put("expanded", !(Boolean) data.get("expanded"));
                        itemView.setData(data);
                    }
                }

                notifyDataSetChanged();

            } else if (action.equals("toggle") && type.equals("field")) { //value is the field

                //	Update Exercise

                for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSetForms()) {
                    // Flips the field in each set on its own. If set 1 has weight and set 2 does
                    // not, toggling weight leaves set 1 without it and set 2 with it.
                    if (setForm.getFields().contains(value)) {
                        setForm.getFields().remove(value);
                    } else {
                        setForm.getFields().add(value);
                    }
                }

                //	Update all set views
                for (int i = 0; i < views.size(); ++i) {
                    ItemView itemView = (ItemView) views.get(i);
                    if (itemView instanceof LogExerciseSetCellView) {
                        LogExerciseSetCellView setCell = (LogExerciseSetCellView) itemView;
                        // Lets each set cell redraw which of its inputs are enabled, from the
                        // fields just changed.
                        setCell.propagateFieldStatus();
                    }
                }

                // The outer view turns this into a refresh of the suggestion cells' enabled
                // states.
                notifySelectionDelegate("updated", "field", "");

            } else if (action.equals("pressed") && type.equals("button") && value.equals("add")) {

                //	Add sets

                //	Create the new set form
                Integer setCount = exerciseForm.getSetForms().size();
                UserWorkoutBlockExerciseSetForm setForm;

                // With 3 sets, the new set is a clone of set 3, with its values and fields,
                // numbered 4. The first set is blank and gets a new list copied from the
                // exercise's fields, so toggling its fields leaves the exercise's list unchanged.
                if (setCount > 0) { //There are already sets in the exercise

                    //	Create copy of the previous set
                    UserWorkoutBlockExerciseSetForm previousSetForm = exerciseForm.getSetForms().get(setCount - 1);
                    setForm = previousSetForm.clone();
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));

                } else { //This is the first set in the exercise

                    setForm = new UserWorkoutBlockExerciseSetForm();
                    setForm.setExerciseSetNum(new Long(exerciseForm.getSetForms().size() + 1));
                    setForm.setFields(new ArrayList<>(exerciseForm.getFields()));
                }

                addSet(setForm);

                // Tells the outer delegate that the set list grew.
                notifySelectionDelegate("added", "set", "");

            } else if (action.equals("remove") && type.equals("set")) { //Value is exercise set num

                // The value is the one-based set number stored in the set form; a non-numeric
                // value throws NumberFormatException.
                Integer setNum = new Integer(value);
                removeSet(setNum);

                notifySelectionDelegate("removed", "set", "");

            } else {
                notifySelectionDelegate(action, type, value); //Pass through.
            }
        }

        /**
         * Appends to the exercise form and inserts the cell just before the add-set cell, then
         * scrolls to the end of the list and refreshes which suggestions can be applied.
         */
        private void addSet(UserWorkoutBlockExerciseSetForm setForm) {

            //	Add set to data
            exerciseForm.getSetForms().add(setForm);

            //	Add set to views
            LogExerciseSetCellView setCell = createSetSection(setForm);

            // With 8 views and the add-set cell at 7, the new set cell goes to 7 and the add-set
            // cell moves to 8, so it stays last.
            views.add(views.size() - 1, setCell);

            //	Update UI
            notifyDataSetChanged();
            listView.smoothScrollToPosition(views.size() - 1);

            //	Hide or show suggestion button
            refreshSuggestionStatusUi();
        }

        /**
         * Removes the first set form and the first cell whose set number matches, then renumbers
         * the rest from 1. For example, removing set 2 of 1, 2, 3 leaves sets numbered 1 and 2. No
         * match removes nothing, but renumbering still runs.
         */
        private void removeSet(Integer setNum) {

            //  Remove from data
            for (int i = 0; i < exerciseForm.getSetForms().size(); ++i) {

                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);

                if (setForm.getExerciseSetNum().intValue() == setNum.intValue()) {
                    exerciseForm.getSetForms().remove(i);
                    break;
                }
            }

            //	Remove from views
            for (View view : views) {

                ItemView itemView = (ItemView) view;

                if (!(itemView instanceof LogExerciseSetCellView)) continue;

                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");

                if (setForm.getExerciseSetNum().intValue() == setNum.intValue()) {
                    // The break right after removal is needed: continuing the for-each over the
                    // list after changing it would throw ConcurrentModificationException.
                    views.remove(itemView);
                    break;
                }
            }

            //	Review data set numbers
            for (int i = 0; i < exerciseForm.getSetForms().size(); ++i) {
                // Renumbers by position so set numbers stay one-based and gapless.
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(i);
                setForm.setExerciseSetNum(i + 1L);
            }

            //  Update view set numbers
            for (View view : views) {

                ItemView itemView = (ItemView) view;

                if (itemView instanceof LogExerciseSetCellView) {
                    // Cells share the set form objects that were renumbered, so setting the same
                    // map again makes them redraw the new numbers.
                    Map data = itemView.getData();
                    itemView.setData(data);
                }
            }

            //	Update UI
            notifyDataSetChanged();

            //	Hide or show suggestion button
            refreshSuggestionStatusUi();
        }

        /**
         * The set cell holds the same set form object as the exercise form, not a copy, so edits
         * made in the cell change the form directly.
         */
        private LogExerciseSetCellView createSetSection(UserWorkoutBlockExerciseSetForm setForm) {

            LogExerciseSetCellView setCell = new LogExerciseSetCellView(getContext(), this);
            Map data = new HashMap<String, Object>();

            data.put("setForm", setForm);
            data.put("editing", editing);
            setCell.setData(data);

            return setCell;
        }

        /**
         * A negative index asks for confirmation through the MainActivity dialog module, so the
         * context must be a MainActivity or the cast throws. The confirm listener ignores which
         * button was pressed, and the cancel button is given no listener.
         */
        public void useSuggestion(Integer index) { //index is suggestion index

            if (index < 0) {

                ((MainActivity) getContext()).getDialogModule()
                        .makeQuestion(getContext().getString(R.string.replace_suggested_message),
                        getContext().getString(R.string.replace_suggested_title),
                        getContext().getString(R.string.yes),
                        getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //	Update all sets
                                exerciseForm.getSetForms().clear();

                                for (UserWorkoutBlockExerciseSetForm setForm : exerciseForm.getSuggestions()) {
                                    exerciseForm.getSetForms().add(setForm.clone());
                                }

                                //	Rebuild views
                                generateViewModel();
                            }
                        }, null);

            } else {

                // Replaces set i when it exists, or else appends. With 3 sets and index 1, set 2
                // is replaced and numbered 2. With 2 sets and index 4, setIndex is 2 and the clone
                // is appended as set 3. The insert position is computed before removal, and it
                // still points at the freed slot afterwards.
                Integer setIndex = Math.min(index, exerciseForm.getSetForms().size());
                Integer sectionIndex = firstSetSectionIndex() + setIndex;

                // When there are no sets, firstSetSectionIndex gives the add-set cell's position,
                // so the new cell lands just before it.
                if (index < exerciseForm.getSetForms().size()) {

                    exerciseForm.getSetForms().remove((int) index);
                    views.remove(firstSetSectionIndex() + index);
                }

                // The index must be within the suggestions list, or get throws
                // IndexOutOfBoundsException.
                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSuggestions().get(index);
                UserWorkoutBlockExerciseSetForm setFormClone = setForm.clone();
                setFormClone.setExerciseSetNum(new Long(setIndex + 1));

                LogExerciseSetCellView setCell = createSetSection(setFormClone);

                exerciseForm.getSetForms().add(setIndex, setFormClone);
                views.add((int) sectionIndex, setCell);
                notifyDataSetChanged();
                // Scrolls to the start of the set cells rather than to the changed set.
                listView.smoothScrollToPosition(firstSetSectionIndex());

                //	Hide or show suggestion button
                refreshSuggestionStatusUi();
            }
        }

        /**
         * Returns the position of the first set cell, or the last position, where the add-set cell
         * sits, when there are none. That is the right insertion point for a first set.
         */
        private Integer firstSetSectionIndex() {
            for (int i = 0; i < views.size(); ++i) {
                View view = views.get(i);
                if (view instanceof LogExerciseSetCellView) {
                    return i;
                }
            }
            return views.size() - 1;
        }

        /**
         * The first pass matches suggestion cells by their order. The first one is the all-at-once
         * cell and each later one maps to suggestion index count minus one, which matches the
         * order generateViewModelDebounced builds them in. The second pass asks each cell to
         * redraw.
         */
        public void refreshSuggestionStatusUi() {

            //First we go through all views and check which suggestions should be enabled
            int suggestionViewCounter = 0;

            for (View view : views) {

                ItemView itemView = (ItemView)view;

                if (itemView instanceof  LogExcerciseSuggestionCellView) {

                    Map data = itemView.getData();

                    if (suggestionViewCounter == 0) { //All
                        data.put("enabled", shouldEnableGlobalSuggestions());
                    } else {
                        data.put("enabled", shouldEnableSuggestionAtIndex(suggestionViewCounter-1));
                    }

                    suggestionViewCounter++;
                }
            }

            //Then we refresh the status of enabled
            for (View view : views) {

                ItemView itemView = (ItemView)view;

                if (itemView instanceof LogExcerciseSuggestionCellView) {
                    LogExcerciseSuggestionCellView suggestionCell = (LogExcerciseSuggestionCellView)itemView;
                    suggestionCell.refreshSuggestionStatusUi();
                }
            }
        }

        /**
         * True if any existing set differs from its suggestion or has no suggestion at its index.
         * It is false when there are no sets.
         */
        private Boolean shouldEnableGlobalSuggestions() {
            for (Integer index = 0; index < exerciseForm.getSetForms().size(); ++index) {
                if (shouldEnableSuggestionAtIndex(index)) return true;
            }
            return false;
        }

        /**
         * With 2 sets and 3 suggestions, index 2 gives true because no set is there to match.
         * Index 0 gives true only if set 1 is not equal to suggestion 1.
         */
        private Boolean shouldEnableSuggestionAtIndex(Integer index) {

            if (index < exerciseForm.getSetForms().size() && index < exerciseForm.getSuggestions().size()) {

                UserWorkoutBlockExerciseSetForm setForm = exerciseForm.getSetForms().get(index);
                UserWorkoutBlockExerciseSetForm suggestionForm = exerciseForm.getSuggestions().get(index);
                return !setForm.isEqualToSuggestion(suggestionForm);
            }

            return true;
        }

        /**
         * Editing can end only when every set cell's form has at least one field enabled. With no
         * sets, the result is true.
         */
        public Boolean canEndEditing() {

            for (View view : views) {

                ItemView itemView = (ItemView) view;

                if (!(itemView instanceof LogExerciseSetCellView)) continue;

                UserWorkoutBlockExerciseSetForm setForm = (UserWorkoutBlockExerciseSetForm) itemView.getData().get("setForm");

                if (setForm.getFields().size() < 1) {
                    return false;
                }
            }
            return true;
        }
    }
}
