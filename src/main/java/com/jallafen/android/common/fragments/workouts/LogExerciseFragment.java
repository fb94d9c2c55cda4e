/*
 * Runs a paged screen for logging one workout's exercises. The inner adapter flattens the workout
 * form's blocks into pages, repeating superset and circuit blocks once for each set still to go,
 * and the fragment opens on the page holding the exerciseForm argument. Selecting a page raises
 * the outgoing form's block view count, marks the incoming form as started and refreshes the
 * bottom bar; that bar's label names the next page, and tapping it advances or leaves the screen.
 * Edit mode locks swiping until every set keeps an entry. Selections from page views pass through
 * the adapter to this fragment and then to the log workout fragment.
 */
package com.jallafen.android.common.fragments.workouts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHistoryFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockForm;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.views.NonSwipeableViewPager;
import com.jallafen.android.common.views.log.LogExerciseView;
import com.lorretor.android.poweradapter.pager.PowerPagerAdapter;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the pager's page-change listener and as the adapter's selection delegate, which the
 * adapter reaches through a weak reference.
 */
public class LogExerciseFragment extends ContentFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "LogExerciseFragment";

    @PIView private NonSwipeableViewPager viewPager;

    /**
     * Required arguments: exercises maps exercise ids to the models that setViewData hands to each
     * page, and exerciseForm names the starting page, then follows whichever form the shown page
     * holds.
     */
    @PIArg(required = true) private UserWorkoutFormObject workoutForm;
    @PIArg(required = true) private HashMap<Long, Exercise> exercises;
    @PIArg(required = true) private UserWorkoutBlockExerciseForm exerciseForm;
    /**
     * Pager index of the shown page; stays -1 until setupViewPager finds exerciseForm among the
     * pages.
     */
    private int position = -1;
    /**
     * Fifteen block letters. Block indexes wrap modulo 15, so block 15 is labelled A again and
     * block 16 is labelled B.
     */
    private final List<String> blockNumberLetters = new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O"));

    /* Adapter */
    private LogExercisePagerDataSource adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        // assign layout and title
        this.mLayout = R.layout.fragment_viewpager;
        this.mTitle = getString(R.string.log_exercise);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        // track screen view
        TagManager tagManager = TagManager.getInstance(this.getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "LogExerciseFragment"));

        // Shows the page-navigation bar for the current item.
        updateBottomBarUi();
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Returns false when the shown page can end editing. In that case it first makes sure the
        // block's view count covers all of its sets.
        if (this.getCurrentView().getAdapter().canEndEditing() == true) {
            // up to date form from the adapter
            UserWorkoutBlockExerciseForm nextExercise = this.getAdapter().getDataObject(this.position);
            // Converts the pager's page into its flat index across all blocks' exercise lists,
            // then maps that flat index back to the owning block.
            Integer workoutIndex = this.getAdapter().indexOfExerciseForm(nextExercise);
            UserWorkoutBlockForm userWorkoutBlockForm = this.getAdapter().blockAtIndex(this.workoutForm, workoutIndex);

            // fix the block view count
            UserWorkoutBlockExerciseForm firstExerciseInBlock = userWorkoutBlockForm.getExercises().get(0);
            if (firstExerciseInBlock != null) {
                // Raises the count to the set count. For example, a block with 3 sets and a count
                // of 1 is set to 3, so a later generateViewModel computes 3 - 3 = 0 repetitions
                // and clamps that to a single pass.
                if (firstExerciseInBlock.getBlockViewCount() < firstExerciseInBlock.getSetForms().size()) {
                    firstExerciseInBlock.setBlockViewCount(firstExerciseInBlock.getSetForms().size());
                }
            }
        }
        else {
            // Returns true only when a set would be left empty, after showing the warning dialog.
            result = true;

            this.getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // add the menu items while the navigation drawer is closed
        if (this.getMainActivity().isDrawerOpen() == false) {
            menu
                .add(0, R.id.edit, 0, this.getString(R.string.edit))
                .setIcon(R.drawable.ic_wrench)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu
                .add(0, R.id.history, 0, this.getString(R.string.history))
                .setIcon(R.drawable.ic_history)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu
                .add(0, R.id.info, 0, this.getString(R.string.info))
                .setIcon(R.drawable.ic_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menu
                .add(0, R.id.notes, 0, this.getString(R.string.notes))
                .setIcon(R.drawable.ic_notes)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            Drawable favorite = this.getResources().getDrawable(R.drawable.favorite_mask);
            // Tints the favorite mask with the foreground color; SRC_ATOP keeps the mask's shape
            // and replaces its color.
            favorite.setColorFilter(this.getResources().getColor(R.color.main_foreground_color), PorterDuff.Mode.SRC_ATOP);

            menu
                .add(0, R.id.star, 0, this.getString(R.string.favorite))
                .setIcon(favorite)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Hands the finished menu to PowerInflater to handle item clicks.
            PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
        }
    }

    @Override
    public void actionBarForFragment(boolean isThisFragment) {
        super.actionBarForFragment(isThisFragment);

        this.updateActionbarUi();
    }

    protected void updateActionbarUi() {
        if (this.viewPager != null) {
            // When the shown page is editing, the bar becomes a Done button that runs stopEditing.
            // Otherwise it shows the label of the next page.
            if (this.getCurrentView() != null && this.getCurrentView().getAdapter().isEditing() == true) {
                // show done button while editing
                this.getMainActivity().showBottomBar(this.getString(R.string.done), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogExerciseFragment.this.stopEditing();
                    }
                });
            }
            else {
                this.updateBottomBarUi();
            }
        }
    }

    protected void updateBottomBarUi() {
        // Passes the next page's index, so the bar names the page a tap will open. On the last
        // page that index equals the page count, and getPageLabel falls back to "Next".
        String pageLabel = this.getAdapter().getPageLabel(this.viewPager.getCurrentItem() + 1);
        this.getMainActivity().showBottomBar(pageLabel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LogExerciseFragment.this.getCurrentView().getAdapter().canEndEditing() == true) {
                    // On the last page the tap leaves through the activity's back handling. On any
                    // other page it moves one page forward, and only when no set would be left
                    // empty.
                    if (LogExerciseFragment.this.viewPager.getCurrentItem() == LogExerciseFragment.this.getAdapter().getCount() -1) {
                        // we're on the last item
                        LogExerciseFragment.this.getMainActivity().onBackPressed();
                    }
                    else {
                        // otherwise go to the next page
                        LogExerciseFragment.this.viewPager.setCurrentItem(LogExerciseFragment.this.viewPager.getCurrentItem() + 1);
                    }
                }
                else {
                    // every set must keep at least one entry
                    LogExerciseFragment.this.getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
                }
            }
        });
    }

    /**
     * Receives the pager. It attaches the retained adapter, registers this fragment as page
     * listener and moves to the starting page.
     */
    @PIMethod private void setupViewPager(ViewPager viewPager) {
        if (this.adapter == null) {
            this.adapter = new LogExercisePagerDataSource(this.workoutForm);
            this.adapter.setSelectionDelegate(this);
        }

        if (this.position < 0) {
            // we have not found it yet...
            UserWorkoutBlockExerciseForm nextExercise;
            // Matches by identity (==) against the exerciseForm argument. A form that is equal but
            // not the same instance is not found.
            for(int e = 0; e < this.getAdapter().getCount(); e++) {
                nextExercise = this.getAdapter().getDataObject(e);
                if (nextExercise == this.exerciseForm) {
                    this.position = e;
                    break;
                }
            }
        }

        viewPager.setAdapter(this.adapter);
        viewPager.setOnPageChangeListener(this);
        // A fresh pager already sits on item 0, so a start at position 0 triggers no selection
        // callback; this flag catches that case.
        boolean pagerDispatchesSelection = viewPager.getCurrentItem() != this.position;
        viewPager.setCurrentItem(this.position);

        // Runs the page bookkeeping for the starting page directly when the pager does not.
        if (pagerDispatchesSelection == false) {
            this.onPageSelected(this.position);
        }
    }

    @PIMethod private void onMenuItemClickHistory(MenuItem item) {
        Bundle bundle = new Bundle();
        // The history screen receives the id as a String under "ExerciseID", while the info screen
        // below receives a long under "exerciseId".
        bundle.putString("ExerciseID", this.getAdapter().getDataObject(this.viewPager.getCurrentItem()).getExerciseId() + "");
        this.replaceFragment(ExerciseHistoryFragment.class, bundle, true, this.getString(R.string.tag_exercise_history));
    }

    @PIMethod private void onMenuItemClickInfo() {
        Bundle bundle = new Bundle();
        bundle.putLong("exerciseId", this.getAdapter().getDataObject(this.viewPager.getCurrentItem()).getExerciseId());
        this.replaceFragment(ExerciseFragment.class, bundle, true, this.getString(R.string.tag_exercise));
    }

    @PIMethod private void onMenuItemClickEdit() {
        // Toggles edit mode on the shown page.
        if (this.getCurrentView().getAdapter().isEditing() == true) {
            this.stopEditing();
        }
        else {
            this.startEditing();
        }
    }

    @PIMethod private void onMenuItemClickNotes() {
        Bundle bundle = new Bundle();
        // Passes the form object of the shown page itself, as a Serializable, to the notes screen.
        bundle.putSerializable("ExerciseForm", this.getAdapter().getDataObject(viewPager.getCurrentItem()));
        this.replaceFragment(NotesFragment.class, bundle, true, this.getString(R.string.tag_notes));
    }

    @Override
    public void selected(final String action, final String type, String value) {
        // A "view"/"exercise" selection opens the exercise screen directly. Its value must parse
        // as a long, or the Long constructor throws NumberFormatException.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle bundle = new Bundle();
            Long exerciseId = new Long(value).longValue();
            bundle.putLong("exerciseId", exerciseId);
            this.replaceFragment(ExerciseFragment.class, bundle, true, this.getString(R.string.tag_exercise));
        }
        else {
            // A newly added set first gets its loop pages inserted, so the pager can reach the new
            // set.
            if (action.equals("added") && type.equals("set")) {
                this.getAdapter().addSet();
            }

            // pass the selection through to the log workout fragment
            LogWorkoutFragment logWorkoutFragment = (LogWorkoutFragment)this.getFragmentManager().findFragmentByTag(this.getString(R.string.tag_log_workout));
            logWorkoutFragment.selected(action, type, value);
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Uses the outgoing page index, still held in this.position, to turn off editing on that
        // child view before the index moves.
        LogExerciseView childView = (LogExerciseView)this.viewPager.getChildAt(this.position);
        if (childView != null) {
            childView.getAdapter().setEditing(false);
        }

        // update the block view count
        this.exerciseForm.setBlockViewCount(this.exerciseForm.getBlockViewCount() + 1);
        this.position = position;
        this.exerciseForm = this.getAdapter().getDataObject(position);
        // Marks the incoming page's exercise as started as soon as its page is selected.
        this.exerciseForm.setDidStartExercise(true);

        this.updateActionbarUi();

        // show the block hint once
        this.showBlockHint();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    private void startEditing() {
        // Swiping is disabled first, so the user cannot leave a page that is being edited.
        this.viewPager.setPagingEnabled(false);
        this.getCurrentView().getAdapter().setEditing(true);
        this.updateActionbarUi();
    }

    private void stopEditing() {
        // Paging comes back only once no set is left empty; otherwise the page stays in edit mode
        // and the warning is shown.
        if (this.getCurrentView().getAdapter().canEndEditing() == true) {
            this.viewPager.setPagingEnabled(true);
            this.getCurrentView().getAdapter().setEditing(false);
            this.updateActionbarUi();
        }
        else {
            this.getMainActivity().getDialogModule().makeDialog("You must keep at least one entry in each set.", "Empty Set Detected", null);
        }
    }

    private LogExercisePagerDataSource getAdapter() {
        return adapter;
    }

    public LogExerciseView getCurrentView() {
        // The page the pager shows, whether or not a view in it has focus. Null until the pager
        // has laid out its first page, which is why updateActionbarUi checks it.
        return this.getAdapter().currentView;
    }

    /**
     * Page source for the pager: one page per exercise form, with repeated blocks occupying
     * several pages, plus a label list kept index-aligned with those pages.
     */
    public class LogExercisePagerDataSource extends PowerPagerAdapter<ArrayList<UserWorkoutBlockExerciseForm>, UserWorkoutBlockExerciseForm, LogExerciseView> implements ScreenDataSourceAdapter.SelectionDelegate {

        // a weak reference to the originating fragment
        private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;
        private UserWorkoutFormObject workoutForm;
        /**
         * pageLabels.get(i) is the text the bar shows while the page before i is visible; addSet
         * inserts into this list at the same indexes it inserts into mObjects.
         */
        private List<String> pageLabels;
        /**
         * Updated in setPrimaryItem each time the pager settles on a page.
         */
        private LogExerciseView currentView;

        public LogExercisePagerDataSource(UserWorkoutFormObject workoutForm) {
            super(LogExerciseView.class, null);
            this.workoutForm = workoutForm;

            // Builds the page list and labels straight away, so getCount is valid before the pager
            // is attached.
            this.generateViewModel();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Casts the object the pager reports for the primary page, so the base adapter's page
            // objects must be LogExerciseView instances.
            this.currentView = (LogExerciseView) object;
        }

        @Override
        protected void setViewData(LogExerciseView view, int position) {
            Map<String, Object> params = new HashMap<String, Object>();

            // get exercise form and actual exercise
            UserWorkoutBlockExerciseForm nextExercise = this.getDataObject(position);

            // Repeated pages hold the same form instance, so every loop of a block resolves to the
            // same block and exercise indexes.
            Integer blockTypeFlatIndex = this.indexOfExerciseForm(nextExercise);
            UserWorkoutBlockForm blockForm = this.blockAtIndex(this.workoutForm, blockTypeFlatIndex);

            Integer blockIndex = this.workoutForm.getBlocks().indexOf(blockForm);
            Integer exerciseIndex = blockForm.getExercises().indexOf(nextExercise);

            // Looks up the exercise model by the form's exercise id; an id missing from the map
            // gives null under "exercise".
            Exercise nextWorkoutExercise = LogExerciseFragment.this.exercises.get(nextExercise.getExerciseId());

            params.put("blockIndex", blockIndex);
            params.put("exerciseIndex", exerciseIndex);
            params.put("blockForm", blockForm);
            params.put("exerciseForm", nextExercise);
            params.put("exercise", nextWorkoutExercise);

            view.setData(params);
            // Makes the adapter the view's delegate, so a view's selections reach the fragment
            // through selected and notifySelectionDelegate.
            view.setSelectionDelegate(this);
        }

        @Override
        public void selected(String action, String type, String value) {
            this.notifySelectionDelegate(action, type, value);
        }

        /**
         * Example: block 0 is a superset with 2 exercises, 3 set forms and a view count of 1. That
         * yields 3 - 1 = 2 loops, giving pages A1, A2, A1, A2 with labels "Go to A1", "Go to A2",
         * "Go to A1", "Go to A2". A block with any other type gets one pass labelled "Next".
         */
        public void generateViewModel() {
            this.pageLabels = new ArrayList<String>();

            ArrayList<UserWorkoutBlockExerciseForm> forms = new ArrayList<UserWorkoutBlockExerciseForm>();

            for (int i = 0; i < this.workoutForm.getBlocks().size(); i++) {
                UserWorkoutBlockForm blocks = this.workoutForm.getBlocks().get(i);

                // Blocks without exercises add no pages.
                if (blocks.getExercises().size() >= 1) {
                    UserWorkoutBlockExerciseForm firstExerciseInBlock = blocks.getExercises().get(0);

                    Integer totalSetCount = firstExerciseInBlock.getSetForms().size();

                    // find the remaining set count the user needs to go through
                    Integer blockRepetitions = totalSetCount - firstExerciseInBlock.getBlockViewCount();
                    // A view count at or above the set count still leaves one pass, so the block's
                    // pages never vanish.
                    if (blockRepetitions < 1) {
                        blockRepetitions = 1;
                    }

                    if (this.shouldCycleThroughSets(blocks) == false) {
                        blockRepetitions = 1;
                    }

                    for (int l = 0; l < blockRepetitions; l++) {
                        // add a page for each exercise in the block
                        for (int e = 0; e < blocks.getExercises().size(); e++) {
                            UserWorkoutBlockExerciseForm exercises = blocks.getExercises().get(e);
                            // Uses the block index i, so every exercise in one block shares one
                            // letter and e+1 numbers the exercise within it.
                            Integer positionModulusNumber = i % LogExerciseFragment.this.blockNumberLetters.size();
                            String number = LogExerciseFragment.this.blockNumberLetters.get(positionModulusNumber);

                            if (this.shouldCycleThroughSets(blocks) == true) {
                                this.pageLabels.add("Go to " + number + (e+1));
                            }
                            else {
                                this.pageLabels.add("Next");
                            }
                            forms.add(exercises);
                        }
                    }
                }
            }

            // Replaces the adapter's objects and tells the pager that the page list changed.
            this.setObjects(forms);
            this.notifyDataSetChanged();
        }

        /**
         * Returns true for the "superset" and "circuit" block types and false for any other.
         */
        private Boolean shouldCycleThroughSets(UserWorkoutBlockForm blocks) {
            Boolean retNumberThroughSets = false;

            if (blocks.getBlockType().equals("superset")) {
                retNumberThroughSets = true;
            }
            else {
                if (blocks.getBlockType().equals("circuit")) {
                    retNumberThroughSets = true;
                }
            }

            return retNumberThroughSets;
        }

        public void addSet() {
            // up to date form from the adapter
            UserWorkoutBlockExerciseForm nextExercise = LogExerciseFragment.this.getAdapter().getDataObject(LogExerciseFragment.this.position);
            Integer workoutIndex = this.indexOfExerciseForm(nextExercise);
            UserWorkoutBlockForm userWorkoutBlockForm = this.blockAtIndex(this.workoutForm, workoutIndex);

            UserWorkoutBlockExerciseForm firstBlockExerciseForm = userWorkoutBlockForm.getExercises().get(0);
            UserWorkoutBlockExerciseForm lastBlockExerciseForm = userWorkoutBlockForm.getExercises().get(userWorkoutBlockForm.getExercises().size() - 1);

            if (firstBlockExerciseForm != null && lastBlockExerciseForm != null) {
                // These are flat indexes across all blocks, so their difference plus one is the
                // block's exercise count.
                Integer firstExerciseIndexInBlock = this.indexOfExerciseForm(firstBlockExerciseForm);
                Integer lastExerciseIndexInBlock = this.indexOfExerciseForm(lastBlockExerciseForm);

                // These are page indexes: the first page of the block's first loop and the last
                // page of its final loop.
                Integer firstExerciseIndexInDataSource = this.mObjects.indexOf(firstBlockExerciseForm);
                Integer lastExerciseIndexInDataSource = this.mObjects.lastIndexOf(lastBlockExerciseForm);

                Integer numberOfExercisesPerSet = (lastExerciseIndexInBlock - firstExerciseIndexInBlock + 1);
                // Example: a block of 2 exercises spanning pages 4 to 7 gives (7 - 4 + 1) / 2 = 2
                // loops.
                Integer loopCount = (lastExerciseIndexInDataSource - firstExerciseIndexInDataSource + 1 ) / numberOfExercisesPerSet;

                // New pages are added only while the loops already present number fewer than the
                // first exercise's set forms, for example 2 loops against 3 sets.
                if (loopCount < firstBlockExerciseForm.getSetForms().size()) {
                    if (this.shouldCycleThroughSets(userWorkoutBlockForm) == true) {
                        Integer blockIndex = this.workoutForm.getBlocks().indexOf(userWorkoutBlockForm);
                        Integer blockIndexModulusNumber = blockIndex % LogExerciseFragment.this.blockNumberLetters.size();

                        for (int e = 0; e < userWorkoutBlockForm.getExercises().size(); e++) {
                            // Inserts one full loop directly after the block's last page. With the
                            // last page at 7, the new pages go to 8 and 9 and the pages after them
                            // shift back.
                            Integer indexToInsertAt = lastExerciseIndexInDataSource + e + 1;

                            UserWorkoutBlockExerciseForm exercise = userWorkoutBlockForm.getExercises().get(e);
                            this.mObjects.add(indexToInsertAt, exercise);

                            String letter = LogExerciseFragment.this.blockNumberLetters.get(blockIndexModulusNumber);
                            // Inserts the label at the same index as the page so the two lists
                            // stay aligned.
                            this.pageLabels.add(indexToInsertAt, "Go to " + letter + (e+1));
                        }
                    }
                    // Notifies the pager whenever the loop count is short, even when the block
                    // does not cycle and no page was inserted.
                    this.notifyDataSetChanged();
                }
            }
        }

        protected void notifySelectionDelegate(final String activityAction, final String dataObjectType, final String selectedValue) {
            if (this.selectionDelegateRef != null) {
                // A cleared reference or an unset delegate means the selection is ignored.
                ScreenDataSourceAdapter.SelectionDelegate delegate = this.selectionDelegateRef.get();
                if (delegate != null) {
                    delegate.selected(activityAction, dataObjectType, selectedValue);
                }
            }
        }

        public UserWorkoutBlockExerciseForm getDataObject(int position) {
            return this.mObjects.get(position);
        }

        public void setSelectionDelegate(final ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
            this.selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
        }

        public String getPageLabel(Integer currentPosition) {
            String nextPageLabel = "Next";

            // Positions at or past the page count fall back to "Next", which is what the bar shows
            // on the last page.
            if (currentPosition < this.getCount()) {
                nextPageLabel = this.pageLabels.get(currentPosition);
            }

            return nextPageLabel;
        }

        /**
         * Returns the form's position in the concatenation of all blocks' exercise lists,
         * comparing by identity, or -1 if it is absent. Example: with blocks of 2 and 3 exercises,
         * the second exercise of block 1 is at index 3.
         */
        public Integer indexOfExerciseForm(final UserWorkoutBlockExerciseForm targetExerciseForm) {
            Integer index = 0;
            for(Integer i = 0; i < workoutForm.getBlocks().size(); i++) {
                UserWorkoutBlockForm nextBlockForm = workoutForm.getBlocks().get(i);

                for(Integer e = 0; e < nextBlockForm.getExercises().size(); e++) {
                    UserWorkoutBlockExerciseForm nextExerciseForm = nextBlockForm.getExercises().get(e);
                    if (nextExerciseForm == targetExerciseForm) {
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Reverses indexOfExerciseForm: flat index 3 over blocks of 2 and 3 exercises returns
         * block 1. A negative index, a null block list or an index past the last exercise returns
         * null.
         */
        public UserWorkoutBlockForm blockAtIndex(UserWorkoutFormObject workoutForm, final Integer targetIndex) {
            if (workoutForm.getBlocks() != null && targetIndex >= 0) {
                Integer index = 0;
                for(Integer b = 0; b < workoutForm.getBlocks().size(); b++) {
                    UserWorkoutBlockForm nextBlockForm = workoutForm.getBlocks().get(b);

                    for(Integer i = 0; i < nextBlockForm.getExercises().size(); i++) {
                        if (index.intValue() == targetIndex.intValue()) {
                            return nextBlockForm;
                        }
                        index++;
                    }
                }
            }
            else {
                return null;
            }

            return null;
        }
    }

    private void showBlockHint() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // The flag lives in the default shared preferences, so the hint appears once for the app's
        // stored data rather than once per screen.
        Boolean didShowBlockHint = defaultPrefs.getBoolean("didShowBlockHint", false);
        if (didShowBlockHint == false) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LogExerciseFragment.this.getActivity());
            alertDialog.setTitle("Head's Up: New Superset Format");
            alertDialog.setMessage("Supersets will now \"loop\" back to the beginning based on the number of sets in the superset. Tap Go to A1, A2, B1, B2... etc. to go to the next exercise.\n\nTap back to cancel the loop at any time and return to the Log Workout view.");

            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog building = alertDialog.create();
            building.show();

            // The flag is written after show() with commit, which saves synchronously.
            defaultPrefs.edit().putBoolean("didShowBlockHint", true).commit();
        }
    }
}
