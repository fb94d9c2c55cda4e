package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.Backend;

/** The ways the app starts: from the launcher signed out or in, and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Backend backend = new Backend();

    /**
     * Signed out, the launcher shows the walkthrough; a wrong password there shows the app's error,
     * the right one opens MainActivity, whose dashboard shows the workout the stand-in holds.
     */
    @Test
    public void launchSignedOutThenSignIn() throws Exception {
        logWorkoutOnServer("Morning Run");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        FragmentManager fm = splash.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.container) instanceof SplashFragment);

        splash.findViewById(R.id.login).performClick();
        idle();
        assertTrue(fm.findFragmentById(R.id.container) instanceof LoginSignupFragment);
        ((EditText) splash.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) splash.findViewById(R.id.password)).setText("wrong-pass");
        splash.findViewById(R.id.loginsignup).performClick();
        assertTrue(Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(splash.getString(R.string.login_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(UserInfoCache.isLoggedIn());
        assertNull(shadowOf(splash).getNextStartedActivity());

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
        // The day strip asks for the month's workouts once its page has settled (200 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Backend.await(() -> shows(main.getWindow().getDecorView(), "Morning Run")));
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

    /** Logs a workout for today for the seed user straight on the stand-in, as another device would. */
    private void logWorkoutOnServer(String name) throws Exception {
        String token = call("users/sign_in", null, "{\"email\":\"demo@example.com\",\"password\":\"demo-pass\"}").getString("auth_token");
        call("workouts", token, "{\"workout\":{\"name\":\"" + name + "\"}}");
    }

    private JSONObject call(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.server.getPort() + "/api/" + path).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("API-TOKEN", token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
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
