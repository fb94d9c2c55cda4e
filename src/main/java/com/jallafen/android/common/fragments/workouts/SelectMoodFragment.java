/*
 * Shows a list of moods with the current one preselected. When done is pressed, it writes the
 * adapter's selection into the workout-details fragment and goes back. The MoodAdapter is both the
 * list's adapter and its click listener, so it holds the selection state. The done item is added
 * only while the drawer is closed.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.MoodAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class SelectMoodFragment extends AppFragment {

    /**
     * Required, non-null starting mood, given to MoodAdapter as the initial selection.
     */
    @PIArg(required = true,nonNull = true)
    private Long mood;

    private MoodAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_listview;
        mTitle = getString(R.string.mood);
    }

    @PIMethod
    private void setupListView(ListView listView) {
        // The adapter is kept in mAdapter so the done handler can read its selection later.
        listView.setAdapter(mAdapter = new MoodAdapter(mood));
        listView.setOnItemClickListener(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectMoodFragment"));
    }

    @Override
    public void actionBarForFragment(boolean isVisible) {
        super.actionBarForFragment(isVisible);
        // When the action bar is set up as not visible, the back caret is restored and the bottom
        // bar hidden again.
        if (!isVisible) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(SelectMoodFragment.this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // Done always sends the adapter's current selection, even if it is unchanged, then leaves
        // through the activity's back handling.
        getWorkoutSummaryParent().setMood(mAdapter.getSelected());
        getMainActivity().onBackPressed();
    }

    protected UserWorkoutFragment getWorkoutSummaryParent() {
        return (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
    }
}
