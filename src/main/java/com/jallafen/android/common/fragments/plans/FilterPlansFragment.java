/*
 * Lets the user edit a PlanFilterObject received as an argument, shown in an expandable list whose
 * adapter also handles child clicks. Apply takes the adapter's filter object, hands it to the
 * BrowsePlansFragment found by the plans tag, then goes back. Clear all resets the adapter and
 * redraws it.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.plans.FilterPlansAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.plans.PlanFilterObject;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class FilterPlansFragment extends AppFragment {

    /**
     * Filled from the fragment arguments, which setLoadArgs(true) enables before super.onCreate.
     */
    @PIArg
    private PlanFilterObject mPlanFilter;
    @PIView
    private ExpandableListView expandableListView;

    private FilterPlansAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.filter_plans);
        mLayout = R.layout.fragment_expandable_listview;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // A new adapter is built from mPlanFilter on each view creation and doubles as the child
        // click listener, so choice taps go straight to it.
        expandableListView.setAdapter(mAdapter = new FilterPlansAdapter(mPlanFilter));
        expandableListView.setOnChildClickListener(mAdapter);
        // Null removes the default expand and collapse indicator from the group rows.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().hideBottomBar();
        showBackCaret();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "FilterPlansFragment"));
    }

    @Override
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        if (!isOpen) {
            getMainActivity().hideBottomBar();
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Apply and clear all are offered only while the drawer is closed, and their clicks are
        // wired only then.
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(0, R.id.apply, 0, getString(R.string.apply)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, R.id.clear_all, 0, getString(R.string.clear_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickApply(MenuItem item) {
        PlanFilterObject planFilterObject = mAdapter.getPlanFilterObject();

        // If no fragment carries the plans tag, the edited filter is dropped but the screen still
        // closes.
        BrowsePlansFragment plansFragment = (BrowsePlansFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_plans));
        if (plansFragment != null) {
            plansFragment.setPlanFilterObject(planFilterObject);
        }
        getMainActivity().onBackPressed();
    }

    @PIMenuMethod(menuId = R.id.clear_all)
    private void onMenuItemClickClearAll(MenuItem item) {
        // reset changes the adapter's data, and notifyDataSetChanged makes the list redraw the
        // cleared state.
        mAdapter.reset();
        mAdapter.notifyDataSetChanged();
    }
}
