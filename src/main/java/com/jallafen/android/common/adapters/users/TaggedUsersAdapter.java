/*
 * Shows a checkable list of users and keeps a set of selected users that survives changes to the
 * list. The list comes from one of two sources. When built with isRecent it loads locally stored
 * users, most recently tagged first. Otherwise it stays empty until setTerm loads a server search.
 * The list must register this adapter as its item click listener, because onItemClick toggles the
 * selection and then passes the click on to any outer listener.
 */
package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.jallafen.android.common.R;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TaggedUsersAdapter extends PowerObjectViewAdapter<List<UserObject>, UserObject, GroupCell> implements AdapterView.OnItemClickListener {

    /**
     * Selected users. Membership uses List.contains, so a user counts as selected whenever equals
     * matches, even if it is a different instance from another list.
     */
    private ArrayList<UserObject> mSelected;
    /**
     * Optional outer listener, called after each selection toggle.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public TaggedUsersAdapter(boolean isRecent) {
        super(GroupCell.class);
        mSelected = new ArrayList<UserObject>();
        if(isRecent) {
            SingleDBManager.getSharedInstance().fetchAllWithSort(UserObject.class, "tagged_time DESC", new CollectionReceiver<UserObject>() {
                @Override
                public void onCollectionReceived(List<UserObject> object) {
                    setObjects(object);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Adds the given users to the current selection without replacing it or checking for repeats;
     * the refresh redraws the checkmarks.
     */
    public void setTagged(ArrayList<UserObject> tagged) {
        mSelected.addAll(tagged);
        notifyDataSetChanged();
    }

    public void setTerm(String term) {
        // Replaces the whole list with the search results but keeps mSelected, so users chosen
        // earlier show as checked if they appear in the results.
        UserRequest.getUsersContainingTerm(term, new CollectionReceiver<UserObject>() {
            @Override
            public void onCollectionReceived(List<UserObject> object) {
                setObjects(object);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setViewData(GroupCell groupCell, int position) {
        UserObject object = mObjects.get(position);
        groupCell.setUserObject(object);
        // The check state is worked out from mSelected on every bind, so a recycled cell never
        // keeps the check of the row it showed before.
        groupCell.setChecked(mSelected.contains(object));
    }

    @Override
    public GroupCell getView(int position, View convertView, ViewGroup parent) {
        GroupCell view;
        // Reuse assumes every recycled view handed back is a GroupCell built here.
        if (convertView == null) {
            view = new GroupCell(parent.getContext(), R.layout.view_tagged_user);
        } else {
            view = (GroupCell) convertView;
        }
        setViewData(view, position);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserObject user = getItem(position);
        GroupCell groupCell = (GroupCell)view;
        // Toggles membership and updates the tapped cell in place instead of refreshing the whole
        // list.
        if(!mSelected.contains(user)) {
            mSelected.add(user);
            groupCell.setChecked(true);
        } else {
            mSelected.remove(user);
            groupCell.setChecked(false);
        }

        if(mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Returns the live list, so changes made by the caller change the adapter's selection.
     */
    public ArrayList<UserObject> getSelected() {
        return mSelected;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
}
