/*
 * Lets the user pick a gym for the workout being edited and writes the choice into the
 * workout-details fragment. Two TagGymAdapter instances share one sticky-header list. A recent
 * list shows normally, and a search list is swapped in while the search view is open;
 * onSearchAction switches the adapter and the click listener together. An observer copies the
 * recent adapter's selection into the search adapter, and pressing done while searching copies the
 * search selection back. Pressing done outside search sends the selected gym's ID to the parent
 * and goes back, or asks for confirmation when nothing is selected.
 */
package com.jallafen.android.common.fragments.workouts;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.workouts.TagGymAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Gym;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectGymFragment extends AppFragment {

    /**
     * Optional gym already set on the workout; when present it is preselected in both adapters.
     */
    @PIArg
    private Gym gym;

    private TagGymAdapter mRecentAdapter;
    private TagGymAdapter mSearchAdapter;

    @PIView
    private StickyListHeadersListView stickyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        mLayout = R.layout.fragment_sticky_listview;
        mTitle = getString(R.string.tag_gym);
        setShowSearch(true);
    }

    @Override
    public void actionBarForFragment(boolean isVisible) {
        super.actionBarForFragment(isVisible);

        if (!isVisible) {
            showBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @PIMethod
    private void setupStickyList(StickyListHeadersListView listView) {

        // The observer copies the recent selection into mSearchAdapter on every change. It is
        // registered before mSearchAdapter is assigned, so it must not fire until after that
        // assignment below; the preselection that can trigger it runs later.
        mRecentAdapter = new TagGymAdapter(true);
        mRecentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mSearchAdapter.setSelected(mRecentAdapter.getSelected());
            }
        });
        mSearchAdapter = new TagGymAdapter(false);

        if (gym != null) {
            mRecentAdapter.setSelected(new GymSearchObject(gym));
            mSearchAdapter.setSelected(new GymSearchObject(gym));
        }

        // The recent adapter is also the list's click listener; onSearchAction later swaps both as
        // a pair.
        listView.setAdapter(mRecentAdapter);
        listView.setOnItemClickListener(mRecentAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectGymFragment"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The done item is added only while the navigation drawer is closed. PowerInflater then
        // wires the menu's clicks to this fragment's @PIMenuMethod handlers.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(SelectGymFragment.this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {

        // With search open, done only commits the search choice into the recent adapter and closes
        // the search; a press with search closed is what saves.
        if (mSearchView != null && isSearchViewOpen) {
            mRecentAdapter.setSelected(mSearchAdapter.getSelected());
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else {
            if (mSearchAdapter.getSelected() != null) {
                // The selected ID is held as a string and parsed into a long; a non-numeric ID
                // makes parseLong throw NumberFormatException.
                final long id = Long.parseLong(mSearchAdapter.getSelected().getId());
                getWorkoutSummaryParent().setGym(id);
                goBack();
            } else {
                // With nothing selected, the user is asked to confirm. Yes leaves without calling
                // setGym, so the parent's gym is unchanged; cancel has no listener.
                getMainActivity().getDialogModule()
                        .makeQuestion("", getString(R.string.alert_no_gym_selected), getString(R.string.yes), getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goBack();
                                    }
                                }, null);
            }
        }
    }

    /**
     * Collapses any open search view first, then leaves through the activity's back handling.
     */
    private void goBack() {
        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
        }
        getMainActivity().onBackPressed();
    }

    @Override
    protected void onQuery(String query) {
        // Null or empty queries are ignored, so clearing the text leaves the last term's results
        // in the search adapter.
        if (StringUtils.stringNotNullOrEmpty(query)) {
            mSearchAdapter.setTerm(query);
        }
    }

    @Override
    protected void onSearchAction(boolean isOpened) {
        if (isOpened) {
            stickyList.setAdapter(mSearchAdapter);
            stickyList.setOnItemClickListener(mSearchAdapter);
        } else {
            stickyList.setAdapter(mRecentAdapter);
            stickyList.setOnItemClickListener(mRecentAdapter);
        }
    }

    /**
     * Finds the workout-details fragment by its tag; the chosen gym is written there.
     */
    protected UserWorkoutFragment getWorkoutSummaryParent() {
        return (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
    }
}
