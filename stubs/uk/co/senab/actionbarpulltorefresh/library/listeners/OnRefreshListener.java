package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Stand-in for ActionBar-PullToRefresh's OnRefreshListener (library not served here). */
public interface OnRefreshListener {

	/** Called when the user has pulled the view down far enough to refresh it. */
	void onRefreshStarted(View view);
}
