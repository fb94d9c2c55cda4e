/*
 * Adapts a sectioned view model into a flat list with sticky section headers. Each section is a
 * map with an optional "header" map and a "rows" list, and each header or row map can carry the
 * ItemView "type" to build. Subclasses fill sections in generateViewModelDebounced, which
 * generateViewModel schedules after a 100 ms debounce. Request state is kept as bit masks for
 * loading, loaded and failed. The context and both delegates are held weakly, and item views
 * report selections back through selected to the selection delegate.
 */
package com.jallafen.android.common.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jallafen.android.common.views.ItemView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class ScreenDataSourceAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    protected static final String TAG = "ScreenDataSourceAdapter";

    /**
     * new Handler() binds to the looper of the constructing thread, so the adapter must be created
     * on a thread that has one, normally the main thread.
     */
    protected Handler debouncer;
    protected List<Map<String, Object>> sections;

    /**
     * Weak references keep the adapter from holding the screen alive; every getter can return null
     * once the target is collected.
     */
    protected WeakReference<Context> contextRef;
    private WeakReference<ScreenDataSourceDelegate> dataSourceDelegateRef;
    private WeakReference<SelectionDelegate> selectionDelegateRef;

    /**
     * Each request placeholder is meant as a bit flag, and 0 means no request.
     */
    private static final int DATA_SOURCE_REQUEST_NONE = 0b0;
    private int loading = DATA_SOURCE_REQUEST_NONE;
    private int loaded = DATA_SOURCE_REQUEST_NONE;
    private int failed = DATA_SOURCE_REQUEST_NONE;

    public interface SelectionDelegate {
        void selected(String screenId, String itemId, String value);
    }

    public interface ScreenDataSourceDelegate {
        void didStartRequest(ScreenDataSourceAdapter screen, String requestId);
        void didUpdateData(ScreenDataSourceAdapter screen, String requestId);
        void didResolveRequest(ScreenDataSourceAdapter screen, String requestId);
    }

    public abstract Boolean canShowData();

    public ScreenDataSourceAdapter(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate) {
        debouncer = new Handler();
        sections = new ArrayList<>();

        contextRef = new WeakReference<>(context);
        dataSourceDelegateRef = new WeakReference<>(dataSourceDelegate);
        selectionDelegateRef = new WeakReference<>(selectionDelegate);
    }

    protected Context getContext() {
        return contextRef.get();
    }

    protected ScreenDataSourceDelegate getScreenDataSourceDelegate() {
        return dataSourceDelegateRef.get();
    }
    protected SelectionDelegate getSelectionDelegate() {
        return selectionDelegateRef.get();
    }

    /**
     * Example: setLoading(0b01) then setLoading(0b10) gives 0b11; clearLoading(0b01) leaves 0b10,
     * so isLoading() is still true.
     */
    public void setLoading(int dataSourcePlaceholder) {
        loading |=dataSourcePlaceholder;
    }
    public void setLoaded(int dataSourcePlaceholder) {
        loaded |= dataSourcePlaceholder;
    }
    public void setFailed(int dataSourcePlaceholder) {
        failed |= dataSourcePlaceholder;
    }


    public void clearLoading(int dataSourcePlaceholder) {
        loading &= ~dataSourcePlaceholder;
    }
    public void clearLoaded(int dataSourcePlaceholder) {
        loaded &= ~dataSourcePlaceholder;
    }
    public void clearFailed(int dataSourcePlaceholder) {
        failed &= ~dataSourcePlaceholder;
    }

    public Boolean isLoading() {
        return loading != DATA_SOURCE_REQUEST_NONE;
    }

    /**
     * True if any of the given bits is still loading.
     */
    public Boolean isLoading(int dataSourcePlaceholder) {
        return (loading & dataSourcePlaceholder) != DATA_SOURCE_REQUEST_NONE;
    }
    public Boolean hasFailedRequests() {
        return failed != DATA_SOURCE_REQUEST_NONE;
    }

    /**
     * The notify helpers do nothing once the delegate has been collected.
     */
    protected void notifyDelegateRequestStarted(String requestId) {
        if (dataSourceDelegateRef != null) {
            ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();
            if (dataSourceDelegate != null) {
                dataSourceDelegate.didStartRequest(this, requestId);
            }
        }
    }

    protected void notifyDelegateRequestResolved(String requestId) {
        if (dataSourceDelegateRef != null) {
            ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();
            if (dataSourceDelegate != null) {
                dataSourceDelegate.didResolveRequest(this, requestId);
            }
        }
    }

    protected void notifyDelegateDataUpdated(String requestId) {
        if (dataSourceDelegateRef != null) {
            ScreenDataSourceDelegate dataSourceDelegate = dataSourceDelegateRef.get();
            if (dataSourceDelegate != null) {
                dataSourceDelegate.didUpdateData(this, requestId);
            }
        }
    }

    protected void notifySelectionDelegate(String screenId, String propertyId, String value) {
        if (selectionDelegateRef != null) {
            SelectionDelegate selectorDelegate = selectionDelegateRef.get();
            if (selectorDelegate != null) {
                selectorDelegate.selected(screenId, propertyId, value);
            }
        }
    }

    protected final String getString(@StringRes int resId) {
        Context context = getContext();
        // Returns an empty string instead of failing once the context is gone.
        return context == null ? "" : context.getResources().getString(resId);
    }

    /**
     * Each call cancels everything pending on the debouncer and schedules again 100 ms later. A
     * burst of calls therefore runs generateViewModelDebounced once, after the last one. Nothing
     * is scheduled while data cannot be shown or the context is gone.
     */
    public void generateViewModel() {
        if (canShowData() && getContext() != null) {
            debouncer.removeCallbacksAndMessages(null);
            debouncer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateViewModelDebounced();
                }
            }, 100);
        }
    }

    /*
     *  Subclasses must implement this method
     */
    protected abstract void generateViewModelDebounced();


    /**
     * The header id is the section index, so every row of a section shares one sticky header.
     */
    @Override
    public long getHeaderId(int position) {
        return getSectionIndex(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = getSectionIndex(position);
        Map<String, Object> section = sections.get(sectionIndex);
        @SuppressWarnings("unchecked") Map<String, Object> header = (Map) section.get("header");

        Class type = header == null ? null : (Class) header.get("type");

        ItemView sectionView = null;
        if (type != null) {
            try {
                // A recycled view is reused only if its class is exactly the requested type;
                // otherwise a new one is built through the (Context, SelectionDelegate)
                // constructor with this adapter as delegate.
                if (convertView != null && convertView.getClass() == type) {
                    sectionView = (ItemView) convertView;

                } else {
                    Constructor c = type.getConstructor(new Class[]{Context.class, SelectionDelegate.class});
                    sectionView = (ItemView) c.newInstance(getContext(), this);
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(e));
            }

        }

        if (sectionView == null) {
            // The cast here requires the concrete subclass to implement SelectionDelegate.
            sectionView = new ItemView(getContext(), (SelectionDelegate) this);
        }
        sectionView.setData(header);
        return sectionView;
    }

    /**
     * Rows are reached only through getView and the sections, not through getItem.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sums the row counts of all sections and returns 0 while data cannot be shown. A section
     * without "rows" adds nothing.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (canShowData() && sections != null) {
            for (Map s : sections) {
                @SuppressWarnings("unchecked") List<Map<String, Object>> rows = (List<Map<String, Object>>) s.get("rows");
                if (rows != null) {
                    count += rows.size();
                }
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The flat list position is mapped to a section and an offset within that section's rows.
        int sectionIndex = getSectionIndex(position);
        int rowIndex = getRowIndex(position);
        Map<String, Object> section = sections.get(sectionIndex);

        @SuppressWarnings("unchecked") List<Map> rows = (List<Map>) section.get("rows");
        @SuppressWarnings("unchecked") Map<String, Object> row = rows.get(rowIndex);

        @SuppressWarnings("unchecked") Class type = (Class) row.get("type");

        ItemView rowView = null;
        if (type != null) {
            try {
                if (convertView != null && convertView.getClass() == type) {
                    rowView = (ItemView) convertView;

                } else {
                    Constructor c = type.getConstructor(new Class[]{Context.class, SelectionDelegate.class});
                    rowView = (ItemView) c.newInstance(getContext(), this);
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                Log.e(TAG, "" + Log.getStackTraceString(e));
            }

        }

        if (rowView == null) {
            rowView = new ItemView(getContext(), (SelectionDelegate) this);
        }

        @SuppressWarnings("unchecked") Map<String, Object> sectionHeader = (Map) section.get("header");
        if (sectionHeader == null) {
            sectionHeader = new HashMap<>();
        }

        // A header without "expanded" counts as expanded. Rows of a collapsed section still count
        // toward getCount but are hidden without being bound to data.
        Object sectionExpanded = sectionHeader.get("expanded");
        if (sectionExpanded == null) {
            sectionExpanded = true;
        }

        if ((Boolean) sectionExpanded) {
            rowView.setVisibility(View.VISIBLE);
            rowView.setData(row);
        } else {
            rowView.setVisibility(View.GONE);
        }
        return rowView;
    }

    /**
     * Item views call this as their SelectionDelegate, and it passes the selection on to the
     * screen's delegate.
     */
    public void selected(String screenId, String propertyId, String value) {
        notifySelectionDelegate(screenId, propertyId, value);
    }

    /**
     * Example: sections holding 2 and 3 rows, position 3. Section 0 does not reach it (0 + 2 is
     * not above 3), so rowCount becomes 2; section 1 does (2 + 3 > 3), so the result is 1.
     */
    protected int getSectionIndex(int rowIndex) {
        // With no sections, both lookups fall back to 0.
        if (sections == null || sections.size() < 1) return 0;

        int sectionIndex = 0;
        int rowCount = 0;

        for (sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            Map s = (Map) sections.get(sectionIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) s.get("rows");

            // if the current row index is less than the row count,  the current
            // information is correct
            if (rowCount + rows.size() > rowIndex) {
                break;
            }
            rowCount += rows.size();
        }
        return sectionIndex;
    }

    protected int getRowIndex(int rowIndex) {
        if (sections == null || sections.size() < 1) return 0;

        int sectionIndex = 0;
        int rowCount = 0;
        int rowIndexInSection = 0;

        for (sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
            Map s = (Map) sections.get(sectionIndex);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) s.get("rows");

            // if the current row index is less than the row count,  the current
            // information is correct
            if (rowCount + rows.size() > rowIndex) {
                break;
            }
            rowCount += rows.size();
        }
        // Continuing the example, position 3 minus the 2 rows before section 1 gives row 1 in that
        // section.
        rowIndexInSection = rowIndex - rowCount;

        return rowIndexInSection;
    }

}
