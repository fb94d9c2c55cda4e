/*
 * Lists the user's favourite workouts and loads any that are not stored locally. The constructor
 * reads favourite records of the workout type. On the database queue it looks up each record's
 * workout locally. Workouts it finds become the list; the ids it cannot find are fetched from the
 * server with this adapter as the receiver. onObjectReceived counts the replies and appends each
 * non-null workout. After the local pass, and again once the last reply arrives, the outer
 * receiver is told with a null object and the list refreshes.
 */
package com.jallafen.android.common.adapters.workouts;

import android.os.Handler;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.requests.WorkoutRequest;
import com.jallafen.android.common.views.GroupCell;
import com.lorretor.android.poweradapter.view.PowerObjectViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWorkoutsAdapter extends PowerObjectViewAdapter<List<UserWorkoutObject>, UserWorkoutObject, GroupCell> implements ObjectReceiver<UserWorkoutObject> {
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    private Handler mHandler;
    /**
     * Only used as a signal: it is always called with null.
     */
    private ObjectReceiver mReceiver;
    /**
     * Number of server fetches started and replies received; the final refresh happens when they
     * become equal.
     */
    private volatile int mRequestCount = 0;
    private volatile int mRequestReceived = 0;
    private int nonProMaxVisibleWorkouts = 5;

    public FavoriteWorkoutsAdapter(ObjectReceiver receiver) {
        super(GroupCell.class);
        mHandler = new Handler();
        mReceiver = receiver;
        mObjects = new ArrayList<UserWorkoutObject>();
        // Filters favourites whose favoriteType column equals the enum name of WORKOUT.
        SingleDBManager.getSharedInstance().fetchAllWithColumnValue(FavoriteObject.class, FavoriteObject.FavoriteType.WORKOUT.name(), "favoriteType", new CollectionReceiver<FavoriteObject>() {
            @Override
            public void onCollectionReceived(final List<FavoriteObject> object) {
                // The per-favourite lookups run as a request on the database queue rather than
                // inside this callback.
                SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {

                    @Override
                    public void run() {
                        ArrayList<UserWorkoutObject> objects = new ArrayList<UserWorkoutObject>();
                        ArrayList<String> missingIds = new ArrayList<String>();
                        for(FavoriteObject favoriteObject : object) {
                            UserWorkoutObject userWorkoutObject = UserWorkoutManager.getSharedInstance().getObjectById(Long.valueOf(favoriteObject.getFavoriteable_id()));
                            if(userWorkoutObject != null) {
                                objects.add(userWorkoutObject);
                            } else {
                                missingIds.add(String.valueOf(favoriteObject.getFavoriteable_id()));
                            }
                        }
                        setObjects(objects);
                        // The total is set before any fetch starts, so it is known when replies
                        // arrive. With 3 favourites and 1 found locally, the total is 2, and the
                        // refresh fires on the second reply.
                        mRequestCount = missingIds.size();
                        for(String missingId : missingIds) {
                            WorkoutRequest.fetchFullWorkout(missingId, FavoriteWorkoutsAdapter.this);
                        }
                        // The refresh and the receiver call are posted to the handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(mReceiver != null) {
                                    mReceiver.onObjectReceived(null);
                                }
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void setViewData(GroupCell groupCell, int i) {
        UserWorkoutObject userWorkoutObject = mObjects.get(i);
        groupCell.setUserWorkoutForm(new UserWorkoutFormObject(userWorkoutObject), i);
    }

    @Override
    public synchronized void onObjectReceived(UserWorkoutObject object) {
        mRequestReceived++;
        if(object != null) {
            mObjects.add(object);
        }

        if(mRequestReceived == mRequestCount) {
            if(mReceiver != null) {
                mReceiver.onObjectReceived(null);
            }
            notifyDataSetChanged();
        }
    }
}
