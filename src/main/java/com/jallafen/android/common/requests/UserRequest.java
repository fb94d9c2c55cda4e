/*
 * Client-side calls for the user's account: login and sign-up, profile fetch and save,
 * notifications, settings, user search, password recovery, push registration and favorites. Each
 * public static method builds a request from a RequestHelper entry and passes it to
 * AppRequest.execute with an AppRequestCallback. The callback turns the reply into a call on the
 * caller's receiver or Runnable. Most parsing and cache or database writes run through
 * BackgroundExecutor.processOnBackground, and results are handed back through processOnForeground.
 * The methods share state through UserInfoCache, UserSettingsCache and SingleDBManager tables. The
 * four-runnable getUserData also chains the notification and settings fetches onto the user-data
 * request.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NoConnectionError;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.database.NotificationManager;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.jallafen.android.common.utils.ListUtils;
import com.lorretor.android.fastparser.FastJSON;
import com.lorretor.android.network.RequestCallback;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods and keeps no state of its own. processOnForeground, called bare and as
 * RequestBase.processOnForeground, comes from RequestBase.
 */
public class UserRequest extends RequestBase {

    /**
     * Sends the username under the "email" key, not a "username" key, then takes the same path as
     * the Facebook login.
     */
    public static void login(final RequestReceiver<UserInfoObject, String> userInfoObjectObjectReceiver, final String username,
                             final String password) {

        JSONObject json = new JSONObject();
        json.put("email", username);
        json.put("password", password);

        login(userInfoObjectObjectReceiver, json);
    }


    /**
     * The only difference from the email login is the body: a single "fb_auth_token" field instead
     * of email and password.
     */
    public static void loginFb(final RequestReceiver<UserInfoObject, String> userInfoObjectObjectReceiver, String fbToken) {
        JSONObject json = new JSONObject();
        json.put("fb_auth_token", fbToken);

        login(userInfoObjectObjectReceiver, json);
    }

    /**
     * Shared by both login entry points. All of the success work, including the UserInfoCache
     * write and the Resource run, sits inside the receiver null check. With a null receiver, a
     * successful login is neither cached nor followed up.
     */
    private static void login(final RequestReceiver<UserInfoObject, String> userInfoObjectObjectReceiver, JSONObject json) {

        AppRequest.execute(RequestHelper.LOGIN.setBody(JSON.toJSONString(json)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // A reply that arrives but is not a success is sent through this same callback's
                // onFailure, with a null throwable and the message extracted from the reply.
                // Server-side login errors and transport errors therefore reach the receiver
                // through one path.
                if (UserResponseHelper.isSuccess(response)) {
                    if (userInfoObjectObjectReceiver != null) {
                        UserInfoObject toReturn = new UserInfoObject(response);

                        // The cache is set before the receiver is notified, so code run from
                        // onObjectReceived already sees the logged-in user in UserInfoCache.
                        UserInfoCache.getSharedInstance().setData(toReturn);

                        userInfoObjectObjectReceiver.onObjectReceived(toReturn);

                        // Runs only after the receiver has returned from onObjectReceived.
                        Resource.getInstance().run();
                    }
                } else {
                    onFailure(null, UserResponseHelper.getLoginErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);

                if (userInfoObjectObjectReceiver != null) {
                    try {
                        // Tries to read the error text as JSON and replace it with the extracted
                        // login message. If parsing throws, the catch keeps the text as it came.
                        // That also covers the already extracted message passed in from
                        // onResponse.
                        JSONObject response = JSON.parseObject(error);
                        error = UserResponseHelper.getLoginErrorMessage(response);

                        // This connectivity check sits inside the try. It replaces the message
                        // with the wt_down_error_message string only when the error text parsed as
                        // JSON. An UnknownHostException whose error text is not JSON keeps its raw
                        // text.
                        if (throwable instanceof UnknownHostException || throwable instanceof NoConnectionError) {
                            error = Application.getResourceString(R.string.wt_down_error_message);
                        }
                    } catch (Exception e) {
                        // error is not JSON; pass the raw message on
                    }
                    userInfoObjectObjectReceiver.onErrorReceived(error);
                }
            }

            @Override
            public void onAuthFailure(Throwable throwable, String error) {
                // Derives the text from the throwable and the error through getFailureMessage,
                // then tries the same JSON extraction as onFailure. This override does not call
                // super.
                error = AppRequestCallback.getFailureMessage(throwable, error);
                if (userInfoObjectObjectReceiver != null) {
                    try {
                        error = UserResponseHelper.getLoginErrorMessage(JSON.parseObject(error));
                    } catch (Exception e) {
                        // error is not JSON; pass the raw message on
                    }
                    userInfoObjectObjectReceiver.onErrorReceived(error);
                }
            }

        }, "");
    }

    /**
     * Nests the fields under a "user" object, giving a body shaped like
     * {"user":{"email":…,"password":…,"nickname":…}}. Unlike login, a successful sign-up is not
     * written to UserInfoCache.
     */
    public static void signUp(final RequestReceiver<UserInfoObject, String> userInfoObjectObjectReceiver, final String username, final String password, final String nickname) {
        JSONObject sendJSON = new JSONObject();

        JSONObject user = new JSONObject();

        user.put("email", username);
        user.put("password", password);
        user.put("nickname", nickname);


        sendJSON.put("user", user);

        AppRequest.execute(RequestHelper.SIGN_UP.setBody(JSON.toJSONString(sendJSON)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null reply is sent to the failure branch along with any reply the sign-up
                // check rejects.
                if (response != null && UserResponseHelper.isSignupSuccess(response)) {

                    if (userInfoObjectObjectReceiver != null) {
                        userInfoObjectObjectReceiver.onObjectReceived(new UserInfoObject(response));
                    }
                } else {
                    onFailure(null, UserResponseHelper.getSignupErrorMessage(response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                // errorString starts as the raw error, so the receiver still gets something when
                // parsing fails.
                String errorString = error;
                if (userInfoObjectObjectReceiver != null) {
                    try {
                        JSONObject response = JSON.parseObject(error);
                        errorString = UserResponseHelper.getSignupErrorMessage(response);
                    } catch (Exception e) {
                        // The finally block still runs after this return. A non-JSON error
                        // therefore reaches onErrorReceived unchanged, and a parsable one reaches
                        // it as the extracted sign-up message.
                        return;
                    } finally {
                        userInfoObjectObjectReceiver.onErrorReceived(errorString);
                    }
                }
            }
        }, "");
    }

    /**
     * Does nothing, and runs none of the runnables, unless UserInfoCache reports a logged-in user.
     * userPlansRunnable is accepted but not passed to any call.
     */
    public static void getUserData(final Runnable userInfoRunnable, final Runnable userPlansRunnable, final Runnable userNotificationsRunnable, final Runnable userSettingsRunnable) {
        if (UserInfoCache.isLoggedIn()) {
            AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>() {
                @Override
                public void onCompleted() {

                    // The notification and settings requests are issued from this callback's
                    // onCompleted, not from onResponse. They are chained onto the end of the
                    // user-data request rather than sent alongside it.
                    UserRequest.getUserNotifications(userNotificationsRunnable);
                    UserRequest.getUserSettings(userSettingsRunnable);
                }

                @Override
                public void onResponse(final JSONObject object) {
                    BackgroundExecutor.processOnBackground(new Runnable() {
                        @Override
                        public void run() {

                            // Merges the reply into the cached user with fillJSON and saves it.
                            // When there is no cached user the reply is dropped, but the runnable
                            // is still posted.
                            if (UserInfoCache.getSharedInstance().getData() != null) {
                                UserInfoCache.getSharedInstance().getData().fillJSON(object);

                                UserInfoCache.getSharedInstance().save();
                            }
                            if (userInfoRunnable != null) {
                                processOnForeground(userInfoRunnable);
                            }
                        }
                    });

                }
            }, "");
        }
    }

    /**
     * Unlike the four-runnable form, this one does not check the login state. It also posts
     * userInfoRunnable on failure, so a caller waiting on it is called back whether the request
     * succeeds or fails.
     */
    public static void getUserData(final Runnable userInfoRunnable) {

        AppRequest.execute(RequestHelper.USER_DATA_GET, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {

                        if (UserInfoCache.getSharedInstance().getData() != null) {
                            UserInfoCache.getSharedInstance().getData().fillJSON(response);

                            UserInfoCache.getSharedInstance().save();
                        }
                        if (userInfoRunnable != null) {
                            processOnForeground(userInfoRunnable);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (userInfoRunnable != null) {
                    RequestBase.processOnForeground(userInfoRunnable);
                }

            }
        }, "");
    }


    /**
     * Does nothing when object is null. The serialized user is sent under a "user" key, with the
     * user's id and the wrapped body as extra arguments to AppRequest.execute.
     */
    public static void saveUserData(UserInfoObject object, final RequestReceiver<JSONObject, String> requestReceiver) {
        if (object != null) {


            JSONObject jo = FastJSON.toJSON(object);

            // The profile image is never sent from here. It goes to the server only through
            // saveUserDataWithProfileData's withImage.
            jo.remove("profile_image");

            // A null or empty gender is removed rather than sent. For example, gender "" produces
            // a body with no "gender" key at all.
            if (StringUtils.stringNullOrEmpty(jo.getString("gender"))) {
                jo.remove("gender");
            }

            final JSONObject send = new JSONObject();

            try {
                send.put("user", jo);
                AppRequest.execute(RequestHelper.USER_DATA_PUT, true, new AppRequestCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (requestReceiver != null) {
                            requestReceiver.onObjectReceived(response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String error) {
                        super.onFailure(throwable, error);
                        error = AppRequestCallback.getFailureMessage(throwable, error);

                        if (requestReceiver != null) {
                            requestReceiver.onErrorReceived(error);
                        }
                    }
                }, String.valueOf(object.getId()), send);

            } catch (Throwable e) {
                //handle failure
                if (requestReceiver != null) {
                    // This error is delivered on whatever thread called saveUserData, not through
                    // processOnForeground as in saveUserDataWithProfileData.
                    requestReceiver.onErrorReceived(e.getMessage());
                }
            }

        }
    }

    /**
     * Builds the same body as saveUserData but attaches profileImage to the request. It uses
     * AppRequest.LONG_TIMEOUT and reads errors out of a successful reply.
     */
    public static void saveUserDataWithProfileData(UserInfoObject object, final String profileImage, final RequestReceiver<JSONObject, String> requestReceiver) {
        if (object != null) {

            final JSONObject jo = FastJSON.toJSON(object);

            jo.remove("profile_image");


            if (StringUtils.stringNullOrEmpty(jo.getString("gender"))) {
                jo.remove("gender");
            }

            final JSONObject send = new JSONObject();

            try {
                send.put("user", jo);
                // The image goes under the form key "user[profile_image]", while the JSON copy of
                // that field was removed above.
                AppRequest.execute(RequestHelper.USER_DATA_PUT.withImage("user[profile_image]", profileImage), true, new AppRequestCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //handle server errors

                        Object errors = response.get("success");
                        // The "success" value decides the outcome. If it is missing, the receiver
                        // gets the fixed text "Failure".
                        if (errors == null) {

                            if (requestReceiver != null) {
                                requestReceiver.onErrorReceived("Failure");
                            }
                        } else if (errors instanceof JSONArray) {

                            if (requestReceiver != null) {
                                requestReceiver.onErrorReceived(((JSONArray) errors).getString(0));
                            }
                        } else {


                            // Any other non-null "success" value counts as success, and the whole
                            // reply is handed to the receiver.
                            if (requestReceiver != null) {
                                requestReceiver.onObjectReceived(response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String error) {
                        super.onFailure(throwable, error);
                        error = AppRequestCallback.getFailureMessage(throwable, error);

                        if (requestReceiver != null) {
                            requestReceiver.onErrorReceived(error);
                        }
                    }
                }, String.valueOf(object.getId()), AppRequest.LONG_TIMEOUT, send);


            } catch (final Throwable e) {
                //handle failure
                processOnForeground(new Runnable() {
                    @Override
                    public void run() {
                        if (requestReceiver != null) {
                            requestReceiver.onErrorReceived(e.getMessage());
                        }
                    }
                });
            }

        }
    }

    /**
     * A non-empty reply is stored in the NotificationObject table. An empty reply instead queues a
     * high-priority database job that marks every stored notification read. In both cases callBack
     * is posted once the work has been handed off; it does not wait on a completion callback from
     * the write.
     */
    public static void getUserNotifications(final Runnable callBack) {
        AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isEmpty()) {
                            SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response);


                            if (callBack != null) {
                                processOnForeground(callBack);
                            }

                        } else {


                            SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read", DBRequest.PRIORITY_HIGH)) {
                                @Override
                                public void run() {
                                    // Loads every stored NotificationObject, flips each to read
                                    // and writes the whole list back. With an empty table, an
                                    // empty list is written.
                                    List<NotificationObject> objects = SingleDBManager.getSharedInstance().getAll(NotificationObject.class);
                                    for (NotificationObject obj : objects) {
                                        obj.setRead(true);
                                    }
                                    SingleDBManager.getSharedInstance().addAllInBackground(objects);


                                }
                            });

                            if (callBack != null) {
                                processOnForeground(callBack);
                            }
                        }
                    }
                });
            }
        }, "");
    }

    /**
     * Loads local notifications through NotificationManager first, then fetches the server list
     * and merges the two. The merged list is delivered to the receiver on the foreground.
     */
    public static void getUserNotifications(final CollectionReceiver<NotificationObject> receiver) {
        NotificationManager.getSharedInstance().fetchNotifications(new CollectionReceiver<NotificationObject>() {
            @Override
            public void onCollectionReceived(final List<NotificationObject> object) {

                AppRequest.execute(RequestHelper.NOTIFICATIONS, true, new AppRequestCallback<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        BackgroundExecutor.processOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (!response.isEmpty()) {
                                    // Stores the server array and then works with the parsed
                                    // objects it hands back, rather than parsing the JSON again
                                    // here.
                                    SingleDBManager.getSharedInstance().addAllInBackground(NotificationObject.class, response, new CollectionReceiver<NotificationObject>() {
                                        @Override
                                        public void onCollectionReceived(List<NotificationObject> objects) {

                                            final List<NotificationObject> NOTfinalList;

                                            // When the local list has items, it is mutated in
                                            // place. Each server object is either appended or
                                            // replaces the local entry that equals() matches. For
                                            // example, local [A, B] and server [B', C], where B'
                                            // equals B, give [A, B', C].
                                            if (object != null && !object.isEmpty()) {
                                                NOTfinalList = object;
                                                if (objects != null && !objects.isEmpty()) {


                                                    for (NotificationObject obj : objects) {
                                                        if (!NOTfinalList.contains(obj)) {
                                                            NOTfinalList.add(obj);
                                                        } else {
                                                            NOTfinalList.set(NOTfinalList.indexOf(obj), obj);
                                                        }
                                                    }

                                                }
                                            } else {
                                                // With no local notifications, the parsed server
                                                // list is delivered as it is, even if it is null or
                                                // empty.
                                                NOTfinalList = objects;
                                            }


                                            processOnForeground(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (receiver != null) {
                                                        receiver.onCollectionReceived(NOTfinalList);
                                                    }
                                                }
                                            });

                                        }
                                    });

                                } else {


                                    SingleDBManager.getSharedInstance().getQueue().add(new DBRequest(DBRequestInfo.create("marking notifications read", DBRequest.PRIORITY_HIGH)) {
                                        @Override
                                        public void run() {

                                            // An empty server reply marks every locally fetched
                                            // notification read, saves them, and then delivers
                                            // that same local list. The delivered list may be
                                            // null.
                                            if (object != null) {
                                                for (NotificationObject obj : object) {
                                                    obj.setRead(true);
                                                }
                                                SingleDBManager.getSharedInstance().addAllInBackground(object);
                                            }


                                            processOnForeground(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (receiver != null) {
                                                        receiver.onCollectionReceived(object);
                                                    }
                                                }
                                            });


                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable, String error) {
                        super.onFailure(throwable, error);
                        if (receiver != null) {
                            // On failure the receiver gets null, not the local list fetched at the
                            // start.
                            receiver.onCollectionReceived(null);
                        }
                    }
                }, "");
            }
        });
    }

    /**
     * Passes startId and endId as extra arguments to the request. The reply is ignored.
     */
    public static void readNotifications(long startId, long endId) {
        AppRequest.execute(RequestHelper.NOTIFICATIONS_READ, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, "", startId, endId);
    }

    /**
     * Passes the caller's callback straight through, so parsing and threading are left to that
     * callback.
     */
    public static void getUserFollowers(RequestCallback callback) {
        AppRequest.execute(RequestHelper.USER_FOLLOWERS, true, callback, "");
    }

    public static void getUserFollowing(RequestCallback callback) {
        AppRequest.execute(RequestHelper.USER_FOLLOWING, true, callback, "");
    }

    /**
     * Caches the reply as UserSettingsObject and then posts callBack. If no response arrives,
     * onCompleted runs callBack instead, so callBack runs once in either case.
     */
    public static void getUserSettings(final Runnable callBack) {
        AppRequest.execute(RequestHelper.USER_SETTINGS, true, new AppRequestCallback<JSONObject>() {
            // Set only in onResponse. It lives in this callback instance, so each getUserSettings
            // call tracks its own request.
            private boolean responded;

            @Override
            public void onResponse(final JSONObject response) {
                responded = true;
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Settings are cached on a background thread; callBack is posted after
                        // that write.
                        UserSettingsObject settings = new UserSettingsObject(response);


                        UserSettingsCache.getSharedInstance().setData(settings);
                        if (callBack != null) {
                            processOnForeground(callBack);
                        }
                    }
                });
            }

            @Override
            public void onCompleted() {
                if (callBack != null && !responded) {
                    // Unlike the response path, this runs callBack directly on onCompleted's
                    // thread rather than through processOnForeground.
                    callBack.run();
                }
            }
        }, "");
    }

    public static void updateUserSettings(final RequestReceiver<JSONObject, String> userSettingsReceiver, HashMap<String, Integer> userSettings) {
        // The copy into a HashMap<String, Object> matches the JSONObject constructor's map type.
        // It also means the remove below does not alter the caller's map.
        JSONObject json = new JSONObject(new HashMap<String, Object>(userSettings));
        json.remove(""); // drop an empty key, if any
        AppRequest.execute(RequestHelper.USER_UPDATE_SETTINGS.setBody(JSON.toJSONString(json)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {

                if (userSettingsReceiver != null) {
                    userSettingsReceiver.onObjectReceived(json);
                }

            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (userSettingsReceiver != null) {
                    // Passes the raw error text, not the getFailureMessage form used by the save
                    // methods.
                    userSettingsReceiver.onErrorReceived(error);
                }
            }
        }, "");
    }

    public static void getUsersContainingTerm(String query, final CollectionReceiver<UserObject> userObjectCollectionReceiver) {
        AppRequest.execute(RequestHelper.SEARCH_USERS, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects the reply shaped as results.user[]. A missing level throws
                            // inside this try.
                            final ArrayList<UserObject> userObjects = ListUtils.getListFromJson(UserObject.class, response.getJSONObject("results").getJSONArray("user"), new ArrayList<UserObject>());
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (userObjectCollectionReceiver != null) {
                                        userObjectCollectionReceiver.onCollectionReceived(userObjects);
                                    }

                                }
                            });
                        } catch (Throwable e) {
                            // On any parse failure the error is only logged, and the receiver is
                            // never called.
                            FZLog.d("UserRequest", e.getMessage());
                        }

                    }
                });
            }

        }, "", query);
    }

    /**
     * Uses the same USER_DATA_GET entry as getUserData, but passes the given id instead of "". The
     * result is built as a new UserInfoObject and never touches UserInfoCache. No onFailure
     * override is shown here, so this code does not notify the receiver on failure.
     */
    public static void getUserWithId(String id, final ObjectReceiver<UserInfoObject> objectReceiver) {
        AppRequest.execute(RequestHelper.USER_DATA_GET, false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        final UserInfoObject object = new UserInfoObject(response);

                        processOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                if (objectReceiver != null) {
                                    objectReceiver.onObjectReceived(object);
                                }
                            }
                        });
                    }
                });
            }
        }, id);
    }

    public static void sendRecoveryEmail(String email, final RequestReceiver<JSONObject, String> requestReceiver) {

        JSONObject json = new JSONObject();
        // The put sits in a try whose catch ignores any throwable.
        try {
            json.put("email", email);
        } catch (Throwable e) {
            // ignored; the request goes out with whatever the body holds
        }

        AppRequest.execute(RequestHelper.PASSWORD_RECOVERY.setBody(JSON.toJSONString(json)), false, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                if (requestReceiver != null) {
                    requestReceiver.onObjectReceived(object);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (requestReceiver != null) {
                    requestReceiver.onErrorReceived(error);
                }
            }
        }, "");
    }

    /**
     * Sends deviceId as the request argument. The outcome is only logged, and nothing is reported
     * to the caller.
     */
    public static void registerForPushNotifications(final String deviceId) {
        AppRequest.execute(RequestHelper.REGISTER_PUSH, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (UserResponseHelper.isSuccess(json)) {
                            FZLog.d("UserRequest", "Push registered successfully");
                        } else {
                            FZLog.d("UserRequest", "Push failed");
                        }
                    }
                });

            }
        }, "", deviceId);
    }

    public static void favoriteStarTapped(FavoriteObject favoriteObject, RequestReceiver<FavoriteObject, String> requestReceiver) {
        // Toggles by local state: a favorite that exists() is deleted, and any other is created.
        if (favoriteObject.exists()) {
            deleteFavoriteItem(favoriteObject, requestReceiver);

        } else {
            favoriteItem(favoriteObject, requestReceiver);
        }
    }

    public static void favoriteItem(final FavoriteObject favorite, final RequestReceiver<FavoriteObject, String> objectReceiver) {

        AppRequest.execute(RequestHelper.FAVORITE_POST, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject json) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The receiver gets the favorite parsed from the reply's "favorite"
                        // object, not the object passed in. That parsed copy is also the one
                        // stored locally.
                        final FavoriteObject returnObject = new FavoriteObject(json.getJSONObject("favorite"));

                        SingleDBManager.getSharedInstance().addInBackground(returnObject);

                        processOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                if (objectReceiver != null) {
                                    objectReceiver.onObjectReceived(returnObject);
                                }
                            }
                        });

                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, String error) {
                super.onFailure(throwable, error);
                if (objectReceiver != null) {
                    objectReceiver.onErrorReceived(error);
                }
            }
        }, "", favorite);
    }

    /**
     * Addresses the server record by the favorite's uid. On failure, the error text is checked
     * with isFavoriteNotFound.
     */
    public static void deleteFavoriteItem(final FavoriteObject favoriteObject, final RequestReceiver<FavoriteObject, String> objectReceiver) {
        AppRequest.execute(RequestHelper.FAVORITE_DELETE, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (UserResponseHelper.isSuccess(response)) {
                            // The local row is deleted on success, whether or not a receiver is
                            // given.
                            favoriteObject.delete();
                            if (objectReceiver != null) {



                                processOnForeground(new Runnable() {
                                    @Override
                                    public void run() {
                                        objectReceiver.onObjectReceived(favoriteObject);
                                    }
                                });

                            }
                        } else {
                            if (objectReceiver != null) {
                                processOnForeground(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A reply that arrives but is not a success reports this
                                        // fixed message, not anything from the reply.
                                        objectReceiver.onErrorReceived("There was a problem");
                                    }
                                });
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(final Throwable throwable, final String error) {
                super.onFailure(throwable, error);
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A "not found" failure is handled like a successful delete. The local row
                        // is removed and the receiver gets onObjectReceived. A favorite already
                        // gone from the server is therefore cleared locally instead of reported as
                        // an error.
                        if (UserResponseHelper.isFavoriteNotFound(error)) {
                            favoriteObject.delete();


                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (objectReceiver != null) {
                                        objectReceiver.onObjectReceived(favoriteObject);
                                    }
                                }
                            });
                        } else if (objectReceiver != null) {
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    objectReceiver.onErrorReceived(error);
                                }
                            });
                        }
                    }
                });


            }
        }, String.valueOf(favoriteObject.getUid()), "");
    }


}
