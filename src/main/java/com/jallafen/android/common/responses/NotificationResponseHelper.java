package com.jallafen.android.common.responses;

import android.content.Intent;
import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.NotificationDataCache;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.push.DSNotification;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.requests.UserRequest;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.StringUtils;

public class NotificationResponseHelper {

    /**
     * The prefix is removed with replace, which drops every occurrence of it in the link, not only
     * a leading one.
     */
    public static final String NOTIFICATION_PREFIX = "wtcom://";

    /**
     * The link prefixes are matched with startsWith. A link such as "workout-plans/x" does not
     * start with "workouts", so that earlier check does not catch plan links.
     */
    public static final String USERS = "users";
    private static final String ACTIVITY = "activity";
    private static final String WORKOUTS = "workouts";
    private static final String EXERCISES = "exercises";
    private static final String WORKOUT_PLANS = "workout-plans";
    private static final String ASK = "dashboard/ask";
    private static final String CONVERSATIONS = "conversations";


    /**
     * The ids count up from zero: standard 0, user 1, workouts 2, exercises 3, workout plans 4.
     */
    public static int STANDARD_NOTIFICATION_ID = 0;
    public static int USER_NOTIFICATION_ID = STANDARD_NOTIFICATION_ID+1;
    public static int WORKOUTS_NOTIFICATION_ID = USER_NOTIFICATION_ID+1;
    public static int EXERCISES_NOTIFICATION_ID = WORKOUTS_NOTIFICATION_ID+1;
    public static int WORKOUT_PLANS_NOTIFICATION_ID = EXERCISES_NOTIFICATION_ID+1;


    /**
     * Apply the notification intent to the Launching intent for Menu Fragment
     *
     * @param intent Notification Intent
     * @return boolean if intent was handled correctly of not
     */
    public static boolean applyNotificationIntent(Intent intent) {
        // This stays true unless the notification is deferred to the notification list, and it is
        // the value returned.
        boolean isReady = true;

        String link = intent.getStringExtra("notificationUrl");
        long time = 0;
        if (intent.hasExtra("time")) {
            // The "time" extra is sanitized and then parsed; text that does not parse makes
            // Long.valueOf throw out of this method. A time of 0 skips the read-marking call
            // below.
            time = Long.valueOf(StringUtils.stringSanitize(intent.getStringExtra("time")));
        }

        String className = "", tag = "";
        Bundle extras = new Bundle();

        // The intent must carry a "notificationUrl" extra, because replace is called on it
        // directly.
        link = link.replace(NOTIFICATION_PREFIX, "");
        // The type is also the key into NotificationDataCache. An intent without a "type" extra
        // uses "general".
        final String type = getNotificationTypeForIntent(intent);
        DSNotification dsNotification = NotificationDataCache.getSharedInstance().getData().get(type);
        boolean notify = false;

        // If we have more than 1 notification, we dont need to do immediate action -> Just show Notification.
        if (dsNotification != null && dsNotification.getNotificationCount() > 1) {
            notify = true;
        } else {
            notify = false;
        }


        if (!notify) {

            if (link.startsWith(USERS)) {
                className = ClassUtil.getPackageClassName(WebFragment.class);
                extras.putString("Url", RequestHelper.WEB_BASE_URL + "/" + link);
                tag = Application.getResourceString(R.string.tag_web) + link;
            }
            // Workout
            else if (link.startsWith(WORKOUTS)) {
                className = ClassUtil.getPackageClassName(UserWorkoutFragment.class);
                // The rest of the link after "workouts/" must be a bare number, so "workouts/42"
                // gives 42. Any other text makes parseLong throw.
                long workoutId = Long.parseLong(link.replace(WORKOUTS+"/",""));
                extras.putLong("userWorkoutId", workoutId);
                tag = Application.getResourceString(R.string.tag_workout_details);
            }
            // Exercise
            else if (link.startsWith(EXERCISES)) {
                className = ClassUtil.getPackageClassName(ExerciseFragment.class);
                // The slug keeps everything after the prefix, with no further parsing.
                String slug = link.replace(EXERCISES+"/", "");
                extras.putString("exerciseSlug", slug);
                tag = Application.getResourceString(R.string.tag_exercise);
            }
            // Workout Plan
            else if (link.startsWith(WORKOUT_PLANS)) {
                className = ClassUtil.getPackageClassName(PlanFragment.class);
                String slug = link.replace(WORKOUT_PLANS+"/", "");
                extras.putString("planIdOrSlug", slug);
                tag = Application.getResourceString(R.string.tag_plan);
            }
            // Ask
            else if (link.startsWith(ASK)) {
                className = ClassUtil.getPackageClassName(ConversationsFragment.class);
                // The ask and conversations links both open ConversationsFragment, and both
                // require a numeric id after the prefix.
                String id = link.replace(ASK+"/", "");
                extras.putLong("conversationId", Long.parseLong(id));
                tag = Application.getResourceString(R.string.tag_conversations);
            }
            // Conversations
            else if (link.startsWith(CONVERSATIONS)) {
                className = ClassUtil.getPackageClassName(ConversationsFragment.class);
                String id = link.replace(CONVERSATIONS+"/", "");
                extras.putLong("conversationId", Long.parseLong(id));
                tag = Application.getResourceString(R.string.tag_conversations);
            }
            // Default Action
            else {
                // Links that match no prefix open in WebFragment at WEB_BASE_URL + "/" + link, the
                // same as users links. Because the tag includes the link, each page gets its own
                // tag.
                className = ClassUtil.getPackageClassName(WebFragment.class);
                extras.putString("Url", RequestHelper.WEB_BASE_URL + "/" + link);
                tag = Application.getResourceString(R.string.tag_web) + link;
            }


            if (time != 0) {
                // readNotifications is called with the same time for both arguments, and only when
                // a non-zero time extra was present.
                UserRequest.readNotifications(time, time);
            }
        } else {
            intent.putExtra("ShowNotification", true);
            isReady = false;
        }

        // The cache entry for this type is removed and saved on both paths, so a later check for
        // this type finds no entry until the cache is filled again.
        NotificationDataCache.getSharedInstance().getData().remove(type);
        NotificationDataCache.getSharedInstance().save();

        // The fragment extras are written only when the link is handled immediately. The deferred
        // path leaves only ShowNotification on the intent.
        if (isReady) {
            intent.putExtra("fragment_load", className);
            intent.putExtra("$tag", tag);
            intent.putExtra("fragment_extras", extras);
        }

        return isReady;
    }

    /**
     * Returns the intent's "type" extra, or "general" when the extra is missing.
     */
    public static String getNotificationTypeForIntent(Intent intent){

        String type;
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
        } else {
            type = "general";
        }

        return type;
    }

    /**
     * This in-app variant uses the same link mapping, but it adds ShowBack to every target, skips
     * the cache and the read-marking, and replaces the fragment itself instead of filling an
     * intent.
     */
    public static void applyInAppNotification(MenuFragment menuFragment, NotificationObject notification) {
        String className = "", tag = "";
        Bundle extras = new Bundle();
        extras.putBoolean("ShowBack", true);

        String link = notification.getLink();

        link = link.replace(NOTIFICATION_PREFIX, "");

        if (link.startsWith(USERS)) {
            className = ClassUtil.getPackageClassName(WebFragment.class);
            extras.putString("Url", RequestHelper.WEB_BASE_URL + "/" + link);
            tag = Application.getResourceString(R.string.tag_web) + link;
        }
        // Workout
        else if (link.startsWith(WORKOUTS)) {
            className = ClassUtil.getPackageClassName(UserWorkoutFragment.class);
            long workoutId = Long.parseLong(link.replace(WORKOUTS+"/",""));
            extras.putLong("userWorkoutId", workoutId);
            tag = Application.getResourceString(R.string.tag_workout_details);
        }
        // Exercise
        else if (link.startsWith(EXERCISES)) {
            className = ClassUtil.getPackageClassName(ExerciseFragment.class);
            String slug = link.replace(EXERCISES+"/", "");
            extras.putString("exerciseSlug", slug);
            tag = Application.getResourceString(R.string.tag_exercise);
        }
        // Workout Plan
        else if (link.startsWith(WORKOUT_PLANS)) {
            className = ClassUtil.getPackageClassName(PlanFragment.class);
            String slug = link.replace(WORKOUT_PLANS+"/", "");
            extras.putString("planIdOrSlug", slug);
            tag = Application.getResourceString(R.string.tag_plan);
        }
        // Ask
        else if (link.startsWith(ASK)) {
            className = ClassUtil.getPackageClassName(ConversationsFragment.class);
            String id = link.replace(ASK+"/", "");
            extras.putLong("conversationId", Long.parseLong(id));
            tag = Application.getResourceString(R.string.tag_conversations);
        }
        // Conversations
        else if (link.startsWith(CONVERSATIONS)) {
            className = ClassUtil.getPackageClassName(ConversationsFragment.class);
            String id = link.replace(CONVERSATIONS+"/", "");
            extras.putLong("conversationId", Long.parseLong(id));
            tag = Application.getResourceString(R.string.tag_conversations);
        }
        // Default Action
        else {
            className = ClassUtil.getPackageClassName(WebFragment.class);
            extras.putString("Url", RequestHelper.WEB_BASE_URL + "/" + link);
            tag = Application.getResourceString(R.string.tag_web) + link;
        }

        if (StringUtils.stringNotNullOrEmpty(className)) {
            try {
                // A ClassNotFoundException is swallowed, which leaves the current fragment in
                // place with no error shown.
                menuFragment.replaceFragment(Class.forName(className), extras, false, tag);
            } catch (ClassNotFoundException cnf) {

            }
        }
    }
}
