package com.jallafen.android.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.splash.LoginSignupFragment;
import com.jallafen.android.common.fragments.splash.SplashFragment;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.utils.FuzzyCookieMonster;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The ways the app starts: from the launcher signed out or in, and from a notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0);
        server.start();
        // The app's requests go to R.string.api_base_url; the shared client sends them to this
        // server instead, as to a proxy, so runs side by side don't clash over the port.
        FuzzyCookieMonster.getClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("127.0.0.1", server.getPort()));
        UserInfoCache.getSharedInstance().erase();
    }

    @After
    public void stopBackend() {
        FuzzyCookieMonster.getClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        server.stop();
    }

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
        signIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A notification opens the screen its link names over the dashboard; back returns to it. */
    @Test
    public void notificationOpensItsScreen() throws Exception {
        signIn();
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

    private void signIn() throws InterruptedException {
        final String[] result = new String[1];
        UserRequest.login(new RequestReceiver<UserInfoObject, String>() {
            @Override
            public void onObjectReceived(UserInfoObject object) {
                result[0] = "ok";
            }

            @Override
            public void onErrorReceived(String error) {
                result[0] = "error " + error;
            }
        }, "demo@example.com", "demo-pass");
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("ok", result[0]);
        assertTrue(UserInfoCache.isLoggedIn());
    }

    private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
