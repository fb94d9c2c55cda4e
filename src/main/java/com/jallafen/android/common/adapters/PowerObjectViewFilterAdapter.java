/*
 * Adds background keyword filtering to the power adapter: the base keeps the full data, while
 * getCount and getItem read a separate filtered list. filter() raises the shared FilterModel flag
 * and submits a job to a worker thread. The job builds a sorted result and posts it to the main
 * thread, which swaps the result in under a lock, lowers the flag and notifies. If the new keyword
 * extends the previous one and the held result belongs to that previous keyword, the job filters
 * that smaller result instead of the full data.
 */
package com.jallafen.android.common.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.util.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class PowerObjectViewFilterAdapter<LIST_CLASS extends ArrayList<OBJECT_CLASS>, OBJECT_CLASS extends PowerObjectViewFilterAdapter.Filterable, VIEW_CLASS extends View> extends PowerObjectViewAdapter<LIST_CLASS, OBJECT_CLASS, VIEW_CLASS> {

    /**
     * The executor is static and single-threaded, so filter jobs from all instances of all
     * subclasses run one at a time in the order they were submitted.
     */
    protected static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * This is the list actually shown. It is replaced as a whole, never edited in place.
     */
    protected LIST_CLASS mFilterObjects;

    private Future previousTask;
    protected String mPreviousKeyword;
    /**
     * Keyword whose result mFilterObjects currently holds, or null when it holds the full list.
     */
    private String mFilterKeyword;
    /**
     * Lock shared by the worker and the main thread around mFilterObjects and mFilterKeyword, so a
     * reader never sees a list paired with the wrong keyword.
     */
    private final Object FILTERED_OBJECTS = new Object();

    protected Handler mainThreadHandler;


    public PowerObjectViewFilterAdapter(Class<VIEW_CLASS> viewClass) {
        super(viewClass);

        mainThreadHandler = new Handler(Looper.getMainLooper());
        // Starts empty, so the adapter shows nothing until setObjects or a filter result supplies
        // a list.
        mFilterObjects = (LIST_CLASS) new ArrayList<OBJECT_CLASS>();
    }

    public PowerObjectViewFilterAdapter(Class<VIEW_CLASS> viewClass, LIST_CLASS objects) {
        super(viewClass, objects);

        mainThreadHandler = new Handler(Looper.getMainLooper());
        mFilterObjects = (LIST_CLASS) new ArrayList<OBJECT_CLASS>();
    }

    @Override
    public void setObjects(LIST_CLASS objects) {
        super.setObjects(objects);

        // New data shows unfiltered, and the keyword is reset so the next filter cannot reuse a
        // result built from the old data.
        mFilterObjects = objects;
        mFilterKeyword = null;
    }

    public void filter(final String keyword) {

        FilterModel.instance.setFiltering(true);

        // cancel(false) only stops a job that has not started yet; a running job still finishes
        // and posts its result.
        if (previousTask != null) previousTask.cancel(false);
        previousTask = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The keyword is sanitized, trimmed and lowercased, so matching ignores case and
                // surrounding spaces.
                final String newKeyword = StringUtils.stringSanitize(keyword).trim().toLowerCase();
                // Checks the raw keyword. When it is empty or there is no data, the full list is
                // shown again.
                if (StringUtils.stringNotNullOrEmpty(keyword) && getDataCount() > 0) {

                    // if the new keyword extends the previous one, filter over the previous results to speed up
                    boolean isSuffix = false;
                    LIST_CLASS copy = null;
                    // Example: the previous keyword is "ab" and the new one is "abc". The "ab"
                    // result is reused only if mFilterKeyword is also "ab"; after setObjects, or
                    // before that result has been posted, the full data is used instead.
                    if (StringUtils.stringNotNullOrEmpty(mPreviousKeyword)) {
                        if (newKeyword.startsWith(mPreviousKeyword)) {
                            synchronized (FILTERED_OBJECTS) {
                                if (mPreviousKeyword.equals(mFilterKeyword)) {
                                    isSuffix = true;
                                    copy = (LIST_CLASS) new ArrayList<OBJECT_CLASS>(mFilterObjects);
                                }
                            }
                        }
                    }

                    if (!isSuffix) {
                        // Both branches filter a copy, so later changes to the source lists cannot
                        // disturb this loop.
                        copy = (LIST_CLASS) new ArrayList<OBJECT_CLASS>(mObjects);
                    }

                    LIST_CLASS filteredList = (LIST_CLASS) new ArrayList<OBJECT_CLASS>();
                    // A raw keyword of only spaces trims to empty, so the whole copy is kept and
                    // only sorted.
                    if (StringUtils.stringNotNullOrEmpty(newKeyword)) {
                        for (OBJECT_CLASS object : copy) {
                            if (object.filter(newKeyword)) {
                                filteredList.add(object);
                            }
                        }
                    } else {
                        filteredList = copy;
                    }
                    // sort runs on the worker thread with the normalized keyword and may reorder
                    // the list in place.
                    sort(filteredList, newKeyword);

                    final LIST_CLASS finalFilteredList = filteredList;
                    // State is swapped and observers are notified on the main thread, where the
                    // list view reads the adapter.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (FILTERED_OBJECTS) {
                                mFilterObjects = finalFilteredList;
                                mFilterKeyword = newKeyword;
                            }

                            FilterModel.instance.setFiltering(false);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (FILTERED_OBJECTS) {
                                // mObjects is null until the first load; getCount must not see null.
                                mFilterObjects = mObjects != null ? mObjects : (LIST_CLASS) new ArrayList<OBJECT_CLASS>();
                                mFilterKeyword = null;
                            }

                            FilterModel.instance.setFiltering(false);
                            notifyDataSetChanged();
                        }
                    });
                }

                // This is updated on the worker thread after the post in every branch, so the next
                // job compares against this keyword even before the main thread has applied its
                // result.
                mPreviousKeyword = newKeyword;
            }
        });
    }

    /**
     * Count of the full, unfiltered data held by the base adapter.
     */
    public int getDataCount() {
        return super.getCount();
    }

    @Override
    public int getCount() {
        synchronized (FILTERED_OBJECTS) {
            return mFilterObjects.size();
        }
    }

    @Override
    public OBJECT_CLASS getItem(int position) {
        synchronized (FILTERED_OBJECTS) {
            return mFilterObjects.get(position);
        }
    }

    /**
     * Items return true to stay in the result for the given normalized keyword.
     */
    public interface Filterable {
        boolean filter(String keyword);
    }

    public abstract void sort(LIST_CLASS list, final String keyword);

    public String getPreviousKeyword() {
        return mPreviousKeyword;
    }
}
