/*
 * Shows one exercise's history in an expandable list with a HistoryGroupCell header, built by
 * setupExpandableListView from mExerciseID. When canPerformActionWithAuthentication() is false,
 * the list is a subclass that ignores touches and draws itself blurred through an offscreen
 * bitmap; otherwise it is a plain list. All groups are expanded after the adapter is set. onResume
 * and actionBarForFragment restore the back caret and hide the bottom bar.
 */
package com.jallafen.android.common.fragments.exercises;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.exercise.ExerciseHistoryExpandableAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.utils.RSUtils;
import com.jallafen.android.common.views.HistoryGroupCell;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class ExerciseHistoryFragment extends AppFragment {

    /**
     * Parsed with new Long(String), so a value that is not numeric throws NumberFormatException.
     */
    @PIArg(nonNull = true, required = true)
    private String mExerciseID;

    private ExerciseHistoryExpandableAdapter mAdapter;

    @PIView
    private ExpandableListView expandableListView;

    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!canPerformActionWithAuthentication()) {
            expandableListView = new ExpandableListView(getMainActivity()) {
                Bitmap mBitmap;

                // Returning false means touches are never handled by the list.
                public boolean onTouchEvent(MotionEvent event) {
                    return false;
                }

                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    // The bitmap is sized to the view, so a layout change drops it and the next
                    // draw creates one at the new size.
                    if (changed) {
                        mBitmap = null;
                    }
                    super.onLayout(changed, l, t, r, b);
                }

                public void draw(Canvas canvas) {
                    // A zero width or height is skipped, because Bitmap.createBitmap rejects it.
                    if (getWidth() > 0 && getHeight() > 0) {
                        if (mBitmap == null) {
                            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        }
                        Canvas tempCanvas = new Canvas(mBitmap);
                        // The bitmap is reused between draws, so the previous frame is cleared
                        // before the list draws into it.
                        tempCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                        super.draw(tempCanvas);
                        // The blurred result replaces mBitmap and is painted at the origin of the
                        // real canvas.
                        mBitmap = RSUtils.blur(getContext(), mBitmap);
                        canvas.drawBitmap(mBitmap, 0, 0, null);
                    }
                }
            };

            // Disabled as well as ignoring touches, so neither taps nor touch handling reach the
            // list.
            expandableListView.setEnabled(false); // Disable user tap events
        }
        else {
            expandableListView = new ExpandableListView(getMainActivity()); // Create new ExpandableListView
        }

        // Configure ExpandableListView
        setupExpandableListView(expandableListView);

        return expandableListView;
    }

    @PIMethod
    private void setupExpandableListView(ExpandableListView expandableListView) {
        // Create Exercise Object
        Exercise mExerciseObject = Exercise.getCachedExercise(new Long(mExerciseID));

        // Create Adapter
        mAdapter = new ExerciseHistoryExpandableAdapter(mExerciseID);

        // Create ExpandableListView Header - Uses mExerciseObject
        HistoryGroupCell header = new HistoryGroupCell(expandableListView.getContext());
        // The header receives the cached exercise and the adapter's points, so the adapter is
        // created first.
        header.setDetailExerciseObject(mExerciseObject);
        header.setPoints(mAdapter.getPoints());
        // The header is added before setAdapter, which older ListView versions require.
        expandableListView.addHeaderView(header);

        // Setup ExpandableListView
        expandableListView.setAdapter(mAdapter); // Give ExpandableListView the adapter
        expandableListView.setGroupIndicator(null); // Get rid of arrow indicator to expand groups
        expandableListView.setChildDivider(getResources().getDrawable(R.drawable.transparent_drawable));

        // Expand All Groups
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            // Expands each group so every child row is shown at once.
            expandableListView.expandGroup(i);
        }
    }

    public void onResume() {
        super.onResume();
        showBackCaret(getString(R.string.history));
        getMainActivity().hideBottomBar();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ExerciseHistoryFragment"));
    }

    /**
     * When isOpen is false, restores the back caret with mTitle and hides the bottom bar, as
     * onResume does.
     */
    public void actionBarForFragment(boolean isOpen) {
        super.actionBarForFragment(isOpen);
        if (!isOpen) {
            showBackCaret(mTitle);
            getMainActivity().hideBottomBar();
        }
    }

}
