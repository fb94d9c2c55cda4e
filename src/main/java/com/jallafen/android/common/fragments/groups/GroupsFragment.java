/*
 * Shows a searchable list of public groups with a "My Groups" row on top, and opens a tapped group
 * in a web view. loadData asks Group.getGroups for all public groups. Its callback stores the
 * result in groups and switches between the loading, error, empty and content panels. showContent
 * passes the list to GroupsAdapter, which keeps the full list and a filtered view of it. Search
 * text reaches the adapter through setQuery, and both new data and new queries are filtered after
 * a 250 ms debounce, so rows change only once that delay has run.
 */
package com.jallafen.android.common.fragments.groups;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.requests.WebViewRequestHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.HeaderView;
import com.jallafen.android.common.views.groups.GroupsGroupCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widgets.TypefacedTextView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupsFragment extends AppFragment {
	private static final String TAG = "GroupsFragment";

	/**
	 * These view fields are null until bound, which is why the search and panel methods check
	 * before using them.
	 */
	@PIView private StickyListHeadersListView contentListView;
	@PIView private View contentPanelView;
	@PIView private View loadingPanelView;
	@PIView private View errorPanelView;
    @PIView private TextView errorTextView;
	@PIView private View emptyPanelView;
    @PIView private TextView emptyTextView;
	/**
	 * Created once per fragment instance, so its lists and query outlive any single view of the
	 * fragment.
	 */
	private GroupsAdapter adapter = new GroupsAdapter();

	/**
	 * True from onBegan until onResolved; while it is set, loadData starts no second request.
	 */
	private boolean isLoadingData;
	/**
	 * Last list received, cached or fresh; null means nothing has arrived yet, which decides
	 * between spinner and error.
	 */
	private List<Group> groups;

    // region View Methods

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the setting is already in place while the base class
		// runs its own onCreate.
		setLoadArgs(true);
		super.onCreate(savedInstanceState);
        setShowSearch(true);
        mTitle = getString(R.string.groups_title);
		// Same layout as MyGroupsFragment; only the title, request and header text differ.
		mLayout = R.layout.fragment_groups;
        mSearchHint = getString(R.string.search) + " " + getString(R.string.groups_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super has built the view, so the panel fields can be updated, and again each
		// time the view is recreated.
		loadData();
		return view;
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        if (showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }
        getMainActivity().hideBottomBar();

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        // Logs a screen view under the fixed name "GroupsFragment" on every resume.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "GroupsFragment"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Menu item clicks are wired only while the drawer is closed.
		if (!getMainActivity().isDrawerOpen()){
			PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
		}
	}

	@PIMethod
	private void setupContentListView(StickyListHeadersListView contentListView) {
		contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "My Groups" header row
				if (position == 0) {
					Bundle args = new Bundle();
					args.putBoolean("ShowBack", true);
					replaceFragment(MyGroupsFragment .class, args, true, getString(R.string.tag_my_groups));
				} else {
					// Rows after the header are shifted by one, so position 3 reads filtered item
					// 2; reading the filtered list keeps the tap in step with what search shows.
					StickyListHeadersListView listView = GroupsFragment.this.contentListView;
					GroupsAdapter adapter = (GroupsAdapter)listView.getAdapter();
					Group group = (Group)adapter.getItem(position - 1);
					// The group page is built from the group id by WebViewRequestHelper.GROUP and
					// opened in WebFragment with a back caret.
					Bundle args = WebViewRequestHelper.GROUP.getIntent(group.getGroupId());
					args.putBoolean("ShowBack", true);
					replaceFragment(WebFragment.class, args, true, getString(R.string.tag_group));
				}
			}
		});
		// The My Groups row is a list header, not an adapter item, so search filtering never
		// removes it.
		HeaderView textView = new HeaderView(getMainActivity());
        textView.setGroupMode(false, getString(R.string.my_groups));
        textView.setBackgroundResource(R.drawable.cell_background_light);
        textView.hideImage();
		contentListView.addHeaderView(textView);

		contentListView.setAdapter(adapter);
	}

    // endregion

    // region Search Methods

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // If the list view is not bound yet, the query is not applied.
        if (NullUtils.objectNotNull(contentListView)) {
            GroupsAdapter adapter = ((GroupsAdapter) contentListView.getAdapter());
            adapter.setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        super.onSearchAction(isOpen);

        if (NullUtils.objectNotNull(contentListView)) {
            GroupsAdapter adapter = ((GroupsAdapter) contentListView.getAdapter());
            // Opening or closing search clears the query, so the full list returns after the
            // debounce.
            adapter.setQuery("");
        }
    }

    // endregion

	// region Data Loading and Display

	private void loadData() {
		if (!isLoadingData) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Asks for every public group.
			params.put("fetch_all", "true");
			params.put("public", "true");

			Group.getGroups(params, true, true, new Api.ApiCallback<List<Group>, String>() {

				@Override
				public void onCached(List<Group> items) {
					// Cached items are shown at once, before the network answer; there is no empty
					// check here, so an empty cache shows the content panel with no rows.
					groups = items;
					showContent();
				}

				@Override
				public void onBegan() {
					isLoadingData = true;
					// The spinner appears only when nothing is on screen yet, so a cached list
					// stays visible during the refresh.
					if (groups == null) {
						showLoading();
					}
				}

				@Override
				public void onResolved(String error, List<Group> items) {
					isLoadingData = false;
					// A null result keeps the earlier list. For example, cached data followed by a
					// failed request still ends in showContent. The error panel appears only when
					// no list has ever arrived.
					if (items != null) {
						groups = items;
					}
					if (groups == null) {
						showError(getString(R.string.groups_loading_failure));
					} else if (groups.size() < 1) {
						showEmpty();
					} else {
						showContent();
					}
				}

			});
		}
	}

	private void showLoading() {
		// Only contentPanelView is checked; the other panels are assumed to be bound whenever it
		// is.
		if (contentPanelView != null) {
			loadingPanelView.setVisibility(View.VISIBLE);
			errorPanelView.setVisibility(View.GONE);
			emptyPanelView.setVisibility(View.GONE);
			contentPanelView.setVisibility(View.GONE);
		}
	}

	private void showError(String error) {
		if (contentPanelView != null) {
            errorTextView.setText(error);
            loadingPanelView.setVisibility(View.GONE);
			errorPanelView.setVisibility(View.VISIBLE);
			emptyPanelView.setVisibility(View.GONE);
			contentPanelView.setVisibility(View.GONE);
		}
	}

	private void showEmpty() {
		if (contentPanelView != null) {
            emptyTextView.setText(R.string.no_groups_found);
            loadingPanelView.setVisibility(View.GONE);
			errorPanelView.setVisibility(View.GONE);
			emptyPanelView.setVisibility(View.VISIBLE);
			contentPanelView.setVisibility(View.GONE);
		}
	}

	private void showContent() {
		if (contentPanelView != null) {
			adapter.setGroups(groups);
			loadingPanelView.setVisibility(View.GONE);
			errorPanelView.setVisibility(View.GONE);
			emptyPanelView.setVisibility(View.GONE);
			contentPanelView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every row returns header id 0, so the whole list shares a single sticky header.
	 */
	private class GroupsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private List<Group> mAllItems = new ArrayList<Group>();
		private List<Group> mFilteredItems = new ArrayList<Group>();
        private Handler debouncer = new Handler();
        private String query = "";

        public GroupsAdapter() {}

        /**
         * Stores the caller's list itself, not a copy; the visible rows change only when the
         * debounced filter runs.
         */
        public void setGroups(List<Group> items) {
			mAllItems = items;
			this.filter();
		}

        public void setQuery(String query) {
            // Normalised so matching ignores case and surrounding spaces: "  Run " becomes "run"
            // if stringSanitize leaves it unchanged.
            this.query = StringUtils.stringSanitize(query).trim().toLowerCase();
            this.filter();
        }

        @Override
		public int getCount() {
			return mFilteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position in the filtered list, so it changes whenever the filter does.
			return position;
		}

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            TypefacedTextView textView;
            // Styling is applied only to a new view; a recycled header only has its text reset
            // below.
            if (view == null) {
                textView = new TypefacedTextView(viewGroup.getContext());
                textView.setTextSize(14);
                textView.setBackgroundColor(Application.getColorForResource(R.color.section_header_light_color));
                textView.setFontName(Application.getResourceString(R.string.font_roboto_light));
                textView.setTextColor(Application.getColorForResource(R.color.workout_day_header_color));
                int padding = DeviceInfo.dip(5, viewGroup.getContext());
                // Left padding is twice the rest: 5 dp on top, right and bottom, 10 dp on the
                // left.
                textView.setPadding(padding * 2, padding, padding, padding);
                textView.setGravity(Gravity.LEFT);
            } else {
                textView = (TypefacedTextView)view;
            }
            textView.setText(Application.getResourceString(R.string.app_name_long) + " Groups");
            return textView;
        }

        @Override
        public long getHeaderId(int i) {
            return 0;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Group group = (Group)this.getItem(position);
			
			if (convertView == null) {
				convertView = new GroupsGroupCellView(parent.getContext());
			}
			
			((GroupsGroupCellView)convertView).setGroup(group);
			return convertView;
		}

        // Debounces filtering so rapid query changes only filter once
        public void filter() {
            // Clearing every pending callback cancels earlier runs. Typing "r", "ru", "run" less
            // than 250 ms apart filters once, with "run". setGroups and setQuery share this
            // handler, and the last run reads the current list and query.
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    filterDebounced();
                }

            }, 250);
        }

        public void filterDebounced() {
            if (query.length() < 1) {
                // An empty query shows the full list itself rather than a copy.
                mFilteredItems = mAllItems;
                notifyDataSetChanged();
            } else {
                mFilteredItems = new ArrayList<Group>();
                for (Group item : mAllItems) {
                    // Substring match on the lowercased name: query "run" keeps "Trail Runners",
                    // because "trail runners" contains "run".
                    if (item.getName().toLowerCase().contains(query)) {
                        mFilteredItems.add(item);
                    }
                }
                notifyDataSetChanged();
            }
        }

	}
	
	// endregion

}
