/*
 * Caches badge records in the local database through a shared DBManager and refreshes them from
 * the server. requestObject fetches badges for one id, stores every returned record and then
 * answers with the local row. requestBadges parses a JSON array on the background executor, queues
 * the parsed badges for storage and hands that same list to the receiver on the foreground.
 * Lookups by id go through the uid column.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;

import java.util.ArrayList;

public class BadgeManager extends DBManager<BadgeObject> {


    protected static BadgeManager manager;

    /**
     * Created lazily on the first call and reused afterwards; the callbacks below store through
     * this shared instance.
     */
    public static BadgeManager getSharedInstance() {
        if (manager == null) {
            manager = new BadgeManager();
        }
        return manager;
    }

    public BadgeManager() {
        super(BadgeObject.class);
    }

    @Override
    public void requestObject(final ObjectReceiver<BadgeObject> objectReceiver, final Object... uid) {
        // Only uid[0] is sent, converted through toString, so 42 and "42" both become 42L; an
        // empty uid array or a non-numeric value throws before any request is made.
        AppRequest.getBadges(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable throwable, String status) {
                getSharedInstance().addAll(response.getData());
                // The lookup runs after addAll, so a badge delivered by this response can be found
                // locally.
                objectReceiver.onObjectReceived(getObjectById(uid));
            }
        },Long.valueOf(uid[0].toString()));
    }

    public void requestBadges(final CollectionReceiver<BadgeObject> collectionReceiver,
                                       final Object... uids) {
        AppRequest.getBadges(new AppRequestCallback<JSONArray>() {

            @Override
            public void onResponse(final JSONArray response) {

                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<BadgeObject> badgeObjects = new ArrayList<>();
                        for(int i = 0; i < response.size(); i++){
                            badgeObjects.add(new BadgeObject(response.getJSONObject(i)));
                        }
                        getSharedInstance().addAllInBackground(badgeObjects);
                        processOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                if (collectionReceiver != null) {
                                    collectionReceiver.onCollectionReceived(badgeObjects);
                                }
                            }
                        });
                    }
                });
            }
        }, uids);
    }

    @Override
    public BadgeObject getObjectById(Object... uid) {
        return this.getObjectById(new String[] { "uid" }, uid);
    }
}
