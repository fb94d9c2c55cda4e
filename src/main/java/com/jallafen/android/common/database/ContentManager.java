/*
 * Refreshes the bundled database after each app upgrade while keeping the user's own rows. The
 * constructor compares the app version with the last one stored in preferences. When the version
 * has grown, it runs updateDatabase and then the two plan deletions before storing the current
 * version. updateDatabase copies the database asset into new.db beside the working file and
 * attaches it. It moves user tables and any app rows missing from the asset into it, then swaps
 * the files and reinitializes the database layer, the managers and the sync queue cache.
 */
package com.jallafen.android.common.database;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.manager.DBManagerRuntime;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.plans.CustomPlanObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.objects.search.GymObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.objects.user.FollowerObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.userworkouts.GymSearchObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.FileUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.util.AppUtils;
import com.google.common.io.Files;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentManager {

    private static String TAG = ContentManager.class.getSimpleName();
    private static ContentManager   manager;

    /**
     * Tables shipped in the asset; rows from the working database are added to these only when
     * their uid is absent from the asset copy.
     */
    private List<Class> mAppContentTableClasses = new ArrayList<>(Arrays.asList(
        BadgeObject.class,
        ExerciseObject.class,
        PlanObject.class,
        PlanWorkoutObject.class,
        PlanObjectiveObject.class,
        PlanWorkoutExerciseObject.class
    ));

    /**
     * Tables owned by the user; their asset contents are wiped and replaced with the working rows.
     * BadgeObject sits in both lists, so the user pass copies all of its rows and the app pass
     * then finds every uid present and adds none.
     */
    private List<Class> mUserContentTableClasses = new ArrayList<>(Arrays.asList(
        CustomPlanObject.class,
        FollowerObject.class,
        GymObject.class,
        GymSearchObject.class,
        MuscleGroupObject.class,
        NotificationObject.class,
        UserObject.class,
        UserWorkoutExerciseObject.class,
        UserWorkoutExerciseSetObject.class,
        UserWorkoutObject.class,
        FavoriteObject.class,
        BadgeObject.class
    ));



    public ContentManager() {
        String prefName = Application.getInstance().getString(R.string.pref_last_version_ran);
        // A missing preference reads as 0, so on a first run any positive app version triggers the
        // update.
        int lastVersion = StaticPrefs.getInt(prefName, 0);
        int appVersion = AppUtils.getAppVersion(Application.getInstance());
        if (appVersion > lastVersion) {
            updateDatabase();
            deletePrivatePlans1();
            deletePrivatePlans2();
        }
        // Written whether or not the update ran, so the upgrade work runs once per version: with
        // 12 stored and app version 13, the update runs and 13 is stored, and the next launch sees
        // 13 and skips it.
        StaticPrefs.putInt(prefName, appVersion);
    }

    public static ContentManager getSharedInstance() {
        if (manager == null) {
            manager = new ContentManager();
        }
        return manager;
    }
    
    private void updateDatabase() {
        long t0 = System.currentTimeMillis();
        Context ctx = Application.getInstance();
        String workingDbFilePath = ActiveAndroid.getDatabase().getPath();
        String workingDbDirPath = FileUtils.getDirPath(workingDbFilePath);

        String newDbFilePath = workingDbDirPath + File.separator + "new.db";

        Configuration config = new Configuration.Builder(ctx).create();

        // copyDatabase does nothing when the destination exists, so a leftover new.db must be
        // removed first to get a fresh asset copy.
        delete(newDbFilePath);
        copyDatabase(config.getDatabaseName(), newDbFilePath);

        try {
            // ATTACH comes before the transaction because SQLite refuses to attach inside one.
            // From here on, unqualified and main. names mean the working database and newdb. means
            // the fresh copy.
            ActiveAndroid.getDatabase().execSQL("ATTACH ? AS newdb", new String[] { newDbFilePath });
            ActiveAndroid.beginTransaction();
            for (Class c : mUserContentTableClasses) {
                String tableName = c.getSimpleName();
                ActiveAndroid.getDatabase().execSQL("DELETE FROM newdb." + tableName);
                // SELECT * inserts by position, so each table needs the same columns in the same
                // order in both files.
                ActiveAndroid.getDatabase().execSQL("INSERT INTO newdb." + tableName + " SELECT * FROM " + tableName );
            }
            for (Class c : mAppContentTableClasses) {
                String tableName = c.getSimpleName();
                // Example: working uids 1, 2, 3 and asset uids 2, 3, 4 insert only row 1; rows 2
                // and 3 keep their asset values.
                String sql = "INSERT INTO newdb." + tableName + " SELECT * FROM main." + tableName + " WHERE main."+tableName+".uid NOT IN (SELECT newdb."+tableName+".uid FROM newdb."+tableName+")";
                ActiveAndroid.getDatabase().execSQL(sql);
            }
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
            ActiveAndroid.getDatabase().execSQL("DETACH DATABASE newdb");

            // The working database is closed before its file is deleted and replaced, then
            // reopened, and the managers and sync queue cache are restarted so they use the new
            // file.
            ActiveAndroid.dispose();
            delete(workingDbFilePath);
            Files.move(new File(newDbFilePath), new File(workingDbFilePath));
            ActiveAndroid.initialize(Application.getInstance());
            DBManagerRuntime.restartManagers();
            SyncQueueCache.reset();
        } catch (Exception e) {
            Log.e(TAG, ""+e.getMessage());
            Log.e(TAG, ""+ Log.getStackTraceString(e));
            // If a statement inside the transaction fails, the transaction ends without being
            // marked successful, which rolls back its changes to newdb.
            if (ActiveAndroid.inTransaction()) {
                ActiveAndroid.endTransaction();
            }
        }

        // Reached on success and failure alike: the temporary copy is removed and the stored
        // modification value and sync queue are refreshed either way.
        delete(newDbFilePath);
        String lastModifiedPrefName = ctx.getString(R.string.pref_last_modified);
        StaticPrefs.putLong(lastModifiedPrefName, FileUtils.readDBModified());

        SyncQueueCache.reset();
        long t1 = System.currentTimeMillis();
        Log.i(TAG, "=== updateDatabase: "+(t1-t0));
    }

    /**
     * Deletes the listed plans children first: exercises of their workouts, then the workouts,
     * then objective and plan rows whose uid is in the list. The ids are inlined into each IN
     * clause.
     */
    private void deletePrivatePlans1() {
        long t0 = System.currentTimeMillis();
        String ids = "2611, 2613, 2614, 2764";
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanWorkoutExerciseObject WHERE plan_workout_id IN (SELECT uid FROM PlanWorkoutObject WHERE workout_plan_id IN ("+ids+"))");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanWorkoutObject WHERE workout_plan_id IN ("+ids+")");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanObjectiveObject WHERE uid IN ("+ids+")");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanObject WHERE uid IN ("+ids+")");
        long t1 = System.currentTimeMillis();
        Log.i(TAG, "=== deletePrivatePlans1: "+(t1-t0));
    }

    /**
     * Same cascade as deletePrivatePlans1 over a second id list; both run after updateDatabase
     * even when it failed.
     */
    private void deletePrivatePlans2() {
        long t0 = System.currentTimeMillis();
        String ids = "3308, 3251, 3287, 3078, 3254, 3192, 3042, 2832, 2833, 3235";
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanWorkoutExerciseObject WHERE plan_workout_id IN (SELECT uid FROM PlanWorkoutObject WHERE workout_plan_id IN ("+ids+"))");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanWorkoutObject WHERE workout_plan_id IN ("+ids+")");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanObjectiveObject WHERE uid IN ("+ids+")");
        ActiveAndroid.getDatabase().execSQL("DELETE FROM PlanObject WHERE uid IN ("+ids+")");
        long t1 = System.currentTimeMillis();
        Log.i(TAG, "=== deletePrivatePlans2: "+(t1-t0));
    }

    /**
     * Copies the named asset in 1024-byte chunks after creating parent directories. An existing
     * destination is left untouched, and an IOException is logged while the streams are still
     * closed in finally.
     */
    public void copyDatabase(String assetName, String dstDbFilePath) {
        Context ctx = Application.getInstance();
        File dstDbFile = ctx.getDatabasePath(dstDbFilePath);

        if (!dstDbFile.exists()) {
            dstDbFile.getParentFile().mkdirs();

            InputStream inputStream = null;
            OutputStream myOutput = null;

            try {
                inputStream = ctx.getAssets().open(assetName);
                myOutput = new FileOutputStream(dstDbFile);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } catch (IOException e) {
                Log.e(TAG, ""+e.getMessage());
                Log.e(TAG, ""+ Log.getStackTraceString(e));
            } finally {
                close(myOutput);
                close(inputStream);
            }
        }
    }



    /************************************************************************
     * Utils
     ************************************************************************/

    private void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, ""+e.getMessage());
                Log.e(TAG, ""+ Log.getStackTraceString(e));
            }
        }
    }

    /**
     * File.delete reports a missing file by returning false, which is ignored here, so deleting an
     * absent path does nothing.
     */
    private void delete(String filePath) {
        try {
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
            Log.e(TAG, ""+e.getMessage());
            Log.e(TAG, ""+ Log.getStackTraceString(e));
        }
    }


}
