/*
 * Lists mood values as rows with a single optional check. The selection is held as the mood's
 * ordinal, or null for none. Each row is a white FrameLayout holding one checkbox, which is built
 * on first bind and reused after that. A row click toggles the selection and refreshes.
 * getSelected maps the stored ordinal back to a Mood.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.ViewUtils;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.array.PowerArrayObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedCheckBox;

public class MoodAdapter extends PowerArrayObjectViewAdapter<UserWorkoutObject.Mood, FrameLayout> implements AdapterView.OnItemClickListener {

    /**
     * Ordinal of the checked mood, or null when nothing is checked.
     */
    private Long mChecked;

    public MoodAdapter(Long mood) {
        super(FrameLayout.class, UserWorkoutObject.Mood.class);
        mChecked = mood;
        setObjects(UserWorkoutObject.Mood.adapterValues());
    }

    @Override
    public void setViewData(FrameLayout layout, int position) {
        layout.setBackgroundResource(android.R.color.white);
        TypefacedCheckBox checkBox;
        // The checkbox is the frame's only child, so a recycled frame reuses it and skips the
        // setup.
        if(layout.getChildCount() > 0) {
            checkBox = (TypefacedCheckBox)layout.getChildAt(0);
        } else {
            checkBox = new TypefacedCheckBox(layout.getContext());
            checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Not focusable or clickable, so taps fall through to the list's item click instead of
            // toggling the box by itself.
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            checkBox.setTextColor(checkBox.getContext().getResources().getColor(R.color.select_mood_black));
            checkBox.setFontName(Application.getInstance().getString(R.string.font_roboto_light));
            checkBox.setBackgroundResource(android.R.color.white);
            int tpad = DeviceInfo.dip(10, checkBox.getContext());
            ViewUtils.setPadding(checkBox, DeviceInfo.dip(20, checkBox.getContext()), DeviceInfo.dip(40, checkBox.getContext()), tpad, tpad, tpad);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = DeviceInfo.dip(10, layout.getContext());
            layout.addView(checkBox, params);
        }
        UserWorkoutObject.Mood m = getItem(position);
        // Labels count from 1: ordinal 0 is shown as "1 - " followed by its description.
        checkBox.setText((m.ordinal() + 1) + " - " + m.description());
        // A boxed comparison with equals; when mChecked is null, no row is checked.
        checkBox.setChecked(new Long(m.ordinal()).equals(mChecked));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserWorkoutObject.Mood m = getItem(position);
        Long ordinal = new Long(m.ordinal());
        // Tapping the checked mood clears the selection; tapping any other mood replaces it, so at
        // most one mood is checked.
        if(ordinal.equals(mChecked)) {
            mChecked = null;
        } else {
            mChecked = ordinal;
        }
        notifyDataSetChanged();
    }

    public UserWorkoutObject.Mood getSelected() {
        return mChecked != null ? UserWorkoutObject.Mood.fromInt(mChecked.intValue()) : null;
    }
}
