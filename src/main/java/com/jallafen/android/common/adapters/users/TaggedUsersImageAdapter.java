/*
 * Shows tagged users as a row of images and lets a tap remove one. The constructor fetches users
 * by id through UserManager. It saves them in the background, merges them into the list without
 * duplicates, refreshes, and then hands the result to an optional receiver. Each image view
 * carries its list position as its view id, so onClick knows which user to remove. The removed
 * user is put on the view's tag before the outer listener is called.
 */
package com.jallafen.android.common.adapters.users;

import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.interfaces.CollectionReceiver;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.database.UserManager;
import com.jallafen.android.common.objects.search.UserObject;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;
import com.lorretor.android.widget.StateImageView;

import java.util.ArrayList;
import java.util.List;

public class TaggedUsersImageAdapter extends PowerObjectViewAdapter<ArrayList<UserObject>, UserObject, StateImageView> implements View.OnClickListener {

    private AdapterView.OnItemClickListener mOnItemClickListener;

    public TaggedUsersImageAdapter(List<Long> ids, final CollectionReceiver<UserObject> userObjectCollectionReceiver, AdapterView.OnItemClickListener onItemClickListener) {
        super(StateImageView.class);
        mOnItemClickListener = onItemClickListener;
        // The list exists before the fetch starts, so insertAll and binding always have a list to
        // work on.
        mObjects = new ArrayList<UserObject>();
        UserManager.getSharedInstance().fetchAllTaggedUsers(new CollectionReceiver<UserObject>() {
            @Override
            public void onCollectionReceived(List<UserObject> object) {
                // The casts assume the received list is an ArrayList.
                UserManager.getSharedInstance().addAllInBackground((ArrayList<UserObject>) object);
                insertAll((ArrayList<UserObject>) object);
                notifyDataSetChanged();
                if(userObjectCollectionReceiver != null) {
                    userObjectCollectionReceiver.onCollectionReceived(object);
                }
            }
        }, ids);
    }

    @Override
    public void setViewData(StateImageView stateImageView, int position) {
        stateImageView.resize((int)Application.getDimension(R.dimen.tagged_user_width), (int)Application.getDimension(R.dimen.tagged_user_height))
                .setError(R.drawable.default_image_sm)
                .setImage(mObjects.get(position).getImage())
                .setPlaceHolder(android.R.color.white)
                .load();
        // Ids are reassigned on every bind. After a removal, the refresh rebinds and later items
        // shift down: removing position 1 of 3 makes the old position 2 bind with id 1.
        stateImageView.setId(position);
        stateImageView.setOnClickListener(this);
    }

    @Override
    public void insertAll(ArrayList<UserObject> newObjects) {
        // Each item is checked against the growing list, so items already present and repeats
        // within newObjects are both skipped.
        for(int i = 0; i < newObjects.size(); i++) {
            UserObject userObject = newObjects.get(i);
            if(!mObjects.contains(userObject)) {
                mObjects.add(userObject);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stamps each current user with the clock time read at that step; it changes the objects in
     * memory only and does not save them.
     */
    public void markRecentTime() {
        for(UserObject userObject : mObjects) {
            userObject.setTaggedTime(System.currentTimeMillis());
        }
    }

    @Override
    public void onClick(View view) {
        int position = view.getId();
        // The removed user goes on the view's tag so the listener can still see who was removed
        // once it has left the list.
        view.setTag(mObjects.remove(position));
        notifyDataSetChanged();
        if(mOnItemClickListener != null) {
            // No AdapterView is available here, so the parent is passed as null and the id as -1.
            mOnItemClickListener.onItemClick(null, view, position, -1);
        }
    }
}
