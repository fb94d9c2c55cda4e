/*
 * Shows a searchable list of plans with sticky headers, backed by a PlanAdapter built in onCreate
 * around a PlanFilterObject. Search text from onQuery and a filter object passed back through
 * setPlanFilterObject both narrow the adapter's contents. Tapping a row saves the list's scroll
 * position and opens PlanFragment with that row's id. When the list view is set up again,
 * setupStickyList reattaches the same adapter and restores the saved position. The filter menu
 * item sends the current PlanFilterObject to FilterPlansFragment, whose apply action calls
 * setPlanFilterObject on this fragment.
 */
package com.jallafen.android.common.fragments.plans;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.plans.PlanAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.ViewUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BrowsePlansFragment extends AppFragment implements AdapterView.OnItemClickListener {

    private PlanAdapter mAdapter;
    private PlanFilterObject mPlanFilterObject;
    /**
     * List position of the first visible row (header count included), saved on item click and
     * restored in setupStickyList; 0 until the first click.
     */
    private int mFirstVisiblePosition = 0;
    /**
     * Holds the pixel top of the first visible child, not a position, and is passed as the offset
     * to setSelectionFromTop.
     */
    private int mFirstVisibleItemPosition = 0;
    /**
     * Kept so the previous observer can be unregistered before a new one is registered, so
     * repeated list setups do not stack observers on the one adapter.
     */
    private DataSetObserver mDataSetObserver;

    @PIView
    private StickyListHeadersListView stickyList;
    @PIView
    private TypefacedTextView noWorkoutPlansDisplay;
    @PIView
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mTitle = getString(R.string.browse_plans);
        mLayout = R.layout.fragment_browse_plans;
        mSearchHint = getString(R.string.search) + " " + getString(R.string.workout_plans);

        mPlanFilterObject = new PlanFilterObject();

        // For non-premium users the free_pro group starts preset, with index 0 set to false and
        // index 1 set to true, before the adapter is built from this object.
        if (!UserInfoCache.isPremium()) {
            mPlanFilterObject.setSelectedItem(getString(R.string.free_pro), 0, false);
            mPlanFilterObject.setSelectedItem(getString(R.string.free_pro), 1, true);
        }

        // Created once per fragment instance, so it outlives the view and setupStickyList
        // reattaches it each time the list is inflated.
        mAdapter = new PlanAdapter(mPlanFilterObject);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showBack) showBackCaret(); else hideBackCaret();
        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "BrowsePlansFragment"));
    }

    /**
     * Runs for the view with id stickyList and receives it as listView.
     */
    @PIMethod(id = R.id.stickyList)
    public void setupStickyList(final StickyListHeadersListView listView) {
        if (mAdapter != null) {
            listView.setAdapter(mAdapter);

            // Posted so the restore runs after the list has been handed its adapter; the field is
            // null-checked because the view may be gone by then.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (stickyList != null)
                        stickyList.setSelectionFromTop(mFirstVisiblePosition, mFirstVisibleItemPosition);
                }
            });

            if (mDataSetObserver != null) mAdapter.unregisterDataSetObserver(mDataSetObserver);
            // On any data change, shows the list and hides both the empty text and the progress
            // bar.
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    ViewUtils.setViewsVisible(listView);
                    ViewUtils.setViewsGone(noWorkoutPlansDisplay);
                    ViewUtils.setViewsGone(progressBar);
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);

            ViewUtils.setViewsGone(noWorkoutPlansDisplay);
            ViewUtils.setViewsVisible(listView);
        }

        // Set even when mAdapter is null, so clicks are always routed to onItemClick.
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle b = new Bundle();
        if (stickyList != null) {
            // Example: first visible position 5 with 1 header view stores 6, and a first child
            // scrolled 40 px off the top stores -40, which setupStickyList later restores.
            mFirstVisiblePosition = stickyList.getFirstVisiblePosition() + stickyList.getHeaderViewsCount();
            View v = stickyList.getChildAt(0);
            mFirstVisibleItemPosition = (v == null) ? 0 : v.getTop();
        }

        // The item's UId must parse as a long; a non-numeric UId throws NumberFormatException
        // here, before any fragment change.
        b.putLong("planIdOrSlug", Long.parseLong(((PlanObject) parent.getAdapter().getItem(position)).getUId()));
        replaceFragment(PlanFragment.class, b, true, getString(R.string.tag_plan));
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        // When the drawer closes, the back caret and hidden bottom bar are applied again, as in
        // onResume.
        if (!isOpen) {
            if (showBack) showBackCaret(); else hideBackCaret();
            getMainActivity().hideBottomBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter item is only added while the drawer is closed, but click wiring runs either
        // way.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.filter, 0, getString(R.string.filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    /**
     * Opens FilterPlansFragment in the content view, passing the current filter object under the
     * key PlanFilter.
     */
    @PIMenuMethod
    private void onMenuItemClickFilter(MenuItem item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PlanFilter", mPlanFilterObject);
        getMainActivity().getDrawerLayoutModule().replaceFragment(FilterPlansFragment.class, bundle, true, R.id.ContentView, getString(R.string.filter_plans));
    }

    @Override
    protected void onQuery(String newQuery) {
        super.onQuery(newQuery);
        // Both must exist, since a query can arrive before the view and list have been created.
        if (NullUtils.objectNotNull(mAdapter, stickyList)) {
            mAdapter.filter(newQuery);
        }
    }

    /**
     * Called by FilterPlansFragment on apply; storing the object means the next filter tap sends
     * the applied filter. Requires onCreate to have run, since mAdapter is used directly.
     */
    public void setPlanFilterObject(PlanFilterObject planFilterObject) {
        mPlanFilterObject = planFilterObject;
        mAdapter.filter(mPlanFilterObject);
    }
}
