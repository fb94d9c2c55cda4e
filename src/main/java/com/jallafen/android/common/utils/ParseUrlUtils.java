package com.jallafen.android.common.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.lorretor.android.drawerlayout.DrawerLayoutModule;

/**
 * Opens the app's own screen for a link into the web site, with the same paths as notification
 * links: workouts/&lt;id&gt;, exercises/&lt;slug&gt;, workout-plans/&lt;slug&gt;,
 * conversations/&lt;id&gt; and dashboard/ask/&lt;id&gt;.
 */
public class ParseUrlUtils {

    /**
     * Returns false and does nothing for a link that has no screen in the app. When a screen
     * opens, the listener (if any) hears onLinkDone.
     */
    public static boolean goToFragmentFromUrl(String url, DrawerLayoutModule drawerLayoutModule,
                                              CustomLinkMovementMethod.OnLinkClickListener listener) {
        Target target = getTarget(url);
        if (target == null) {
            return false;
        }
        drawerLayoutModule.replaceFragment(target.fragment, target.args, true, R.id.ContentView, target.tag);
        if (listener != null) {
            listener.onLinkDone();
        }
        return true;
    }

    /**
     * The screen a link opens, or null when the link is outside the web site or names no screen.
     * The query and fragment parts are ignored.
     */
    static Target getTarget(String url) {
        String base = Application.getResourceString(R.string.web_base_url) + "/";
        if (url == null || !url.startsWith(base)) {
            return null;
        }
        String path = url.substring(base.length()).split("[?#]")[0];
        String[] parts = path.split("/");
        try {
            if (parts.length == 2 && parts[0].equals("workouts")) {
                Target target = new Target(UserWorkoutFragment.class, R.string.tag_workout_details);
                target.args.putLong("userWorkoutId", Long.parseLong(parts[1]));
                return target;
            } else if (parts.length == 2 && parts[0].equals("exercises")) {
                Target target = new Target(ExerciseFragment.class, R.string.tag_exercise);
                target.args.putString("exerciseSlug", parts[1]);
                return target;
            } else if (parts.length == 2 && parts[0].equals("workout-plans")) {
                Target target = new Target(PlanFragment.class, R.string.tag_plan);
                target.args.putString("planIdOrSlug", parts[1]);
                return target;
            } else if ((parts.length == 2 && parts[0].equals("conversations"))
                    || (parts.length == 3 && parts[0].equals("dashboard") && parts[1].equals("ask"))) {
                Target target = new Target(ConversationsFragment.class, R.string.tag_conversations);
                target.args.putLong("conversationId", Long.parseLong(parts[parts.length - 1]));
                return target;
            }
        } catch (NumberFormatException e) {
            // a non-numeric id names no screen
        }
        return null;
    }

    static class Target {
        final Class<? extends Fragment> fragment;
        final Bundle args = new Bundle();
        final String tag;

        Target(Class<? extends Fragment> fragment, int tagRes) {
            this.fragment = fragment;
            this.tag = Application.getResourceString(tagRes);
            args.putBoolean("ShowBack", true);
        }
    }
}
