/*
 * Base LinearLayout for screen item views. It holds a raw data map and a weak reference to a
 * selection delegate. Each constructor calls the setupUI hook for subclasses to build their
 * content, and subclasses report taps through notifySelectionDelegate.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ItemView extends LinearLayout {

    private final static String TAG = "ItemView";

    protected Map data;

    /**
     * Weak, so a view does not keep its delegate alive; only the delegate constructor sets it.
     */
    private WeakReference<ScreenDataSourceAdapter.SelectionDelegate> selectionDelegateRef;

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    public ItemView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context);
        selectionDelegateRef = new WeakReference<ScreenDataSourceAdapter.SelectionDelegate>(selectionDelegate);
        setupUI(context);
    }

    /**
     * Empty hook called from every constructor; subclasses build their views here.
     */
    protected void setupUI(Context context) {

    }

    /**
     * Usable only on views built with the delegate constructor, and returns null once the delegate
     * has been garbage-collected.
     */
    protected ScreenDataSourceAdapter.SelectionDelegate getSelectionDelegate() {

        return selectionDelegateRef.get();
    }

    public Map getData() {

        return this.data;
    }

    public void setData(Map data) {

        this.data = data;
    }

    /**
     * Does nothing when no delegate was given or the delegate has already been collected.
     */
    protected void notifySelectionDelegate(String identifier, String configKey, String contentUrl) {

        if(this.selectionDelegateRef != null) {

            ScreenDataSourceAdapter.SelectionDelegate delegate = selectionDelegateRef.get();
            if(delegate != null) {
                delegate.selected(identifier, configKey, contentUrl);
            }
        }
    }
}
