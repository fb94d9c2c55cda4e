/*
 * Shows a single-choice list of options taken from the fragment arguments and marks the one whose
 * "value" equals the "selection" argument. onViewStateRestored copies each option map, adds a
 * "selected" flag and hands the copies to the inner adapter, which draws one SelectOptionView per
 * option. Option taps come back through selected and go to the selection delegate, while other
 * events fall through to ContentFragment.
 */
package com.jallafen.android.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.SelectOptionView;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SelectFragment extends ContentFragment {

    private static final String TAG = "SelectFragment";

    @PIView
    private ListView listView;

    /**
     * Copies of the argument maps, each carrying a Boolean under "selected"; rebuilt every time
     * the view state is restored.
     */
    protected List<Map> options;
    protected String selection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack = true;
        // The title is one of the two conversation labels: the trainer label for trainers and for
        // users with an assigned trainer.
        if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer())
            mTitle = getString(R.string.menu_conversations_trainer);
        else
            mTitle = getString(R.string.menu_conversations_default);
        mLayout = R.layout.fragment_select;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Bundler.loadBundle(this, savedInstanceState);

        // Get options and selection from the intent.
        Bundle args = getArguments();
        options = new ArrayList<Map>();
        // The arguments must hold an "options" list whose entries each have a String "value", or
        // the loop throws; a null selection leaves every option unselected.
        selection = args.getString("selection");

        List<Map> rawOptions = (List<Map>) args.getSerializable("options");
        for (Map rawOption : rawOptions) {
            // Copying keeps the "selected" flag out of the caller's maps; for example, selection
            // "b" with values "a" and "b" gives the flags false and true.
            Map clonedMap = new HashMap(rawOption);
            String value = (String) clonedMap.get("value");
            Boolean selected = value.equals(selection);
            clonedMap.put("selected", selected);
            options.add(clonedMap);
        }


        updateMainUi();
        // The fragment acts as both data-source delegate and selection delegate.
        adapter = new SelectDataSource(listView.getContext(), SelectFragment.this, SelectFragment.this, options, selection);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get tracker.
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", "SelectFragment"
        ));
    }

    @Override
    public void selected(String action, String type, String value) {
        // Only option selections go to the selection delegate; any other action or type uses
        // ContentFragment's handling.
        if (action.equals("selected") && type.equals("option"))
            notifySelectionDelegate(action, type, value);
        else
            super.selected(action, type, value);
    }

    private class SelectDataSource extends ScreenDataSourceAdapter {

        private List<Map> options;
        protected String selection;

        public SelectDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Map> options, String selection) {
            super(context, dataSourceDelegate, selectionDelegate);
            this.options = options;
            this.selection = selection;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    notifyDelegateDataUpdated("options");
                }
            };
            Handler handler = new Handler();
            // The Handler posts to the thread that built the adapter, so the update arrives 10 ms
            // later, after the constructor has returned and the adapter has been attached to the
            // list.
            handler.postDelayed(runnable, 10);
        }

        @Override
        protected void generateViewModelDebounced() {

        }

        @Override
        public Boolean canShowData() {
            return options != null;
        }

        //////////////////////////////////////////////////////////////////////////////////////////////
        // List view adapter.
        //////////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the end of the list get no view.
            if (position >= options.size())
                return null;

            // Recycled rows are reused, and only their data is replaced.
            if (convertView == null)
                convertView = new SelectOptionView(getContext(), getSelectionDelegate());
            Map option = (Map) getItem(position);
            ((SelectOptionView) convertView).setData(option);
            return convertView;
        }


    }
}
