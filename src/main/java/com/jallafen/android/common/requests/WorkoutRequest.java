/*
 * Sends workout requests through AppRequest and hands the resulting UserWorkoutObject to an
 * ObjectReceiver, or null when the request fails. Each success path first moves parsing and
 * storage work off the callback, through BackgroundExecutor or the SingleDBManager queue, and then
 * hands the result back through processOnForeground. The two fetchFullWorkout overloads differ in
 * what they do with the reply: one builds a new object and stores it, the other merges the reply
 * into an object the caller already holds. updateWorkout reconciles the stored copy with the
 * server's reply, while createWorkout only parses and returns it. Failure callbacks call the
 * receiver directly, without going through processOnForeground.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.lorretor.android.util.FZLog;

import java.util.List;

public class WorkoutRequest extends RequestBase {

    /**
     * Fetches the full workout for uid, builds a new UserWorkoutObject from the reply, stores it,
     * and then returns it. The store step also runs when workoutReceiver is null.
     */
    public static void fetchFullWorkout(final String uid, final ObjectReceiver<UserWorkoutObject> workoutReceiver) {
        AppRequest.execute(RequestHelper.WORKOUTS_FULL_TIMEFRAME, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object) {
                // Save to database and return object
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing runs inside the background runnable, so the JSON conversion
                        // stays off the thread that delivered the response.
                        final UserWorkoutObject userWorkoutObject = new UserWorkoutObject(object);
                        // The instance handed to the store here is the same one passed to the
                        // receiver below, so any changes the receiver makes act on that shared
                        // instance.
                        UserWorkoutManager.getSharedInstance().addInBackground(userWorkoutObject);

                        // Return via callback
                        if (workoutReceiver != null) {
                            // The result is handed back through processOnForeground, so the
                            // receiver's code does not run on the background worker that did the
                            // parsing.
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    workoutReceiver.onObjectReceived(userWorkoutObject);
                                }
                            });
                        }

                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                // super.onFailure only logs, and skips empty or "No Network" messages. The
                // receiver then gets null, so callers must treat null as failure.
                super.onFailure(throwable, error);
                if (workoutReceiver != null) {
                    workoutReceiver.onObjectReceived(null);
                }
            }
        }, uid);
    }

    /**
     * This overload uses the caller's object both as the source of the request id (getUId) and as
     * the target of the merge. Unlike the uid overload, it stores nothing.
     */
    public static void fetchFullWorkout(final UserWorkoutObject workoutObject, final ObjectReceiver<UserWorkoutObject> workoutReceiver) {
        AppRequest.execute(RequestHelper.WORKOUTS_FULL_TIMEFRAME, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject object) {
                // Merge the response into the given object and return it
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // addJson changes the caller's instance on a background thread, and the
                        // receiver later gets that same instance, not a copy.
                        workoutObject.addJson(object);

                        // Return via callback
                        if (workoutReceiver != null) {
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    workoutReceiver.onObjectReceived(workoutObject);
                                }
                            });
                        }

                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (workoutReceiver != null) {
                    // Same contract as the other overload: null means the fetch failed.
                    workoutReceiver.onObjectReceived(null);
                }
            }
        }, workoutObject.getUId());
    }


    /**
     * Sends submission as the PUT body for workoutId with the longest timeout, then brings the
     * local copy of that workout in line with the server's reply before notifying the receiver.
     */
    public static void updateWorkout(final String workoutId, final JSONObject submission, final ObjectReceiver<UserWorkoutObject> objectReceiver) {
        final String bodyString = JSON.toJSONString(submission);

        AppRequest.execute(RequestHelper.WORKOUTS_PUT.setBody(bodyString), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The database work is queued as a single DBRequest on SingleDBManager, so the
                // delete, clear and re-add steps below run together in that one queued request.
                SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(){
                    @Override
                    public void run() {
                        // If response were null, the receiver would get no call at all on this
                        // path.
                        if (response != null) {
                            final UserWorkoutObject userWorkoutObject = new UserWorkoutObject(response, false);
                            // The stored workout is looked up by the id from the reply. When none
                            // is stored, the local database is left as it is and only the receiver
                            // is notified.
                            UserWorkoutObject existing = UserWorkoutManager.getSharedInstance().getObjectById(userWorkoutObject.getId());
                            if (existing != null) {
                                List<UserWorkoutExerciseObject> exercises = existing.workoutExercises();
                                // Every stored exercise is deleted before the reply's exercises
                                // are added further down, so the local list is replaced by the
                                // server's list rather than merged with it.
                                UserWorkoutExerciseManager.getSharedInstance().deleteAll(exercises);

                                // If the updated workout does not have a gym -> clear it out
                                if(userWorkoutObject.gym() == null && existing.gym() != null){
                                    // This deletes the stored gym record itself, not only the
                                    // workout's reference to it.
                                    existing.gym().delete();
                                }

                                // If the updated workout does not have a gym id then reset it
                                if(userWorkoutObject.getGym_id() == null){
                                    existing.setGymId(null);
                                    // existing is saved only on this branch. The gym delete and
                                    // the exercise changes use their own calls.
                                    existing.save();
                                }

                                UserWorkoutExerciseManager.getSharedInstance().addAllInBackground(userWorkoutObject.workoutExercises());
                            }

                            // The receiver gets the freshly parsed object, not the stored existing
                            // one.
                            RequestBase.processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (objectReceiver != null) {
                                        objectReceiver.onObjectReceived(userWorkoutObject);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(null);
                }
            }
        }, workoutId, AppRequest.LONGEST_TIMEOUT, new Object[0]);
    }

    /**
     * Posts jsonObject as a new workout and returns the server's version as a UserWorkoutObject.
     * Nothing is stored locally here.
     */
    public static void createWorkout(final JSONObject jsonObject, final ObjectReceiver<UserWorkoutObject> objectReceiver) {
        // Debug logging is wrapped in a catch-all, so a failure while logging never stops the
        // request from being sent.
        try{ FZLog.d("WorkoutRequest", "Sent: \n" + jsonObject.toJSONString());}catch (Throwable t){}
        AppRequest.execute(RequestHelper.WORKOUTS_POST.setBody(JSON.toJSONString(jsonObject)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // When no receiver is given, the response is not parsed at all.
                        if (objectReceiver != null) {
                            // Same catch-all logging guard as on the send side.
                            try{ FZLog.d("WorkoutRequest", "Recieved: \n" + response.toJSONString());}catch (Throwable t){}
                            final UserWorkoutObject workoutObject = new UserWorkoutObject(response);
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    objectReceiver.onObjectReceived(workoutObject);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(null);
                }
            }
        }, "", AppRequest.LONGEST_TIMEOUT, new Object[0]);
    }
}
