/*
 * Lets the user choose people to tag on a workout. A vertical list shows either recent users or
 * search results, swapped by onSearchAction. A horizontal strip built in setupScrollView shows the
 * currently tagged users through TaggedUsersImageAdapter. Tapping a list row toggles that user in
 * or out of the strip, and when the strip's users load they are marked as tagged in both list
 * adapters. Done while searching merges the search selection into the strip. Done otherwise merges
 * the recent selection, saves the strip's users in the background and hands them to the
 * workout-details fragment.
 */
package com.jallafen.android.common.fragments.workouts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.users.TaggedUsersAdapter;
import com.jallafen.android.common.adapters.users.TaggedUsersImageAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagUsersFragment extends AppFragment implements AdapterView.OnItemClickListener {

    @PIView
    private ListView listView;

    private TaggedUsersAdapter mSearchAdapter;
    private TaggedUsersAdapter mRecentAdapter;
    private TaggedUsersImageAdapter mImageAdapter;

    /**
     * IDs of users already tagged; the strip's TaggedUsersImageAdapter is built from them in
     * setupScrollView.
     */
    @PIArg
    ArrayList<Long> users;

    /**
     * Toggles a tapped search result in the strip. A user already present is removed and the strip
     * refreshed; a new one is inserted at index 0, so it shows first. Finding the user relies on
     * UserObject equality.
     */
    private AdapterView.OnItemClickListener mSearchUserTagListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserObject user = mSearchAdapter.getItem(position);
            if(((ArrayList) mImageAdapter.getObjects()).contains(user)){
                ((ArrayList) mImageAdapter.getObjects()).remove(user);
                mImageAdapter.notifyDataSetChanged();
            }else{
                mImageAdapter.insertObject(user, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);

        setShowSearch(true);
        mLayout = R.layout.fragment_tag_users;
    }

    @PIMethod
    private void setupListView(ListView listView) {
        // The recent adapter is built with true and the search adapter with false, and each gets
        // its own click handler here.
        mSearchAdapter = new TaggedUsersAdapter(false);
        mRecentAdapter = new TaggedUsersAdapter(true);

        mRecentAdapter.setOnItemClickListener(this);
        mSearchAdapter.setOnItemClickListener(mSearchUserTagListener);

        listView.setAdapter(mRecentAdapter);
        listView.setOnItemClickListener(mRecentAdapter);
    }

    /**
     * Builds the tagged-user strip. It reads listView's context, so listView must already be bound
     * when this runs.
     */
    @PIMethod(id = R.id.scrollView)
    private void setupScrollView(HorizontalScrollView scrollView) {
        // For example, 20dp of padding gives 20dp on the left and right and 10dp on the top and
        // bottom.
        int padding = DeviceInfo.dip(20, listView.getContext());
        scrollView.setPadding(padding, padding / 2, padding, padding / 2);

        // The height is the tagged-user item height plus 20dp, covering the 10dp top and 10dp
        // bottom padding. The width fills the space to the left of the clear-all button.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) getResources().getDimension(R.dimen.tagged_user_height)
                                + DeviceInfo.dip(20, scrollView.getContext()));

        params.addRule(RelativeLayout.LEFT_OF, R.id.clearAll);
        scrollView.setLayoutParams(params);

        LinearLayout linearLayout = new LinearLayout(listView.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The receiver runs when the strip's users are loaded and marks them as tagged in both
        // list adapters. This fragment is also passed in as a listener, and each strip item gets
        // tagged_user_width.
        ViewUtils.fillLinearLayout(linearLayout, mImageAdapter =
                new TaggedUsersImageAdapter(users, new CollectionReceiver<UserObject>() {
            @Override
            public void onCollectionReceived(List<UserObject> object) {
                mRecentAdapter.setTagged((ArrayList<UserObject>) object);
                mSearchAdapter.setTagged((ArrayList<UserObject>) object);
            }
        },this),
                new LinearLayout.LayoutParams((int) Application.getDimension(R.dimen.tagged_user_width),
                        LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(linearLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackCaret();

        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "TagUsersFragment"));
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
    private void onClickClearAll() {
        // Empties the strip and both adapters' selection sets, then redraws the recent list.
        mImageAdapter.clear();
        mSearchAdapter.getSelected().clear();
        mRecentAdapter.getSelected().clear();
        mRecentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!getMainActivity().isDrawerOpen()) {
            menu.add(Menu.NONE, R.id.done, Menu.NONE, getString(R.string.done))
                    .setIcon(R.drawable.ic_white_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The strip adapter exists only after setupScrollView. The title then shows the tagged
            // count; for example, three users give "3 Selected".
            if (mImageAdapter != null) {
                mTitle = mImageAdapter.getCount() + " Selected";
            }
            PowerInflater.setNativeOnMenuItemClicks(TagUsersFragment.this, getActivity(), menu);
        }
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
            // While searching, done merges the search selection into the strip and closes the
            // search without saving anything.
            if (mSearchView != null && isSearchViewOpen) {
                mImageAdapter.insertAll(mSearchAdapter.getSelected());
                search.collapseActionView();
                supportInvalidateOptionsMenu();
            } else {
                // Otherwise the recent selection is merged in and a recent time marked. The
                // strip's users are then stored in the background and passed to the
                // workout-details fragment before going back.
                mImageAdapter.insertAll(mRecentAdapter.getSelected());
                mImageAdapter.markRecentTime();
                SingleDBManager.getSharedInstance()
                        .addAllInBackground(mImageAdapter.getObjects());
                getWorkoutSummaryParent().setTaggedUsers(mImageAdapter.getObjects());
                getMainActivity().onBackPressed();
            }
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        if (isOpen) {
            listView.setAdapter(mSearchAdapter);
            listView.setOnItemClickListener(mSearchAdapter);
        } else {
            listView.setAdapter(mRecentAdapter);
            listView.setOnItemClickListener(mRecentAdapter);
        }
    }

    @Override
    protected void onQuery(String query) {
        // Every query, empty ones included, is passed to the search adapter.
        mSearchAdapter.setTerm(query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks from the recent list toggle the user in the strip, removing and refreshing if
        // present or inserting at the front. Any other click carries its UserObject in the view
        // tag; if that user is in the recent list, it is dropped from the recent selection.
        if(parent!=null && parent.getAdapter().equals(mRecentAdapter)){
            UserObject user = mRecentAdapter.getItem(position);
            if(mImageAdapter.getObjects().contains(user)){
                mImageAdapter.getObjects().remove(user);
                mImageAdapter.notifyDataSetChanged();
            }else{
                mImageAdapter.insertObject(user, 0);
            }
        }else {
            UserObject user = (UserObject) view.getTag();
            if(mRecentAdapter.getObjects().contains(user)){
                mRecentAdapter.getSelected().remove(user);
                mRecentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the workout-details fragment by its tag; the tagged users are written there.
     */
    protected UserWorkoutFragment getWorkoutSummaryParent() {
        return (UserWorkoutFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_workout_details));
    }

}
