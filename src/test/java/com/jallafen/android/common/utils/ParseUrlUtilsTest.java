package com.jallafen.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseUrlUtilsTest {

    /** Links into the web site open the app's screen for them; other links open none. */
    @Test
    public void linkChoosesTheScreen() {
        String web = RuntimeEnvironment.getApplication().getString(R.string.web_base_url);

        ParseUrlUtils.Target workout = ParseUrlUtils.getTarget(web + "/workouts/42?ref=mail");
        assertEquals(UserWorkoutFragment.class, workout.fragment);
        assertEquals(42L, workout.args.getLong("userWorkoutId"));

        ParseUrlUtils.Target plan = ParseUrlUtils.getTarget(web + "/workout-plans/beginner-strength");
        assertEquals(PlanFragment.class, plan.fragment);
        assertEquals("beginner-strength", plan.args.getString("planIdOrSlug"));

        ParseUrlUtils.Target ask = ParseUrlUtils.getTarget(web + "/dashboard/ask/7");
        assertEquals(ConversationsFragment.class, ask.fragment);
        assertEquals(7L, ask.args.getLong("conversationId"));

        assertNull(ParseUrlUtils.getTarget(web + "/about"));
        assertNull(ParseUrlUtils.getTarget(web + "/workouts/new"));
        assertNull(ParseUrlUtils.getTarget("https://elsewhere.example/workouts/42"));
    }
}
