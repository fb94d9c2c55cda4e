/*
 * Keeps the local database in step with a server through four self-rescheduling loops and a chain
 * that uploads workouts recorded offline. The build loop asks which ids changed and queues them in
 * SyncQueueCache lists; the execute loop drains those lists one page per request, replacing rows
 * and putting back failed pages; the favorites loop refetches all favorites; the exercises step
 * queues exercises the database lacks. Each loop schedules on its own main-thread Handler, guards
 * re-entry with a static volatile flag and writes in an AsyncTask. onStartCommand must run before
 * anything can schedule, and onDestroy stops the loops.
 */
package com.jallafen.android.common.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.plans.PlanObjectiveObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.objects.sync.SyncResponseObject;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.WorkoutRequest;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.StaticPrefs;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.util.FZLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Works both as a started service, which runs the loops, and as a bound one, which hands out
 * itself through SyncBinder. It also hears connectivity changes through NetworkReceiver once
 * onStartCommand has registered it.
 */
public class SyncService extends Service implements NetworkReceiver.InternetConnectionChangedListener {

    private static final String TAG = "SyncService";
    /**
     * Page size for bulk plan requests in executeSyncOperationFetchPlansWithIds. The current-plan
     * fetch takes a single id instead.
     */
    private static final int REQUEST_MAX_PLAN_IDS_COUNT = 10;
    /**
     * Page size for favorites, workouts, badges and exercises requests. For example, a queue of 60
     * ids goes out as pages of 25, 25 and 10 on successive execute passes.
     */
    private static final int REQUEST_MAX_IDS_COUNT = 25;
    /**
     * Awake intervals, in milliseconds for Handler.postDelayed, are used from the start and after
     * setActive(true). They set the gap between build requests, between execute pages and between
     * full favorites downloads, and the retry delay when the exercises step is busy.
     */
    private static final long BUILD_SYNC_AWAKE_TIME = 1000 * 60 * 60;           //1 hour
    /**
     * Only 100 ms separate execute pages, so a queued backlog drains almost continuously while the
     * service is active.
     */
    private static final long EXECUTE_SYNC_AWAKE_TIME = 100;
    private static final long DOWNLOAD_FAVORITES_AWAKE_TIME = 1000 * 90;        //1.5 minutes
    private static final long DOWNLOAD_EXERCISES_AWAKE_TIME = 1000 * 120;       //2 minutes
    /**
     * Sleep intervals come from setActive(false). 1000*60*60*60 is 216,000,000 ms, which is 60
     * hours.
     */
    private static final long BUILD_SYNC_SLEEP_TIME = 1000 * 60 * 60 * 60;      //2.5 days
    private static final long EXECUTE_SYNC_SLEEP_TIME = 1000 * 60 * 60 * 60;    //2.5 days
    private static final long DOWNLOAD_FAVORITES_SLEEP_TIME = 1000 * 60 * 60 * 60;   //2.5 days
    private static final long DOWNLOAD_EXERCISES_SLEEP_TIME = 1000 * 60 * 60 * 60;   //2.5 days

    /**
     * Lifecycle callbacks for a client registered through setResponder. In this class
     * onSyncStarted is called from onStartCommand and onSyncEnded from onDestroy.
     */
    public static interface SyncResponder {
        void onSyncStarted();
        void onSyncEnded();
        void onSyncResumed();
        void onSyncPaused();
    }

    //binder
    public class SyncBinder extends Binder {
        /**
         * Returns the running instance, so a client that binds can call setActive and setResponder
         * on it directly.
         */
        public SyncService getService() {
            return SyncService.this;
        }
    }

    //vars
    private volatile long mBuildSyncInterval = BUILD_SYNC_AWAKE_TIME;
    /**
     * The intervals are volatile because setActive writes them while the loop callbacks read them
     * when they reschedule. A new value only applies at a loop's next reschedule, not to a
     * callback that is already posted.
     */
    private volatile long mExecuteSyncInterval = EXECUTE_SYNC_AWAKE_TIME;
    private volatile long mDownloadFavoritesInterval = DOWNLOAD_FAVORITES_AWAKE_TIME;
    private volatile long mDownloadExercisesInterval = DOWNLOAD_EXERCISES_AWAKE_TIME;

    /**
     * A single worker thread runs offline-workout dispatch and connection handling, so those
     * runnables run one after another in submission order. It is created in onCreate and is shut
     * down and nulled in onDestroy.
     */
    private ScheduledExecutorService executor;
    private SyncBinder mBinder = new SyncBinder();
    /**
     * Set through the binder and held only until onDestroy clears it.
     */
    private SyncResponder mResponder;

    /**
     * The busy flags are static, so they belong to the process rather than to one service
     * instance. Each is set before a loop starts its work and cleared in that work's completion
     * path; a loop that finds its flag set reschedules itself after its interval instead of
     * running.
     */
    private static volatile boolean isBuildingSyncOperations = false;
    private static volatile boolean isExecutingSyncOperation = false;
    private static volatile boolean isDownloadingFavorites = false;
    private static volatile boolean isDownloadingExercises = false;

    //handlers
    private Handler buildSyncHandler;
    /**
     * These handlers are created in onStartCommand. They are null before the first start and after
     * onDestroy, and every scheduling method checks for that and does nothing then.
     */
    private Handler executeSyncHandler;
    private Handler downloadFavoritesHandler;
    private Handler downloadExercisesHandler;

    /**
     * Sends one offline workout from the executor thread. Its submission JSON goes to
     * updateWorkout with the existing workout id when the form is an edit, and to createWorkout
     * otherwise. The local receiver puts the form back into OfflineWorkoutsCache on a null reply,
     * then hands every reply to workoutObjectReceiver, which either continues or ends the chain.
     */
    protected void dispatchWorkout(final UserWorkoutFormObject userWorkoutFormObject) {
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                JSONObject object = userWorkoutFormObject.getSubmissionJson();
                ObjectReceiver<UserWorkoutObject> receiver = new ObjectReceiver<UserWorkoutObject>() {
                    @Override
                    public void onObjectReceived(UserWorkoutObject workout) {
                        // A workout the server did not take goes back to the front of the cache.
                        if (workout == null) {
                            OfflineWorkoutsCache.getSharedInstance().prepend(userWorkoutFormObject);
                        }
                        // Forwarded for both outcomes; workoutObjectReceiver stores the workout
                        // and continues only when it is non-null.
                        workoutObjectReceiver.onObjectReceived(workout);
                    }
                };
                if (userWorkoutFormObject.isUpdating()) {
                    //server update required for EDIT
                    WorkoutRequest.updateWorkout(userWorkoutFormObject.getUserWorkoutObject().getId(), object, receiver);
                } else {
                    WorkoutRequest.createWorkout(object, receiver);
                }
            }
        });
    }

    /**
     * When a workout comes back, it is stored and the next cached offline workout is dispatched,
     * chaining until the cache is empty. A null reply ends the chain, and the remaining workouts,
     * with the one that failed back in front, wait for the next reconnect.
     */
    private ObjectReceiver<UserWorkoutObject> workoutObjectReceiver = new ObjectReceiver<UserWorkoutObject>() {
        @Override
        public void onObjectReceived(final UserWorkoutObject object) {
            submitToExecutor(new Runnable() {
                @Override
                public void run() {
                    if (object != null) {
                        // Stores the server's copy first, then takes the next form out of the
                        // cache, so cached forms go out one after another rather than all at once.
                        SingleDBManager.getSharedInstance().addInBackground(object);
                        if (OfflineWorkoutsCache.getSharedInstance().size() > 0) {
                            // dispatchWorkout only submits a runnable to the executor, so this
                            // chaining does not nest calls on the stack.
                            dispatchWorkout(OfflineWorkoutsCache.getSharedInstance().remove(0, true));
                        }
                    } else {
                        // The failed form was already put back by dispatchWorkout's receiver, so
                        // this branch only logs and the chain stops.
                        FZLog.d(TAG, "There was a problem sending offlineWorkout");
                    }
                }
            });
        }
    };

	/**
	 * Called by the shared NetworkReceiver. A disconnect does nothing. On connect, the first
	 * cached offline workout is removed and dispatched, which starts the upload chain, and all
	 * four loops are kicked with delay 0. The work first moves to the executor, and the loop
	 * restarts are then posted back to the main looper.
	 */
	@Override
	public void internetConnectionChanged(final boolean connected) {
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    if (OfflineWorkoutsCache.getSharedInstance().getData().size() > 0) {
                        // Removed before sending; a null reply makes dispatchWorkout's receiver
                        // put the form back.
                        UserWorkoutFormObject userWorkoutFormObject = OfflineWorkoutsCache.getSharedInstance().remove(0, true);
                        dispatchWorkout(userWorkoutFormObject);
                    }
                    // The loops run on the main thread, like their handler runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Delay 0 cancels each loop's pending callback and runs the step at
                            // once. This also revives a loop that had stopped, such as execute
                            // after its queues emptied.
                            buildSyncOperations(0);
                            executeSyncOperation(0);
                            downloadFavorites(0);
                            downloadExercises(0);
                        }
                    });
                }
            }
        });
	}

    /**
     * Switches all four intervals between awake and sleep values. Going active also runs every
     * loop immediately, which cancels any 60-hour callback posted while asleep. Going inactive
     * only changes the values: callbacks already posted keep their old delays, and the longer
     * intervals take effect at each loop's next reschedule.
     */
    public void setActive(boolean active) {
        if(active) {
            mBuildSyncInterval = BUILD_SYNC_AWAKE_TIME;
            mExecuteSyncInterval = EXECUTE_SYNC_AWAKE_TIME;
            mDownloadFavoritesInterval = DOWNLOAD_FAVORITES_AWAKE_TIME;
            mDownloadExercisesInterval = DOWNLOAD_EXERCISES_AWAKE_TIME;
            buildSyncOperations(0);
            executeSyncOperation(0);
            downloadFavorites(0);
            downloadExercises(0);
        } else {
            mBuildSyncInterval = BUILD_SYNC_SLEEP_TIME;
            mExecuteSyncInterval = EXECUTE_SYNC_SLEEP_TIME;
            mDownloadFavoritesInterval = DOWNLOAD_FAVORITES_SLEEP_TIME;
            mDownloadExercisesInterval = DOWNLOAD_EXERCISES_SLEEP_TIME;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so repeated start commands share this one
        // executor.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Handler made without a looper binds to the calling thread's looper. onStartCommand
        // runs on the main thread, so every loop step and every reschedule runs there. The
        // handlers are created before the loops are triggered because each scheduling method does
        // nothing while its handler is null.
        buildSyncHandler = new Handler();
        executeSyncHandler = new Handler();
        downloadFavoritesHandler = new Handler();
        downloadExercisesHandler = new Handler();

        //trigger loops
        buildSyncOperations(0);
        // Execute runs right away but only finds work if earlier builds left ids queued. The first
        // build's completion schedules it again.
        executeSyncOperation(0);
        downloadFavorites(0);
        downloadExercises(0);

        //notify of service start to responder
        if (mResponder != null) {
            // Only a responder set before this call hears onSyncStarted.
            mResponder.onSyncStarted();
        }
        // From here on, connection changes arrive in internetConnectionChanged.
        NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(this);
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, which rebuilds the handlers and restarts the loops.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending loop steps. With the handlers null, reschedule calls that arrive
        // later from in-flight requests or from AsyncTask onPostExecute stop at the null checks.
        buildSyncHandler.removeCallbacksAndMessages(null);
        buildSyncHandler = null;
        executeSyncHandler.removeCallbacksAndMessages(null);
        executeSyncHandler = null;
        downloadFavoritesHandler.removeCallbacksAndMessages(null);
        downloadFavoritesHandler = null;
        downloadExercisesHandler.removeCallbacksAndMessages(null);
        downloadExercisesHandler = null;

        if (mResponder != null) {
            mResponder.onSyncEnded();
        }

        // Cleared after onSyncEnded, so this instance does not call the responder again.
        mResponder = null;
        // The shared NetworkReceiver outlives the service; onStartCommand adds it back.
        NetworkReceiver.getSharedReceiver().removeInternetConnectionChangedListener(this);
        // Nulled as well: the shared NetworkReceiver keeps this service as a listener.
        executor.shutdown();
        // shutdown lets runnables already submitted finish but accepts no new ones. Once the field
        // is null, submitToExecutor drops later submissions, such as replies arriving for offline
        // workouts.
        executor = null;
    }

    /**
     * The null check makes submissions after onDestroy a silent no-op.
     */
    private void submitToExecutor(Runnable runnable) {
        if(executor != null) {
            executor.submit(runnable);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    //sets the responder
    public void setResponder(SyncResponder responder) {
        mResponder = responder;
    }


    //#######################################################################################
    //    SYNC BUILD
    //#######################################################################################
    private void buildSyncOperations(long delay) {
        // Debounced scheduling, shared in the same shape by all four loops. Any pending step on
        // this handler is cancelled first. A delay below 1 then runs the step synchronously on the
        // caller's thread; any other delay posts it. For example, calls with 3600000 and then 100
        // leave only the 100 ms step pending.
        if(buildSyncHandler != null) {
            buildSyncHandler.removeCallbacksAndMessages(null);
            if(delay < 1) {
                buildSyncOperationsDebounced();
            } else {
                buildSyncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildSyncOperationsDebounced();
                    }
                }, delay);
            }
        }
    }

    private void buildSyncOperationsDebounced() {
        // Busy means a sync request or its AsyncTask is still running. The retry waits a full
        // build interval, which is one hour while active.
        if (isBuildingSyncOperations) {
            //try again later
            buildSyncOperations(mBuildSyncInterval);
        } else {
            //lock
            isBuildingSyncOperations = true;
            //make the server request
            AppRequest.callSync(new ObjectReceiver<SyncResponseObject>() {
                @Override
                public void onObjectReceived(final SyncResponseObject response) {

                    // A null response clears the lock and waits a full interval. The queues and
                    // the stored last-modified value stay as they were.
                    if (response == null) {
                        isBuildingSyncOperations = false;
                        buildSyncOperations(mBuildSyncInterval);
                    } else {
                        // Queue appends run off the main thread. onPostExecute then, on the main
                        // thread, stores last_modified, unlocks, schedules the next build one
                        // build interval away and schedules the execute loop one execute interval
                        // away.
                        AsyncTask<Void, Void, Void> build = new AsyncTask<Void, Void, Void>(){

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    //current plan
                                    if(response.getWorkoutPlanUpdated()){
                                        // The plan id arrives as a long and is narrowed to int for
                                        // the queue. This queue is drained one id at a time by
                                        // executeSyncOperationFetchPlanWithId, ahead of every
                                        // other queue.
                                        SyncQueueCache.getCurrentPlanCache().append((int) response.getWorkoutPlanId());
                                        Log.i(TAG, "plan: " + SyncQueueCache.getCurrentPlanCache().size() + " : " + response.getWorkoutPlanId());
                                    }

                                    //favorite workouts
                                    if(response.getFavoriteWorkouts() != null) {
                                        // Each list is appended only when present, so a response
                                        // without, say, badges leaves the badge queue untouched.
                                        SyncQueueCache.getFavoriteWorkoutsCache().appendAll(response.getFavoriteWorkouts());
                                        Log.i(TAG, "favorite w: " + SyncQueueCache.getFavoriteWorkoutsCache().size() + " : " + response.getFavoriteWorkouts().size());

                                    }

                                    //favorite exercises
                                    if(response.getFavoriteExercises() != null) {
                                        SyncQueueCache.getFavoriteExercisesCache().appendAll(response.getFavoriteExercises());
                                        Log.i(TAG, "favorite e: " + SyncQueueCache.getFavoriteExercisesCache().size() + " : " + response.getFavoriteExercises().size());
                                    }

                                    //workouts
                                    if(response.getWorkouts() != null) {
                                        // The build fills the workout, badge and plan queues here
                                        // but never the exercise queue; that queue is filled only
                                        // by downloadExercisesDebounced and by failed pages being
                                        // returned.
                                        SyncQueueCache.getWorkoutCache().appendAll(response.getWorkouts());
                                        Log.i(TAG, "workouts: " + SyncQueueCache.getWorkoutCache().size() + " : " + response.getWorkouts().size());
                                    }

                                    //badges
                                    if(response.getBadges() != null) {
                                        SyncQueueCache.getBadgeCache().appendAll(response.getBadges());
                                        Log.i(TAG, "badges: " + SyncQueueCache.getBadgeCache().size() + " : " + response.getBadges().size());
                                    }

                                    //plans
                                    if(response.getPlans() != null) {
                                        SyncQueueCache.getPlanCache().appendAll(response.getPlans());
                                        Log.i(TAG, "plans: " + SyncQueueCache.getPlanCache().size() + " : " + response.getPlans().size());
                                    }

                                    //write to log
                                    Log.i(TAG, "sync build done");
                                } catch (Exception e) {
                                    // Any exception is logged and swallowed. Ids appended before
                                    // the throw stay queued.
                                    Log.e(TAG, "" + e.getMessage());
                                    Log.e(TAG, "" + Log.getStackTraceString(e));
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                //update last modified
                                if(response.getLast_modified() != 0) {
                                    // A zero value is skipped, so the previously stored timestamp
                                    // remains.
                                    StaticPrefs.putLong(getString(R.string.pref_last_modified), response.getLast_modified());
                                }

                                // unlock
                                isBuildingSyncOperations = false;

                                //back for more
                                buildSyncOperations(mBuildSyncInterval);

                                //execute sync operations from this server response
                                executeSyncOperation(mExecuteSyncInterval);
                            }
                        };
                        // Started from the request callback. The lock set before the request stays
                        // set until onPostExecute, so build requests do not overlap.
                        build.execute();
                    }
                }
            });
        }
    }


    //#######################################################################################
    //    SYNC EXECUTE (update objects)
    //#######################################################################################
    private void executeSyncOperation(long delay) {
        // Same debounce shape as buildSyncOperations. Each finished page calls it with the execute
        // interval.
        if(executeSyncHandler != null) {
            executeSyncHandler.removeCallbacksAndMessages(null);
            if(delay < 1) {
                executeSyncOperationDebounced();
            } else {
                executeSyncHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeSyncOperationDebounced();
                    }
                }, delay);
            }
        }
    }

    private void executeSyncOperationDebounced() {
        // Each pass serves one queue in fixed priority: current plan, favorite workouts, favorite
        // exercises, workouts, badges, exercises, plans. The served sub-method clears the flag and
        // calls back here after the execute interval, so one page is in flight at a time. For
        // example, 30 workout ids and 5 badge ids go out as 25 workouts, then 5 workouts, then 5
        // badges.
        if (isExecutingSyncOperation) {
            //try again later
            executeSyncOperation(mExecuteSyncInterval);
        } else
        if (SyncQueueCache.getCurrentPlanCache().size() > 0) {
            isExecutingSyncOperation = true;
            executeSyncOperationFetchPlanWithId();      //download current plan
        } else
        if (SyncQueueCache.getFavoriteWorkoutsCache().size() > 0) {
            isExecutingSyncOperation = true;
            SyncQueueCache queue = SyncQueueCache.getFavoriteWorkoutsCache();
            // Both favorite queues use the same method, which sends their ids to getFavorites and
            // returns them to the same queue on failure.
            executeSyncOperationFetchFavoritesWithIds(queue);   //download favorite workouts
        }  else
        if (SyncQueueCache.getFavoriteExercisesCache().size() > 0) {
            isExecutingSyncOperation = true;
            SyncQueueCache queue = SyncQueueCache.getFavoriteExercisesCache();
            executeSyncOperationFetchFavoritesWithIds(queue);        //download favorite exercises
        } else
        if (SyncQueueCache.getWorkoutCache().size() > 0) {
            isExecutingSyncOperation = true;
            executeSyncOperationFetchWorkoutsWithIds();             //download workouts with ids
        } else
        if (SyncQueueCache.getBadgeCache().size() > 0) {
            isExecutingSyncOperation = true;
            executeSyncOperationFetchBadgesWithIds();              //download badges with ids
        } else
        if (SyncQueueCache.getExerciseCache().size() > 0) {
            isExecutingSyncOperation = true;
            executeSyncOperationFetchExercisesWithIds();            //download exercises with ids
        } else
        if (SyncQueueCache.getPlanCache().size() > 0) {
            isExecutingSyncOperation = true;
            executeSyncOperationFetchPlansWithIds();                //download plans with ids
        } else {
            // With every queue empty, the flag is cleared and nothing is rescheduled. The loop
            // stays idle until a build completes, the connection returns, setActive(true) is
            // called or a new start command arrives.
            isExecutingSyncOperation = false;
            Log.i(TAG, "sync operations done");
        }
    }

    //#######################################################################################
    //    SYNC EXECUTE FAVORITES LOOP (ALWAYS RUNS OPERATION)
    //#######################################################################################
    private void downloadFavorites(long delay) {
        // Same debounce shape. Unlike the exercises step, this loop reschedules itself after every
        // run.
        if(downloadFavoritesHandler != null) {
            downloadFavoritesHandler.removeCallbacksAndMessages(null);
            if(delay < 1) {
                downloadFavoritesDebounced();
            } else {
                downloadFavoritesHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadFavoritesDebounced();
                    }
                }, delay);
            }
        }
    }

    private void downloadFavoritesDebounced() {
        if (isDownloadingFavorites) {
            downloadFavorites(mDownloadFavoritesInterval);      //wait a bit, try again later if already running.
        } else {
            //lock
            isDownloadingFavorites = true;
            //make the server request
            AppRequest.getAllFavorites(new AppRequestCallback<JSONArray>() {
                @Override
                public void onResponse(final JSONArray response) {

                    //perform on background thread
                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // A null or malformed response throws inside the loop and returns
                            // false. Rows saved before the throw stay saved.
                            boolean success = true;

                            try {
                                //loop through array of favorite objects
                                for (int i = 0; i < response.size(); i++) {
                                    //get favorite item
                                    JSONObject favoriteItem = response.getJSONObject(i);

                                    // cache favorite ID
                                    Integer favoriteId = favoriteItem.getInteger("id");

                                    ///DELETE STUFF
                                    new Delete().from(FavoriteObject.class).where("uid = " + favoriteId).execute();

                                    //CREATE FAVORITE
                                    FavoriteObject favorteObject = new FavoriteObject(favoriteItem);
                                    // Before each save, rows whose uid equals the favorite's
                                    // server id are deleted. Only favorites present in the
                                    // response are touched; local rows for ids absent from it are
                                    // left in place.
                                    favorteObject.save();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                                Log.e(TAG, "" + Log.getStackTraceString(e));
                                success = false;
                            }
                            return success;
                        }


                        @Override
                        protected void onPostExecute(Boolean success) {
                            //fetch any exercises the new favorites refer to
                            if (success) {
                                downloadExercises(0);
                            }
                            // The loop unlocks and reschedules on failure as well, so the next
                            // full download comes one favorites interval later, 90 s while active.
                            isDownloadingFavorites = false;
                            downloadFavorites(mDownloadFavoritesInterval);      //keep going
                        }
                    };
                    task.execute();
                }
            });
        }
    }


    //#######################################################################################
    //    SYNC EXECUTE EXERCISES LOOP - ONLY STARTS IF NEEDED (ONLY RUNS IF NEEDED)
    //#######################################################################################
    private void downloadExercises(long delay) {
        // Same debounce shape. Nothing inside downloadExercisesDebounced reschedules it, so it
        // runs only when another step calls it.
        if(downloadExercisesHandler != null) {
            downloadExercisesHandler.removeCallbacksAndMessages(null);
            if(delay < 1) {
                downloadExercisesDebounced();
            } else {
                downloadExercisesHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadExercisesDebounced();
                    }
                }, delay);
            }
        }
    }

    private void downloadExercisesDebounced() {
        if (isDownloadingExercises) {
            downloadExercises(mDownloadExercisesInterval);      //try again later
        } else {
            // The whole scan runs synchronously on the thread that runs this step, and it clears
            // the flag before returning.
            isDownloadingExercises = true;

            //first find plan workout exercises missing locally
            String sql = "SELECT DISTINCT(pwe.exercise_id) FROM PlanWorkoutExerciseObject AS pwe WHERE pwe.exercise_id NOT IN (SELECT uid FROM ExerciseObject)";
            // Finds plan workout exercises whose exercise_id has no ExerciseObject row with that
            // uid. DISTINCT lists an exercise shared by several plan workouts once.
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);

            //put into arraylist
            ArrayList<Integer> ids = new ArrayList<>();
            // moveToFirst is false for an empty result, which leaves the list empty and gives
            // prependAll nothing to add.
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the variable is reused for the second query.
            cursor.close();

            //add to exercise cache
            SyncQueueCache.getExerciseCache().prependAll(ids);

            //then find favorite exercises missing locally
            sql = "SELECT favoriteable_id FROM FavoriteObject WHERE favoriteType='EXERCISE' AND favoriteable_id NOT IN (SELECT uid FROM ExerciseObject);";
            // Finds exercise favorites whose target has no local ExerciseObject row. An id that
            // the first query also found is handed to the queue a second time.
            cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);
            //put into arraylist
            ids = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            //add to exercise cache
            SyncQueueCache.getExerciseCache().prependAll(ids);

            // The queued ids are fetched by the execute loop's exercise branch, which comes after
            // current plan, favorites, workouts and badges in its priority order.
            isDownloadingExercises = false;
        }
    }


    //#######################################################################################
    //    SYNC SUB METHODS
    //#######################################################################################

    //plans operation
    private void executeSyncOperationFetchPlanWithId() {
        // fetch ids to download
        final SyncQueueCache queue = SyncQueueCache.getCurrentPlanCache();
        // The empty case clears the lock and schedules another pass, which hands control back to
        // the priority check.
        if(queue.isEmpty()) {
            isExecutingSyncOperation = false;
            executeSyncOperation(mExecuteSyncInterval);
        } else {
            // One id per request, because getPlan takes a single id, passed below as a string.
            final ArrayList<Integer> ids = takePageIds(queue, 1);
            final Integer planId = ids.get(0);
            //make the server request
            AppRequest.getPlan(new RequestCallback() {
                // The Throwable and message parameters are not read. A missing or wrong-typed
                // payload makes the background step throw and count as a failure, which returns
                // the id to the queue.
                @Override
                public void done(final RequestResponse requestResponse, Throwable t, String s) {

                    //perform on background thread
                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean success = true;

                            // The background step parses the payload, clears old rows and saves
                            // new ones; the boolean result tells onPostExecute whether to return
                            // the id.
                            try {
                                //get plan item
                                JSONObject planItem = (JSONObject) requestResponse.getData();

                                // cache plan ID
                                Integer planId = planItem.getInteger("id");

                                //PARSE OUT WORKOUTS
                                JSONArray workoutItems = (JSONArray) planItem.remove("workouts");

                                ///DELETE PLAN WORKOUTS
                                new Delete().from(PlanWorkoutObject.class).where("workout_plan_id = " + planId).execute();

                                ///DELETE PLAN OBJECTIVE STUFF
                                new Delete().from(PlanObjectiveObject.class).where("uid = " + planId).execute();

                                // Old rows for this plan are cleared before new ones are saved:
                                // plan workouts by workout_plan_id, and objective and plan rows by
                                // uid.
                                new Delete().from(PlanObject.class).where("uid = " + planId).execute();

                                //CREATE PLAN
                                PlanObject planObject = new PlanObject(planItem);
                                // "workouts" was taken off planItem with remove, so the plan row
                                // is built from the plan's own fields. If there is no workouts
                                // array, the loop below throws after this save and the page counts
                                // as failed.
                                planObject.save();

                                //SAVE WORKOUTS
                                for (int j = 0; j < workoutItems.size(); j++) {
                                    JSONObject workoutItem = workoutItems.getJSONObject(j);
                                    Integer _id = workoutItem.getInteger("id");

                                    // The same removal happens one level down: exercises come off
                                    // the workout before the PlanWorkoutObject is built from it.
                                    JSONArray exerciseItems = (JSONArray) workoutItem.remove("exercises");
                                    // A null value becomes an empty array, so the inner loop runs
                                    // zero times.
                                    if (exerciseItems == null) {
                                        exerciseItems = new JSONArray();
                                    }

                                    //DELETE PLAN WORKOUT EXERCISES
                                    new Delete().from(PlanWorkoutExerciseObject.class).where("plan_workout_id = " + _id).execute();

                                    //CREATE PLAN WORKOUT
                                    PlanWorkoutObject pwo = new PlanWorkoutObject(workoutItem);
                                    // This workout's exercise rows were cleared by plan_workout_id
                                    // just before, so the exercises saved next make up its
                                    // complete set.
                                    pwo.save();

                                    //SAVE EXERCISE ITEMS
                                    for (int l = 0; l < exerciseItems.size(); l++) {
                                        JSONObject exerciseItem = exerciseItems.getJSONObject(l);

                                        PlanWorkoutExerciseObject pweo = new PlanWorkoutExerciseObject(exerciseItem);
                                        pweo.save();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                                Log.e(TAG, "" + Log.getStackTraceString(e));
                                success = false;
                            }
                            return success;
                        }


                        @Override
                        protected void onPostExecute(final Boolean success) {

                            //report failure
                            if(!success) {
                                // The id goes back only on failure; on success it is gone for
                                // good, because takePageIds already removed it.
                                returnPageIds(queue, ids);
                            }

                            //flip flag
                            isExecutingSyncOperation = false;

                            //continue
                            executeSyncOperation(mExecuteSyncInterval);
                        }
                    };
                    // The lock stays set until onPostExecute, which runs on the main thread and
                    // schedules the next pass.
                    task.execute();
                }
            }, "" + planId);
        }
    }

    //favorite method
    private void executeSyncOperationFetchFavoritesWithIds(final SyncQueueCache queue) {
        // Up to 25 ids come off whichever favorites queue was passed in, and the same queue gets
        // them back on failure.
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getFavorites(new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {

                //perform on background thread
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = true;

                        try {
                            //loop through array of favorite objects
                            for (int i = 0; i < response.size(); i++) {
                                //get favorite item
                                JSONObject favoriteItem = response.getJSONObject(i);

                                // cache favorite ID
                                Integer favoriteId = favoriteItem.getInteger("id");

                                ///DELETE STUFF
                                new Delete().from(FavoriteObject.class).where("uid = " + favoriteId).execute();

                                //CREATE FAVORITE
                                FavoriteObject favorteObject = new FavoriteObject(favoriteItem);
                                favorteObject.save();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            success = false;
                        }
                        return success;
                    }


                    @Override
                    protected void onPostExecute(Boolean success) {
                        //report failure
                        if(!success) {
                            // Failure returns the page. Success runs the exercises step, so
                            // favorites that point at exercises missing locally get those
                            // exercises queued.
                            returnPageIds(queue, ids);
                        } else {
                            downloadExercises(0);
                        }

                        //unlock
                        isExecutingSyncOperation = false;

                        //continue
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                };
                task.execute();
            }
        }, ids.toArray());
    }

    //workout method
    private void executeSyncOperationFetchWorkoutsWithIds() {
        // Workout pages hold up to 25 ids.
        final SyncQueueCache queue = SyncQueueCache.getWorkoutCache();
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getWorkouts(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable t, String s) {

                //perform on background thread
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = true;

                        // Before each UserWorkoutObject is saved, its row is cleared by uid and
                        // its exercise rows by workout_id. If one item throws, earlier items stay
                        // saved but the whole page goes back to the queue.
                        try {
                            //get result array
                            JSONArray workouts = (JSONArray) requestResponse.getData();

                            //loop through
                            for (int i = 0; i < workouts.size(); i++) {
                                //get item
                                JSONObject workoutItem = workouts.getJSONObject(i);

                                //retrieve id
                                Integer _id = workoutItem.getInteger("id");

                                //DELETE USER WORKOUT
                                new Delete().from(UserWorkoutObject.class).where("uid = " + _id).execute();

                                //DELETE EXERCISES
                                new Delete().from(UserWorkoutExerciseObject.class).where("workout_id = " + _id).execute();

                                //CREATE WORKOUT
                                UserWorkoutObject workoutObject = new UserWorkoutObject(workoutItem);
                                //save object.
                                workoutObject.save();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            success = false;
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {

                        //report failure
                        if(!success) {
                            // The whole page returns, including ids that were already saved; they
                            // are deleted and saved again on the retry.
                            returnPageIds(queue, ids);
                        }

                        //unlock
                        isExecutingSyncOperation = false;

                        //return
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                };
                task.execute();
            }
        }, ids.toArray());
    }

    //badges operation
    private void executeSyncOperationFetchBadgesWithIds() {
        // Badge pages hold up to 25 ids.
        final SyncQueueCache queue = SyncQueueCache.getBadgeCache();
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getBadges(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable t, String s) {

                //perform on background thread
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = true;

                        // Each badge row is cleared by uid and saved again from the returned item.
                        // A null or wrong-typed payload throws and marks the page as failed.
                        try {
                            //get result array
                            JSONArray badges = (JSONArray) requestResponse.getData();

                            //loop through
                            for (int i = 0; i < badges.size(); i++) {
                                //get item
                                JSONObject badgeItem = badges.getJSONObject(i);

                                //retrieve id
                                Integer _id = badgeItem.getInteger("id");

                                //DELETE badges
                                new Delete().from(BadgeObject.class).where("uid = " + _id).execute();

                                //CREATE BADGE
                                BadgeObject badgeObject = new BadgeObject(badgeItem);

                                //save object.
                                badgeObject.save();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            success = false;
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        //report failure
                        if(!success) {
                            returnPageIds(queue, ids);
                        }

                        //unlock
                        isExecutingSyncOperation = false;

                        //return
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                };
                task.execute();
            }
        }, ids.toArray());
    }

    //exercises operation
    private void executeSyncOperationFetchExercisesWithIds() {
        // Drains the ids queued by downloadExercisesDebounced, 25 per request. Once saved, an
        // exercise has a uid row and drops out of that step's NOT IN queries.
        final SyncQueueCache queue = SyncQueueCache.getExerciseCache();
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getExercises(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable t, String s) {

                //perform on background thread
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = true;

                        // A failure part-way leaves earlier exercises saved; the whole page is
                        // still returned and fetched again.
                        try {
                            //get result array
                            JSONArray exercises = (JSONArray) requestResponse.getData();

                            //loop through
                            for (int i = 0; i < exercises.size(); i++) {
                                //get item
                                JSONObject exerciseItem = exercises.getJSONObject(i);

                                //retrieve id
                                Integer _id = exerciseItem.getInteger("id");

                                //DELETE exercise
                                new Delete().from(ExerciseObject.class).where("uid = " + _id).execute();


                                //CREATE exercise
                                ExerciseObject exerciseObject = new ExerciseObject(exerciseItem);

                                //save object.
                                exerciseObject.save();

                            }

                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            success = false;
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        //report failure
                        if(!success) {
                            returnPageIds(queue, ids);
                        }

                        //unlock
                        isExecutingSyncOperation = false;

                        //return
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                };
                task.execute();
            }
        }, ids.toArray());
    }

    //plans operation
    private void executeSyncOperationFetchPlansWithIds() {
        // Plan pages hold up to 10 ids. Each returned plan is stored the same way as in
        // executeSyncOperationFetchPlanWithId, with deletes first and nested workouts and
        // exercises saved as their own rows.
        final SyncQueueCache queue = SyncQueueCache.getPlanCache();
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_PLAN_IDS_COUNT);
        AppRequest.getPlans(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable t, String s) {

                //perform on background thread
                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = true;

                        // If one plan in the page throws, plans earlier in the array stay saved,
                        // but every id of the page returns to the queue and is fetched again.
                        try {
                            //get result array
                            JSONArray planItems = (JSONArray) requestResponse.getData();

                            //loop through
                            for (int i = 0; i < planItems.size(); i++) {

                                //get plan item
                                JSONObject planItem = planItems.getJSONObject(i);

                                // cache plan ID
                                Integer planId = planItem.getInteger("id");

                                //PARSE OUT WORKOUTS
                                JSONArray workoutItems = (JSONArray) planItem.remove("workouts");

                                ///DELETE PLAN WORKOUTS
                                new Delete().from(PlanWorkoutObject.class).where("workout_plan_id = " + planId).execute();

                                ///DELETE PLAN OBJECTIVE STUFF
                                new Delete().from(PlanObjectiveObject.class).where("uid = " + planId).execute();

                                new Delete().from(PlanObject.class).where("uid = " + planId).execute();

                                //CREATE PLAN
                                PlanObject planObject = new PlanObject(planItem);
                                // A plan without a workouts array throws in the workout loop right
                                // after this save, which fails the page.
                                planObject.save();

                                //SAVE WORKOUTS
                                for (int j = 0; j < workoutItems.size(); j++) {
                                    JSONObject workoutItem = workoutItems.getJSONObject(j);
                                    Integer _id = workoutItem.getInteger("id");

                                    // A workout without an exercises array is saved with none,
                                    // instead of failing the whole page.
                                    JSONArray exerciseItems = (JSONArray) workoutItem.remove("exercises");
                                    if (exerciseItems == null) {
                                        exerciseItems = new JSONArray();
                                    }

                                    //DELETE PLAN WORKOUT EXERCISES
                                    new Delete().from(PlanWorkoutExerciseObject.class).where("plan_workout_id = " + _id).execute();

                                    //CREATE PLAN WORKOUT
                                    new PlanWorkoutObject(workoutItem).save();

                                    //SAVE EXERCISE ITEMS
                                    for (int l = 0; l < exerciseItems.size(); l++) {
                                        JSONObject exerciseItem = exerciseItems.getJSONObject(l);
                                        new PlanWorkoutExerciseObject(exerciseItem).save();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            success = false;
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        //report failure
                        if(!success) {
                            // Failure puts the page back, so it is retried on a later pass one
                            // execute interval away.
                            returnPageIds(queue, ids);
                        } else {
                            downloadExercises(0);       //get any new plan exercises if this occured
                        }

                        //unlock
                        isExecutingSyncOperation = false;

                        //return
                        executeSyncOperation(mExecuteSyncInterval);     //pick up the next download
                    }
                };
                task.execute();
            }
        }, ids.toArray());
    }

    //#######################################################################################
    //    LAST WORD UTILITIES
    //#######################################################################################
    private ArrayList<Integer> takePageIds(SyncQueueCache queue, int limit) {
        // Removes ids from index 0 up to the limit and returns them in queue order. With 30 queued
        // and a limit of 25, it returns 25 and leaves 5; with 3 queued it returns all 3; with none
        // it returns an empty list.
        ArrayList<Integer> result = new ArrayList<>();
        for(int i=0; i<limit && !queue.isEmpty(); i++) {
            // remove is called with false here, and a single save follows the loop.
            Integer id = queue.remove(0, false);
            result.add(id);
        }
        queue.save();   //save for consistency in case of a crash
        return result;
    }

    private void returnPageIds(SyncQueueCache queue, ArrayList<Integer> ids) {
        // Hands a failed page back through prependAll, so the execute loop can retry it on a later
        // pass. An empty list adds nothing.
        queue.prependAll(ids);
    }

}
