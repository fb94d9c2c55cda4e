/*
 * Lists exercises read from the local database through a cursor and shows them in a sticky-header
 * list, which the adapter narrows to favorites, recent exercises or one muscle group depending on
 * the arguments. setupStickyList loads the cursor on the database queue, then updateView
 * configures and attaches the adapter, and listMode switches between spinner, empty message and
 * list whenever the adapter's data changes. In select mode, checked cells are collected into
 * mSelected and selectedExerciseIds, and Done hands the comma-joined ids to the fragment tagged
 * delegateTagName before popping this one. Tapping a row saves the scroll position and opens
 * ExerciseFragment, and updateView restores that position.
 */
package com.jallafen.android.common.fragments.exercises;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.adapters.exercise.ExerciseAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BrowseExercisesFragment extends AppFragment implements AdapterView.OnItemClickListener, GroupCell.OnCheckStateChangedListener {

    @PIArg
    private boolean isSelect = false;
    @PIArg
    private boolean isFavorite = false;
    @PIArg
    private boolean isRecent = false;
    @PIArg
    private MuscleGroupObject mMuscleGroup;
    @PIArg
    private ArrayList<UserWorkoutExerciseForm> mSelected = new ArrayList<UserWorkoutExerciseForm>();

    @PIArg
    private String delegateTagName;
    @PIArg
    private ArrayList<Long> selectedExerciseIds;

    private ExerciseAdapter mAdapter;

    @PIView
    private StickyListHeadersListView stickyList;
    @PIView
    private ProgressBar progressBar;
    @PIView
    private TypefacedTextView noFavoriteExercises;

    /**
     * Scroll state is saved in onItemClick and restored in updateView: the adapter position
     * (header views included) and the top pixel offset of the first visible child.
     */
    private int mFirstVisiblePosition = 0;
    private int mFirstVisibleItemPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the search hint and title below read the @PIArg fields only
        // after super.onCreate has returned.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        // Favorite wins over recent when both flags are set; with neither set, the hint uses the
        // generic exercises string.
        mSearchHint = getString(R.string.search) + " " + (isFavorite ? getString(R.string.favorite_exercises) : isRecent ? getString(R.string.recent_exercises) : getString(R.string.exercises));
        // Without a muscle group, the generic browse title is used.
        mTitle = mMuscleGroup != null ? mMuscleGroup.getCommonName() : getString(R.string.browse_exercises);
        mLayout = R.layout.fragment_browse_exercises;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();
        getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "BrowseExercisesFragment"));

    }

    @Override
    public void onDestroyView() {
        // The adapter closes each cursor it swaps out; the one it still holds goes with the list.
        // A new view builds a new adapter in setupStickyList.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroyView();
    }

    @PIMethod(id = R.id.stickyList)
    public void setupStickyList(StickyListHeadersListView stickyList) {
        // The query runs inside a DBRequest on the shared SingleDBManager queue, and the finished
        // cursor is handed back through handler, so the adapter is built and the views are touched
        // from that posted Runnable rather than from the queue.
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                // Selects ExerciseObject rows whose uid column matches the fixed value in the
                // where clause, ordered by name from A to Z.
                final Cursor cursor = new Select().from(ExerciseObject.class).where("uid='99999999'").orderBy("name ASC").getCursor();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = new ExerciseAdapter(getActivity(), cursor);
                        updateView();
                    }
                });

            }
        });
    }

    /**
     * Runs only while the fragment is visible; otherwise the adapter is created but not configured
     * or attached by this call.
     */
    private void updateView() {
        if (isVisible()) {
            // Each later data change, such as a filter from onQuery, reruns listMode so the
            // spinner, empty text and list follow the adapter's state; every call to updateView
            // registers one more observer.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    listMode();
                }
            });
            if (isSelect) {
                mAdapter.setSelected(mSelected);
                mAdapter.setOnCheckStateChangeListener(this);
            }

            // Exactly one narrowing is applied: favorite takes precedence over recent, and the
            // muscle group (possibly null) is used only when neither flag is set, with isSelect
            // passed along in every case.
            if (isFavorite) {
                mAdapter.setFavorite(isSelect);
            } else if (isRecent) {
                mAdapter.setRecent(isSelect);
            } else {
                mAdapter.setMuscleGroup(mMuscleGroup, isSelect);
            }

            // Shows the spinner first, then listMode picks the real state from the adapter
            // straight away.
            ViewUtils.setViewsVisible(progressBar);
            stickyList.setVisibility(View.GONE);
            listMode();
            // A list that already has an adapter keeps it; only the first call attaches one.
            if (stickyList.getAdapter() == null) {
                stickyList.setAdapter(mAdapter);
            }
            stickyList.setOnItemClickListener(this);
            // Posted so the saved position is applied after the list has laid out its rows;
            // stickyList is rechecked because the view may be gone by the time the Runnable runs.
            stickyList.post(new Runnable() {
                @Override
                public void run() {
                    if (stickyList != null) {
                        stickyList.setSelectionFromTop(mFirstVisiblePosition, mFirstVisibleItemPosition);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter's count are ignored.
        if (position < mAdapter.getCount()) {
            if (stickyList != null) {
                // Saved before navigating away. For example, first visible position 5 with 1
                // header view and a first child at top -30 stores 6 and -30, which updateView
                // later passes to setSelectionFromTop.
                mFirstVisiblePosition = stickyList.getFirstVisiblePosition() + stickyList.getHeaderViewsCount();
                View firstVisibleView = stickyList.getChildAt(0);
                mFirstVisibleItemPosition = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
            }
            ExerciseObject exercise;
            // The adapter yields either a Cursor moved to the tapped row, which is copied into a
            // fresh ExerciseObject, or a UserWorkoutExerciseForm that already wraps its exercise.
            Object object = parent.getAdapter().getItem(position);
            if (object instanceof Cursor) {
                Cursor cursor = (Cursor) object;
                exercise = new ExerciseObject();
                exercise.loadFromCursor(cursor);
            } else {
                UserWorkoutExerciseForm exerciseForm = (UserWorkoutExerciseForm) object;
                exercise = exerciseForm.getExercise();
            }
            Bundle args = new Bundle();
            // The uid is a numeric string and is parsed into the long exerciseId argument.
            args.putLong("exerciseId", Long.parseLong(exercise.getUId()));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        }
    }

    @Override
    public void actionBarForFragment(boolean open) {
        super.actionBarForFragment(open);
        if (!open) {
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // No items are added while the drawer is open; Done appears only in select mode, and
        // PowerMenu wires its click to the @PIMenuMethod handler.
        if (!getMainActivity().isDrawerOpen()) {
            if (isSelect) {
                MenuItem done = menu.add(0, R.id.done, 0, R.string.done);
                done.setIcon(R.drawable.ic_white_check).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT
                                | MenuItem.SHOW_AS_ACTION_ALWAYS);
                PowerMenu.setOnMenuItemClicks(this, getMainActivity(), menu);
            }
        }
    }

    @PIMethod
    private void setupNoFavoriteExercises(TypefacedTextView noFavoriteExercises) {
        // In muscle-group mode, this view keeps whatever text the layout gives it.
        if (isFavorite) {
            noFavoriteExercises.setText(getString(R.string.no_favorite_exercises));
        } else if (isRecent) {
            noFavoriteExercises.setText(getString(R.string.no_recent_exercises_found));
        }
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);
        // Filtering is skipped until the adapter exists and the list view is bound.
        if (NullUtils.objectNotNull(mAdapter, stickyList)) {
            mAdapter.filter(query);
        }
    }

    @Override
    public void onCheckStateChanged(GroupCell groupCell, boolean isChecked) {
        // mSelected and selectedExerciseIds are kept in step: the contains checks stop a form from
        // being added twice and an id from being removed when its form was never selected; the id
        // is removed by value.
        if (isChecked) {
            if (!mSelected.contains(groupCell.getUserWorkoutExerciseForm())) {
                mSelected.add(groupCell.getUserWorkoutExerciseForm());
                selectedExerciseIds.add(groupCell.getUserWorkoutExerciseForm().getExerciseId());
            }
        } else {
            if (mSelected.contains(groupCell.getUserWorkoutExerciseForm())) {
                mSelected.remove(groupCell.getUserWorkoutExerciseForm());
                selectedExerciseIds.remove(groupCell.getUserWorkoutExerciseForm().getExerciseId());
            }
        }
        // The title becomes the count, so three checked cells give 3 Selected; the menu refresh is
        // held back while the search view is open.
        groupCell.setChecked(isChecked);
        mAdapter.setSelected(mSelected);
        mTitle = mSelected.size() + " Selected";
        if (!isSearchViewOpen) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the receiving fragment by delegateTagName on every call; if no fragment has that
     * tag, the selection is dropped.
     */
    public void selected(String action, String type, String value) {
        ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate) getFragmentManager()
                .findFragmentByTag(delegateTagName);
        if (delegate != null) {
            delegate.selected(action, type, value);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // While searching, Done only collapses the search view. Otherwise the ids are copied and
        // joined with commas, so 12 and 40 become 12,40, and nothing is sent when none are
        // selected.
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

    /**
     * The list is first made visible as the default, then one of three states wins: loading shows
     * only the spinner, an adapter with no data shows only the empty text, and anything else shows
     * only the list.
     */
    protected void listMode() {
        ViewUtils.setViewsVisible(stickyList);
        ViewUtils.setViewsGone(progressBar);
        if (mAdapter.isLoading()) {
            ViewUtils.setViewsVisible(progressBar);
            ViewUtils.setViewsGone(new View[]{noFavoriteExercises, stickyList});
        } else if (mAdapter.getDataCount() == 0) {
            ViewUtils.setViewsGone(stickyList);
            ViewUtils.setViewsVisible(noFavoriteExercises);
        } else {
            ViewUtils.setViewsGone(noFavoriteExercises);
            ViewUtils.setViewsVisible(stickyList);
        }
    }
}
