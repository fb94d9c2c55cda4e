/*
 * Lists gyms under sticky headers and keeps the selected gym pinned as the first row. The first
 * selection is the user's gym, read from the user info cache and the local database. If that gym
 * is not found, a placeholder is used whose term is the no-gym-selected text. After the pinned row
 * come either recently tagged gyms from the database, newest first, or server search results
 * loaded by setTerm. getCount and getItem shift positions by one to make room for the pinned row.
 * Header ids split the rows into the pinned row and everything else.
 */
package com.jallafen.android.common.adapters.workouts;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.requests.GymRequest;
import com.jallafen.android.common.views.TagGymCellView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widgets.TypefacedTextView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TagGymAdapter extends PowerObjectViewAdapter<List<GymSearchObject>, GymSearchObject, FrameLayout> implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {

    /**
     * Shown as row 0 and compared with equals. The placeholder is recognised only by its term
     * text.
     */
    private GymSearchObject mSelected;
    /**
     * Chooses the header title for the rows below the pinned one.
     */
    private boolean isRecent;

    public TagGymAdapter(boolean isRecent) {
        super(FrameLayout.class);
        this.isRecent = isRecent;
        // The user's gym id is looked up by its string form.
        GymObject gymObject = SingleDBManager.getSharedInstance().getObjectById(GymObject.class, String.valueOf(UserInfoCache.getSharedInstance().getData().getGym_id()));
        if(gymObject != null) {
            mSelected = new GymSearchObject(gymObject);
        } else {
            mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
        }

        if(isRecent) {
            SingleDBManager.getSharedInstance().fetchAllWithSort(GymSearchObject.class, "tagged_time DESC", new CollectionReceiver<GymSearchObject>() {
                @Override
                public void onCollectionReceived(List<GymSearchObject> object) {
                    setObjects(object);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Accepts null, in which case the pinned row disappears and getItem no longer shifts
     * positions.
     */
    public void setSelected(GymSearchObject selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    public void setTerm(String term) {
        GymRequest.getGymsContainingTerm(term, new CollectionReceiver<GymSearchObject>() {
            @Override
            public void onCollectionReceived(List<GymSearchObject> object) {
                setObjects(object);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setViewData(FrameLayout layout, int position) {
        layout.setBackgroundResource(android.R.color.white);
        TagGymCellView checkBox;
        if(layout.getChildCount() > 0) {
            checkBox = (TagGymCellView)layout.getChildAt(0);
        } else {
            checkBox = new TagGymCellView(layout.getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(checkBox, params);
        }
        GymSearchObject m = getItem(position);
        checkBox.setText(m.getTerm());
        // The placeholder row gets no checkbox.
        if(m.getTerm().equals(Application.getResourceString(R.string.no_gym_selected))){
            checkBox.setCheckboxVisible(false);
        } else {
            checkBox.setCheckboxVisible(true);
        }
        // Row 0 is mSelected itself, so its box is always checked when shown. A list row equal to
        // it is checked as well.
        checkBox.setChecked(m.equals(mSelected));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A new header view is built on each call; convertView is not reused.
        TypefacedTextView layout = new TypefacedTextView(parent.getContext());
        if(position == 0) {
            layout.setText(parent.getContext().getString(R.string.my_gym));
        } else {
            layout.setText(parent.getContext().getString(isRecent ? R.string.recent_gyms : R.string.search_results));
        }
        layout.setTextSize(14.0f);
        layout.setFontName(parent.getResources().getString(R.string.font_roboto_light));
        layout.setTextColor(parent.getResources().getColor(R.color.workout_day_header_color));
        int pad = DeviceInfo.dip(5, parent.getContext());
        layout.setPadding(pad * 2, pad, pad, pad);
        layout.setBackgroundColor(parent.getResources().getColor(R.color.section_header_light_color));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.LEFT);
        return layout;
    }

    @Override
    public long getHeaderId(int position) {
        // Only two header ids exist: 0 for the pinned row and 1 for every other row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // One extra row for the pinned selection: 4 results give a count of 5.
        return count + (mSelected == null ? 0 : 1);
    }

    @Override
    public GymSearchObject getItem(int position) {
        // With a selection, position 0 is the selection and position 3 maps to list index 2.
        // Without one, positions map straight through.
        return mSelected == null ? super.getItem(position) : position == 0 ? mSelected : super.getItem(position - 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GymSearchObject m = getItem(position);
        // Taps on the placeholder row are ignored.
        if(!m.getTerm().equals(Application.getResourceString(R.string.no_gym_selected))) {
            // Tapping another gym makes it the selection, so it moves into row 0. Tapping the
            // selected gym, whether in row 0 or an equal list row, resets the selection to a new
            // placeholder.
            if(!m.equals(mSelected)) {
                mSelected = m;
                notifyDataSetChanged();
            } else {
                mSelected = new GymSearchObject(Application.getResourceString(R.string.no_gym_selected));
                notifyDataSetChanged();
            }
        }
    }

    public GymSearchObject getSelected() {
        return mSelected;
    }
}
