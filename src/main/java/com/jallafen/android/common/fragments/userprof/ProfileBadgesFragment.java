/*
 * Shows the user's badges in a grid and reports a screen view to Tag Manager on each resume.
 * onCreate picks the grid layout, and setupGridView styles the GridView it receives and attaches a
 * new BadgeAdapter. onResume sets the back-caret title and hides the main activity's bottom bar.
 */
package com.jallafen.android.common.fragments.userprof;

import android.os.Bundle;
import android.widget.GridView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.profile.BadgeAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.util.ViewUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class ProfileBadgesFragment extends AppFragment
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mLayout = R.layout.fragment_gridview;
    }

    @PIMethod
    private void setupGridView( GridView gridView )
    {
        final BadgeAdapter badgeAdapter = new BadgeAdapter();
        // Posted so the column count is worked out after the current layout pass, once the grid
        // has a size to fit badge-height cells into.
        gridView.post(new Runnable()
        {
            @Override
            public void run()
            {
                gridView.setNumColumns( ViewUtils
                        .getNumberThatFits( gridView, badgeAdapter.getCount(),
                                (int)getResources().getDimension( R.dimen.view_badge_height ), 2 ) );
            }
        });
        // 5dp becomes the top padding and vertical spacing, and 10dp the side padding and
        // horizontal spacing. The bottom padding is zero.
        int spacingInPixels = DeviceInfo.dip( 5, getActivity() );
        int paddingInPixels = DeviceInfo.dip( 10, getActivity() );

        gridView.setPadding( paddingInPixels, spacingInPixels, paddingInPixels, 0 );
        gridView.setVerticalSpacing( spacingInPixels );
        gridView.setHorizontalSpacing( paddingInPixels );
        gridView.setAdapter( badgeAdapter );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showBackCaret( getString( R.string.badges ) );
        getMainActivity().hideBottomBar();
        
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileBadgesFragment"));
    }
}
