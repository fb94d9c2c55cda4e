/*
 * Turns data-source callbacks into the visibility of four panels (loading, error, empty, content),
 * so that exactly one panel shows at a time. Fragment arguments are loaded into annotated fields
 * before creation finishes. Each adapter callback re-runs the same panel decision in updateMainUi.
 * Item selections are forwarded to a delegate that is held only weakly.
 */
package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.lorretor.android.powerinflater.view.PIView;

import java.lang.ref.WeakReference;

/**
 * Fragment that shows content from a {@link ScreenDataSourceAdapter}, switching between the
 * loading, error, empty and content panels as requests start and resolve.
 */
public class ContentFragment extends AppFragment
        implements ScreenDataSourceAdapter.ScreenDataSourceDelegate,
                    ScreenDataSourceAdapter.SelectionDelegate{


    private static final String TAG = "ContentFragment";
    protected ScreenDataSourceAdapter adapter;
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    @PIView protected View contentPanelView;
    @PIView protected View loadingPanelView;
    @PIView protected View errorPanelView;
    @PIView protected View emptyPanelView;

    @PIView protected TextView errorTextView;
    @PIView protected TextView emptyTextView;


    /**
     * Allows PowerInflater to load arguments set to true for the {@link AppFragment#onCreate(Bundle)}.
     */

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // This must run before super.onCreate, because AppFragment.onCreate reads the flag to
        // decide whether to copy bundle arguments such as "ShowBack" and the title into their
        // fields.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the default texts of the errorTextView and emptyTextView, if they are present.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null checks let a layout that lacks these text views still use this fragment.
        if (errorTextView != null) { errorTextView.setText(getString(R.string.generic_network_error)); }
        if (emptyTextView != null) { emptyTextView.setText(""); }
    }

    /**
     * Shows or hides the back caret and hides the bottom bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        // showBack holds the "ShowBack" argument that was loaded in onCreate, so the caller that
        // built the bundle decides whether the caret shows.
        if(showBack) {
            showBackCaret();
        } else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();
    }

    @Override
    public void didStartRequest(ScreenDataSourceAdapter sender, String requestName) {
        // Adapter callbacks can arrive before the views exist or after onDestroyView has released
        // them, so the panels are only updated while contentPanelView is set.
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didResolveRequest(ScreenDataSourceAdapter sender, String requestName) {
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void didUpdateData(ScreenDataSourceAdapter sender, String requestName) {
        if (contentPanelView != null) {
            updateMainUi();
        }
    }

    @Override
    public void selected(String action, String type, String value) {
        Log.i(TAG, action + " " + type + " " + value);
    }

    /**
     * Returns null when no delegate was ever set, or when the delegate has since been garbage
     * collected.
     */
    public ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef == null ? null : selectionDelegateRef.get();
    }

    /**
     * A weak reference keeps this fragment from holding the delegate in memory.
     */
    public void setSelectionDelegate(ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
    }

    /**
     * If the delegate is unset or collected, the selection is silently dropped.
     */
    protected void notifySelectionDelegate(String action, String type, String itemId) {
        if (selectionDelegateRef != null) {
            ScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
            if (delegate != null) {
                delegate.selected(action, type, itemId);
            }
        }
    }

    /**
     * Without an adapter, the content panel is always shown. Otherwise content that can be shown
     * wins over every other state. When there is no content, loading is checked before failure, so
     * loading=true with failed=true shows the loading panel. Empty is chosen only when nothing is
     * loading and nothing failed. Only contentPanelView is null-checked, so the other three panels
     * must exist whenever it does.
     */
    protected void updateMainUi() {
        if (contentPanelView != null) {
            if (adapter == null) {
                loadingPanelView.setVisibility(View.GONE);
                emptyPanelView.setVisibility(View.GONE);
                errorPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.VISIBLE);
            } else {
                boolean canShowContent = adapter.canShowData();
                boolean hasFailedContent = adapter.hasFailedRequests();
                boolean isLoadingContent = adapter.isLoading();

                boolean showLoading = !canShowContent && isLoadingContent;
                boolean showFailed = !canShowContent && hasFailedContent;
                boolean showEmpty = !canShowContent && !isLoadingContent && !hasFailedContent;

                View show;
                if (showLoading) {
                    show = loadingPanelView;
                }
                else if (showFailed) {
                    show = errorPanelView;
                }
                else if(showEmpty) {
                    show = emptyPanelView;
                }
                else {
                    show = contentPanelView;
                }

                // All four panels are hidden before the chosen one is shown, so a panel left
                // visible by an earlier call cannot stay on screen.
                loadingPanelView.setVisibility(View.GONE);
                emptyPanelView.setVisibility(View.GONE);
                errorPanelView.setVisibility(View.GONE);
                contentPanelView.setVisibility(View.GONE);

                show.setVisibility(View.VISIBLE);
            }
        }
    }
}
