package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.splash.LoginSignupFragment;
import com.jallafen.android.common.fragments.splash.SplashFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** The ways the app starts: from the launcher signed out or in, and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Backend backend = new Backend();

    /** Signed out, the launcher shows the walkthrough; signing in there opens MainActivity. */
    @Test
    public void launchSignedOutThenSignIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FragmentManager fm = splash.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.container) instanceof SplashFragment);

        splash.findViewById(R.id.login).performClick();
        idle();
        assertTrue(fm.findFragmentById(R.id.container) instanceof LoginSignupFragment);
        ((EditText) splash.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) splash.findViewById(R.id.password)).setText("demo-pass");
        splash.findViewById(R.id.loginsignup).performClick();

        Intent next = awaitNextActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        fm = main.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.ContentView) instanceof DashboardParentFragment);
        assertTrue(fm.findFragmentById(R.id.menuFrame) instanceof MenuFragment);
        // The menu resumes first and hides the bar, then the dashboard shows its "Log" button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomBar).getVisibility());
    }

    /** Signed in, the launcher goes straight on to MainActivity. */
    @Test
    public void launchSignedIn() throws Exception {
        backend.signIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A notification opens the screen its link names over the dashboard; back returns to it. */
    @Test
    public void notificationOpensItsScreen() throws Exception {
        backend.signIn();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificationUrl", "wtcom://workout-plans/beginner-full-body");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        idle();
        FragmentManager fm = main.getSupportFragmentManager();
        PlanFragment plan = (PlanFragment) fm.findFragmentById(R.id.ContentView);
        assertEquals(main.getString(R.string.tag_plan), plan.getTag());
        assertEquals("beginner-full-body", plan.getArguments().getString("planIdOrSlug"));

        main.onBackPressed();
        idle();
        assertTrue(fm.findFragmentById(R.id.ContentView) instanceof DashboardParentFragment);
    }

    /** Opened signed out (a notification after logging out), MainActivity sends the user to sign in. */
    @Test
    public void mainSignedOutGoesToSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent awaitNextActivity(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        Backend.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void idle() {
        Backend.idle();
    }
}
