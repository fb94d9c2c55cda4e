/*
 * A full-width dialog that lists notifications in a pull-to-refresh list, placed below the status
 * bar and a 48 dp band. setupUI inflates the layout and wires pull-to-refresh: a pull asks the
 * list's NotificationAdapter to refresh, and the callback ends the refresh indicator. It then
 * sizes, offsets and undims the window. setAdapter must come before any pull, because the refresh
 * handler casts the list's current adapter. It also registers an observer that switches between
 * the list and the no-notifications text as the count changes. The context is cast to Activity in
 * several places, so it must be an Activity.
 */
package com.jallafen.android.common.views.notifications;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.NotificationAdapter;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.NullUtils;
import com.lorretor.android.util.ViewUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NotificationPopupListView extends Dialog {

	@PIView
	ListView listView;

	@PIView
	PullToRefreshLayout pullToRefresh;

	public NotificationPopupListView(Context context) {
		// The translucent, no-title theme lets the content behind show through around the sized
		// window.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setupUI(context);
	}

	protected void setupUI(final Context context) {

		final RelativeLayout layoutView = (RelativeLayout) PowerInflater.inflate(this, context, R.layout.view_notification_popup_list);

		// allChildrenArePullable makes a pull-down on any child of the refresh layout start a
		// refresh.
		ActionBarPullToRefresh.from((Activity) context).allChildrenArePullable().listener(new OnRefreshListener() {
			@Override
			public void onRefreshStarted(View view) {
				final NotificationAdapter notificationAdapter = (NotificationAdapter)listView.getAdapter();
				notificationAdapter.refresh(new Runnable() {
					@Override
					public void run() {
						// The completion runs later, after the adapter's refresh, so both views
						// are checked again before the indicator is stopped and the activity's
						// options menu is rebuilt.
						if(NullUtils.objectNotNull(pullToRefresh, listView)) {
							pullToRefresh.setRefreshComplete();
							((Activity) context).invalidateOptionsMenu();
						}
					}
				});
			}
		}).setup(pullToRefresh);


		// The top offset is the status bar height plus 48 dp. For example, a 50 px status bar and
		// a 96 px band give a margin of 146.
		int margin = DeviceInfo.getStatusBarHeight(context) + DeviceInfo.dip(48, context);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		this.setContentView(layoutView);

		// With a 1920 px screen and a 146 px margin, the window is 1774 px tall, leaving room for
		// the offset set through wmlp.y below.
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, metrics.heightPixels - margin);
		// Clearing FLAG_DIM_BEHIND keeps the activity behind the dialog at full brightness.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		wmlp.y = margin;
		this.getWindow().setAttributes(wmlp);

		// A touch outside the window cancels the dialog.
		this.setCanceledOnTouchOutside(true);
	}

	public void setAdapter(NotificationAdapter listAdapter) {
		// The list and the no-notifications text use opposite conditions on the same count, so an
		// empty adapter shows the text and any items show the list.
		ViewUtils.setViewVisibilityWithCondition(listAdapter.getCount() > 0, listView);
		ViewUtils.setViewVisibilityWithCondition(this.getWindow().getDecorView(), listAdapter.getCount() == 0,
				R.id.noNotificationsText);
		listView.setAdapter(listAdapter);
		// Registering the observer keeps that visibility switch in step with later changes to the
		// adapter's data.
		listAdapter.registerDataSetObserver(mObserver);
	}

	/**
	 * This field initializer runs before the constructor body, so the observer already exists when
	 * setupUI and setAdapter use it.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		public void onChanged() {
			super.onChanged();
			// The observer reads the list's current adapter, not the adapter it was registered on.
			ViewUtils.setViewVisibilityWithCondition(listView.getAdapter().getCount() > 0, listView);
			ViewUtils.setViewVisibilityWithCondition(getWindow().getDecorView(), listView.getAdapter().getCount() == 0,
					R.id.noNotificationsText);
		};
	};

	/**
	 * can set the itemclick listener, then follows the same as a listview
	 * @param listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
