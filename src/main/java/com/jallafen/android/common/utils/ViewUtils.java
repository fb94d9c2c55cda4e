package com.jallafen.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class ViewUtils {

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focused != null && focused.onCheckIsTextEditor()) {
            imm.showSoftInput(focused, InputMethodManager.SHOW_FORCED);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Fills the layout with one view per adapter item, and fills it again whenever the adapter's
     * data changes.
     */
    public static void fillLinearLayout(final LinearLayout layout, final Adapter adapter, final LinearLayout.LayoutParams params) {
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                layout.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    layout.addView(adapter.getView(i, null, layout), params);
                }
            }
        };
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    /**
     * Before API 17 a compound button's left padding had to include its button drawable, so
     * leftBefore17 is used there and left from API 17 on.
     */
    public static void setPadding(View view, int left, int leftBefore17, int top, int right, int bottom) {
        view.setPadding(Build.VERSION.SDK_INT >= 17 ? left : leftBefore17, top, right, bottom);
    }
}
