/*
 * Lists time zones with a search box, keeps the chosen zone across searches, and hands it to the
 * settings screen on back. mSelectedZone arrives as a fragment argument and seeds the full
 * adapter. Each query builds a filtered adapter from that full adapter, and onBackPressed reads
 * the selection from whichever adapter is showing.
 */
package com.jallafen.android.common.fragments.settings;

import android.os.Bundle;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.settings.TimeZoneAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class SelectTimeZoneFragment extends AppFragment
{
    @PIArg
    private String mSelectedZone;
    private TimeZoneAdapter mAdapter;
    @PIView
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Argument loading is switched on before super.onCreate runs, so it is already in place
        // for the base onCreate that follows.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.select_time_zone);
        mLayout = R.layout.fragment_listview;
        setShowSearch(true);
        setLoadUserData(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showBackCaret();

        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SelectTimeZoneFragment"));
    }

    @Override
    public void actionBarForFragment(boolean main)
    {
        super.actionBarForFragment(main);
        if (!main)
            showBackCaret();
    }

    @PIMethod
    private void setupListView(ListView listView)
    {
        mAdapter = new TimeZoneAdapter(mSelectedZone);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mAdapter);
    }

    @Override
    protected void onSearchAction(boolean show)
    {
        super.onSearchAction(show);
    }

    @Override
    protected void onQuery(String query)
    {
        // The shown adapter may be an earlier filtered one, so its selection is copied back into
        // the full adapter before filtering; a zone picked under one query thus stays selected
        // under the next.
        TimeZoneAdapter adapter = (TimeZoneAdapter) listView.getAdapter();
        mAdapter.setSelected(adapter.getSelected());
        adapter = mAdapter.filter(query);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
    }

    @Override
    public boolean onBackPressed()
    {
        boolean consumed = super.onBackPressed();
        if (!consumed)
        {
            TimeZoneAdapter adapter = (TimeZoneAdapter) listView.getAdapter();
            String selected = adapter.getSelected();
            // A null or empty selection leaves the settings screen untouched, as does a missing
            // SettingsFragment; the back press still continues because consumed stays false.
            if (StringUtils.stringNotNullOrEmpty(selected))
            {
                SettingsFragment sf = (SettingsFragment) getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                if (sf != null)
                    sf.setTimeZone(selected);
            }
        }
        return consumed;
    }
}
