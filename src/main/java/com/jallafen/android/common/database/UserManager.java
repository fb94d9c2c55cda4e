/*
 * Resolves users through one shared manager. A single user is requested from the server by id and
 * wrapped as a UserObject, while a list of tagged user ids is fetched one by one inside a
 * background request and delivered together once the number of answers matches the number of ids.
 * Stored users are looked up by the uid column.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.UserRequest;

import java.util.ArrayList;
import java.util.List;

public class UserManager extends DBManager<UserObject> {
    private static UserManager manager;

    public static UserManager getSharedInstance() {
        if (manager == null) {
            manager = new UserManager();
        }

        return manager;
    }

    public UserManager() {
        super(UserObject.class);
    }

    /**
     * Only the first id is used, turned into a string with String.valueOf; the server's user info
     * is wrapped in a UserObject before delivery, and a null receiver is skipped.
     */
    @Override
    public void requestObject(final ObjectReceiver<UserObject> objectReceiver, Object... userIds) {
        UserRequest.getUserWithId(String.valueOf(userIds[0]), new ObjectReceiver<UserInfoObject>() {
            @Override
            public void onObjectReceived(UserInfoObject object) {
                UserObject stubObject = new UserObject(object);

                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(stubObject);
                }
            }
        });
    }

    /**
     * A null id list delivers an empty list right away on the calling thread, an empty one on the
     * main thread after a post. Otherwise users are collected in arrival order, not id order, into
     * one shared list.
     */
    public void fetchAllTaggedUsers(final CollectionReceiver<UserObject> userObjectCollectionReceiver, final List<Long> ids) {
        // One list is shared by every per-id callback, and its size is the only signal that all
        // fetches have answered.
        final List<UserObject> users = new ArrayList<>();
        if (ids == null) {
            userObjectCollectionReceiver.onCollectionReceived(users);
        } else if (ids.isEmpty()) {
            // Posted, as a fetched list is, so the caller has finished setting up first.
            processOnForeground(new Runnable() {
                @Override
                public void run() {
                    userObjectCollectionReceiver.onCollectionReceived(users);
                }
            });
        } else {
            processOnBackground(new DBRequest(DBRequestInfo.create("fetch Tagged Users", DBRequest.PRIORITY_UI)) {
                @Override
                public void run() {
                    // Each id is fetched separately through fetchObject, so answers can come back
                    // in any order.
                    for (Long id : ids) {
                        UserManager.this.fetchObject(new ObjectReceiver<UserObject>() {
                            @Override
                            public void onObjectReceived(UserObject object) {
                                // Every answer is added, null included, so the count reaches
                                // ids.size() only when each id answers exactly once; duplicate ids
                                // count once per occurrence.
                                users.add(object);
                                // Deliver once every requested user has arrived
                                if (users.size() == ids.size()) {
                                    UserManager.this.processOnForeground(new Runnable() {
                                        @Override
                                        public void run() {
                                            userObjectCollectionReceiver.onCollectionReceived(users);
                                        }
                                    });

                                }
                            }
                        }, id);
                    }
                }
            });
        }
    }

    @Override
    public UserObject getObjectById(Object... ids) {
        return getObjectById(new String[]{"uid"}, ids);
    }
}
