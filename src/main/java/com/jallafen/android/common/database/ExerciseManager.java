/*
 * Serves exercise rows from the local database through a shared DBManager, with a remote fetch for
 * single ids. Each fetch method runs its query as a UI-priority DBRequest in the background and
 * passes the list to the receiver on the foreground, skipping delivery when the receiver is null.
 * missingExerciseIds instead queries synchronously on the calling thread to tell which ids are not
 * yet stored.
 */
package com.jallafen.android.common.database;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.requests.AppRequest;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExerciseManager extends DBManager<ExerciseObject> {


    protected static ExerciseManager manager;

    public static ExerciseManager getSharedInstance() {
        // Created lazily on the first call and reused afterwards.
        if (manager == null) {
            manager = new ExerciseManager();
        }
        return manager;
    }

    public ExerciseManager() {
        super(ExerciseObject.class);
    }

    @Override
    public void requestObject(final ObjectReceiver<ExerciseObject> objectReceiver, final Object... uid) {
        // Only uid[0] is sent as a Long; the whole response is stored before the local lookup, so
        // an exercise from this response is found.
        AppRequest.getExercises(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable throwable, String status) {
                getSharedInstance().addAll(response.getData());
                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(getObjectById(uid));
                }
            }
        }, Long.valueOf(uid[0].toString()) );
    }

    public void fetchAllWithMuscleGroupSort(final MuscleGroupObject mMuscleGroup, final CollectionReceiver<ExerciseObject> collectionReceiver) {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch musclegroup: " + mMuscleGroup, DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                // Matches primary_muscle_group_id against the group's id, then sorts by
                // ExerciseObject's natural ordering.
                final List<ExerciseObject> list = getAllWithColumnValue("primary_muscle_group_id", mMuscleGroup.getId());
                Collections.sort(list);
                if (collectionReceiver != null) {
                    // Only delivery moves to the foreground; the query and sort stay in the
                    // background.
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            collectionReceiver.onCollectionReceived(list);
                        }
                    });
                }
            }
        });
    }

    public void fetchAllFavorites(final CollectionReceiver<ExerciseObject> collectionReceiver) {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch exercise favorites", DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                // Favorites of every kind share one table; filtering the favoriteType column on
                // the EXERCISE name keeps exercise entries only.
                final List<FavoriteObject> favoriteObjects =
                        SingleDBManager.getSharedInstance().getAllWithColumnValue(FavoriteObject.class, "favoriteType", FavoriteObject.FavoriteType.EXERCISE.name());
                final ArrayList<ExerciseObject> exerciseObjects = new ArrayList<>();
                for (FavoriteObject favoriteObject : favoriteObjects) {
                    // A favorite whose exercise is not stored locally gives null and is dropped,
                    // so the result may be shorter than the favorites list.
                    ExerciseObject exerciseObject = getObjectById(Long.valueOf(favoriteObject.getFavoriteable_id())) ;
                    if (exerciseObject != null) {
                        exerciseObjects.add(exerciseObject);
                    }
                }
                // Sorted by String order of the names, which is case-sensitive: "Zercher" comes
                // before "arm curl".
                Collections.sort(exerciseObjects, new Comparator<ExerciseObject>() {
                    @Override
                    public int compare(final ExerciseObject lhs, final ExerciseObject rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });

                if (collectionReceiver != null) {
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            collectionReceiver.onCollectionReceived(exerciseObjects);
                        }
                    });
                }
            }
        });
    }

    public void fetchAllRecent(final CollectionReceiver<ExerciseObject> collectionReceiver) {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch exercise recent", DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                // Takes at most 200 exercises ordered by uid descending, so the largest uids come
                // first.
                final List<ExerciseObject> recentObjects =
                        new Select()
                                .from(mObjectClass)
                                .limit(200)
                                .orderBy("uid DESC")
                                .execute();

                final ArrayList<ExerciseObject> exerciseObjects = new ArrayList<>();

                if (collectionReceiver != null) {
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            collectionReceiver.onCollectionReceived(recentObjects);
                        }
                    });
                }
            }
        });
    }

    @Override
    public ExerciseObject getObjectById(Object... uid) {
        return this.getObjectById(new String[] { "uid" }, uid);
    }

    /**
     * Given a list of exercise IDs, do a quick query against the database
     * to determine if the exercise objects with the given IDs are present
     * in the database or not. Return a list of the IDs absent from the exercise
     * object table.
     *
     * @param allExerciseIds Complete list of exercise IDs we are interested in
     * @return The list of exercise IDs we do not have in the database
     */
    public List<Integer> missingExerciseIds(List<Integer> allExerciseIds) {
        // Null or empty input returns a new empty list without touching the database.
        if (allExerciseIds == null || allExerciseIds.size() < 1) {
            return new ArrayList<>();
        }

        // The ids are joined into the IN clause text, so [3, 5, 9] becomes uid IN (3,5,9).
        String joinedIds = Joiner.on(",").join(allExerciseIds);

        Select query = new Select("uid").from(ExerciseObject.class).where("uid IN (" + joinedIds + ")");

        // Runs the built SQL directly on the database and reads only the uid column rather than
        // loading whole objects.
        Cursor cursor = Cache.openDatabase().rawQuery(query.toSql(), null);

        List<Integer> myExerciseIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("uid"));
                myExerciseIds.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<Integer> missingExerciseIds = new ArrayList<>(allExerciseIds);
        // removeAll drops every occurrence of a stored id and keeps the order: input [3, 5, 9, 5]
        // with 3 and 9 stored returns [5, 5].
        missingExerciseIds.removeAll(myExerciseIds);
        return missingExerciseIds;
    }
}
