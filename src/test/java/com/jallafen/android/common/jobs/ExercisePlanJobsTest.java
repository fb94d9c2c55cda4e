/*
 * Robolectric tests that drive MainActivity, with no stubbed screens, through exercise browsing,
 * favourites, sharing, exercise history and workout plans, against the local server of the Backend
 * rule. Each test opens the app with start(), which signs in and keeps the auth token, then moves
 * through the screens with drawer, tap, menu, search and back. Each of those ends by advancing the
 * main looper through settle(). Results are checked either by polling the view tree through
 * waitFor, await and find, or by reading the server's JSON directly with get(), sending the kept
 * token.
 */
package com.jallafen.android.common.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.fragments.plans.PlanDescriptionFragment;
import com.jallafen.android.common.fragments.plans.PlanWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.services.SyncService;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.models.UserPlan;
import com.activeandroid.query.Select;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Browse exercises, favourites, an exercise and its history, plans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1200dp")
public class ExercisePlanJobsTest {

	/**
	 * Supplies the local server that get() queries, the signIn used by start(), and the polling
	 * loop behind waitFor.
	 */
	@Rule
	public final Backend backend = new Backend();

	/**
	 * Set only when start() signs in. get() sends it as API-TOKEN, so start() has to run before
	 * any get() call.
	 */
	private String token;

	/** Forgets what the app keeps in static caches, which outlive a test (as logging out does). */
	@Before
	public void forgetEarlierTests() {
		UrlDiskCache.getInstance().reset();
		UserPlan.resetCaches();
	}

	/** By muscle group, all exercises, and search; a tap opens the exercise. */
	@Test
	public void browseExercises() throws Exception {
		MainActivity main = start(null);
		drawer(main, main.getString(R.string.menu_exercises));
		// Chest is a muscle-group row, and its list holds Bench Press and Push-Up but not Pull-Up.
		tap(main, "Chest");
		assertTrue(await(main, "Bench Press"));
		assertTrue(shows(main, "Push-Up"));
		assertFalse(shows(main, "Pull-Up"));
		back(main);
		tap(main, main.getString(R.string.all_exercises));
		assertTrue(await(main, "Pull-Up"));
		assertTrue(shows(main, "Running"));
		back(main);
		// find matches on a text prefix, so "Push-Up" stays unmatched once the query keeps only
		// the pressing exercises.
		search(main, "press");
		assertTrue(await(main, "Bench Press"));
		assertFalse(shows(main, "Push-Up"));
		tap(main, "Bench Press");
		// This line appears only on the exercise screen, so it shows that the tap opened Bench
		// Press. await is needed because the details load asynchronously.
		assertTrue(await(main, "Barbell / Intermediate"));
	}

	/** An exercise opened by its slug (a notification), favourited, shared; it then heads the favourites, until unfavourited. */
	@Test
	public void favouriteAndShareExercise() throws Exception {
		// An app that takes shared text.
		ResolveInfo sharer = new ResolveInfo();
		sharer.activityInfo = new ActivityInfo();
		sharer.activityInfo.exported = true;
		sharer.activityInfo.packageName = "other.app";
		sharer.activityInfo.name = "other.app.Share";
		sharer.activityInfo.applicationInfo = new ApplicationInfo();
		sharer.activityInfo.applicationInfo.packageName = "other.app";
		// Without a resolvable ACTION_SEND text/plain target, the share submenu used below would
		// have no entry to pick.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
		// The link is passed as the notificationUrl extra, so the exercise opens by its slug
		// instead of through the drawer.
		MainActivity main = start("wtcom://exercises/bench-press");
		assertTrue(await(main, "Barbell / Intermediate"));
		menu(main, R.id.favoriteStar);
		// The server records the favourite under id 2, the same id that ends the shared URL
		// checked below.
		assertTrue(waitFor(() -> get("favorites").contains("\"favoriteable_id\":2")));

		Menu menu = shadowOf(main).getOptionsMenu();
		menu.performIdentifierAction(R.id.share, 0);
		// Opens the share submenu, then picks its item 0, the sharer registered above.
		menu.findItem(R.id.share).getSubMenu().performIdentifierAction(0, 0);
		String shared = shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Passing the text as the message shows the actual shared string if the check fails.
		assertTrue(shared, shared.startsWith("Bench Press\n") && shared.endsWith("/exercises/2"));

		drawer(main, main.getString(R.string.menu_exercises));
		tap(main, main.getString(R.string.favorites));
		tap(main, "Bench Press");
		assertTrue(await(main, "Barbell / Intermediate"));
		menu(main, R.id.favoriteStar);
		// Unfavouriting must clear both the server's list and the local FavoriteObject table.
		assertTrue(waitFor(() -> get("favorites").equals("[]") && new Select().count().from(FavoriteObject.class).executeCount() == 0));
		back(main);
		// Going back reloads the favourites list, which is now empty and shows its empty-state
		// text.
		assertTrue(await(main, main.getString(R.string.no_favorite_exercises)));
	}

	/** A non-premium user sees his first five favourites by name; a premium one sees all. */
	@Test
	public void favouritesBeyondFiveArePremium() throws Exception {
		MainActivity main = start(null);
		// Ids 2 to 7 give six favourites, one more than the five shown to a non-premium user.
		for (long id = 2; id <= 7; id++) {
			UserRequest.favoriteStarTapped(new FavoriteObject(id, FavoriteObject.FavoriteType.EXERCISE), null);
		}
		// Favouriting queued a SyncService start. Robolectric does not run started services, so
		// the test builds the service from that intent and runs it.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
		assertTrue(waitFor(() -> new Select().count().from(ExerciseObject.class).executeCount() == 7));
		drawer(main, main.getString(R.string.menu_exercises));
		tap(main, main.getString(R.string.favorites));
		// Running falls within the visible five and Squat beyond them, so both together show the
		// cut-off.
		assertTrue(await(main, "Running"));
		assertFalse(shows(main, "Squat"));

		backend.server.setPremium("demo@example.com", true);
		back(main);
		// The premium flag reaches the app only after its user info is refreshed, so the test
		// waits for the cache instead of assuming it.
		assertTrue(waitFor(UserInfoCache::isPremium));
		tap(main, main.getString(R.string.favorites));
		assertTrue(await(main, "Squat"));
	}

	/** The history lists the day an exercise was logged; without a signed-in user it is blurred and asks to sign in. */
	@Test
	public void exerciseHistory() throws Exception {
		MainActivity main = start("wtcom://exercises/bench-press");
		// An array, so that the done callback in the lambda can set it.
		boolean[] logged = {false};
		// Logs exercise 2 with one set of 10 reps at 60, which the history shows as "10 x 60 lbs".
		UserWorkout.create(JSON.parseObject("{\"workout\":{\"name\":\"Push day\",\"blocks_attributes\":[{\"exercises_attributes\":"
				+ "[{\"exercise_id\":2,\"workout_exercise_sets_attributes\":[{\"reps\":10,\"weight\":60}]}]}]}}")).done(r -> logged[0] = true);
		// The app stores the logged workout as history in the background.
		assertTrue(waitFor(() -> logged[0] && UserWorkoutExerciseManager.getSharedInstance().getWorkoutHistory("2").size() > 0));
		assertTrue(await(main, "Barbell / Intermediate"));
		menu(main, R.id.history);
		assertTrue(await(main, "Today"));
		assertTrue(shows(main, "Bench Press") && shows(main, "10 x 60 lbs"));
		// An enabled content view is the unblurred history that a signed-in user gets.
		assertTrue(content(main).getView().isEnabled());

		back(main);
		// Erasing the cached user info signs out locally, without going through the server.
		UserInfoCache.getSharedInstance().erase();
		menu(main, R.id.history);
		assertFalse(content(main).getView().isEnabled());
		assertEquals(main.getString(R.string.not_logged_in_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** My plans (searchable), a plan's details, its description and a day's workout. */
	@Test
	public void myPlansAndAPlan() throws Exception {
		MainActivity main = start(null);
		drawer(main, main.getString(R.string.menu_plans));
		assertTrue(await(main, "Strength Pro"));
		search(main, "card");
		assertTrue(await(main, "Cardio Starter"));
		assertFalse(shows(main, "Beginner Full Body"));
		// An empty query restores the full list, so Beginner Full Body can be tapped again.
		search(main, "");
		tap(main, "Beginner Full Body");
		// The plan's summary line, combining length, days per week and level.
		assertTrue(await(main, "28 Days / 3 Days per week / Beginner"));
		assertTrue(shows(main, "Build strength"));
		tap(main, "Two alternating full body workouts.");
		assertTrue(content(main) instanceof PlanDescriptionFragment);
		back(main);
		tap(main, "Week 1");
		tap(main, "Day B");
		assertTrue(content(main) instanceof PlanWorkoutFragment);
		assertTrue(await(main, "Plank"));
	}

	/** Start a plan (days and rep max checked first), do today's workout; opened by slug, the plan then offers Stop. */
	@Test
	public void startThenStopPlan() throws Exception {
		MainActivity main = start(null);
		drawer(main, main.getString(R.string.menu_plans));
		tap(main, "Beginner Full Body");
		assertTrue(await(main, "Build strength"));
		menu(main, R.id.start);
		assertTrue(await(main, "Your Rep Maxes"));
		// Monday, Wednesday and Friday start checked. Clearing all three leaves no day, which
		// triggers the days-empty error.
		for (String day : new String[] {"Monday", "Wednesday", "Friday"}) {
			((CheckBox) find(main, day)).setChecked(false);
		}
		main.findViewById(R.id.submitButton).performClick();
		assertEquals(main.getString(R.string.workout_days_empty_error), ShadowToast.getTextOfLatestToast());
		((CheckBox) find(main, new DateTime().dayOfWeek().getAsText(java.util.Locale.US))).setChecked(true);
		main.findViewById(R.id.submitButton).performClick();
		assertEquals(main.getString(R.string.workout_reps_empty_error), ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.valueView)).setText("100");
		main.findViewById(R.id.submitButton).performClick();
		// The dialog appears only after the server has accepted the plan, so the user_plans check
		// follows it.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		String plans = get("user_plans");
		assertTrue(plans, plans.contains("\"rep_maxes\":[{\"exercise_id\":5,\"reps\":1,\"weight\":100}]"));
		// The positive button goes straight to logging today's workout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> content(main) instanceof LogWorkoutFragment));

		// A second activity, opened by the plan's slug, now offers Stop because the plan is
		// current.
		MainActivity again = start("wtcom://workout-plans/beginner-full-body");
		assertTrue(await(again, "Build strength"));
		menu(again, R.id.stop);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> get("user_plans?current=true").equals("[]")));
		// Once stopped, the plan's menu offers Start again.
		assertTrue(waitFor(() -> shadowOf(again).getOptionsMenu().findItem(R.id.start) != null));
	}

	/** The server refuses a premium plan to a non-premium user, and the app says so. */
	@Test
	public void premiumPlanRefusedToNonPremium() throws Exception {
		MainActivity main = start("wtcom://workout-plans/strength-pro");
		assertTrue(await(main, "Heavy compound lifts."));
		menu(main, R.id.start);
		// This plan asks for no rep max, so Submit can be tapped at once.
		assertTrue(await(main, "Start Plan"));
		main.findViewById(R.id.submitButton).performClick();
		assertTrue(waitFor(() -> main.getString(R.string.workout_plan_start_error).equals(ShadowToast.getTextOfLatestToast())));
		// The refused start must leave no plan on the server.
		assertEquals("[]", get("user_plans"));
	}

	/** Signs in and opens the app, from a notification's link when one is given. */
	private MainActivity start(String link) throws Exception {
		// Signs in only when no user is cached, so token is set only in that case.
		if (!UserInfoCache.isLoggedIn()) {
			backend.signIn();
			token = UserInfoCache.getSharedInstance().getData().getAuth_token();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("notificationUrl", link);
		// With no link, a bare Intent is used and no notificationUrl extra is passed. setup() runs
		// the activity through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, link == null ? new Intent() : intent).setup().get();
		settle();
		return main;
	}

	/** Opens the drawer and taps the row titled so, once the server's tabs have come. */
	private static void drawer(MainActivity main, String title) throws Exception {
		View menu = main.findViewById(R.id.menuFrame);
		// Robolectric draws no frames, so a drawer never ends its slide: it opens and closes at once, told to the module.
		main.getDrawerLayout().openDrawer(menu, false);
		main.getDrawerLayoutModule().onDrawerOpened(menu);
		ListView list = (ListView) menu.findViewById(R.id.listView);
		// An array, so that the polling lambda can keep the index it found.
		int[] row = {-1};
		// Polls because the drawer rows come from the server. If several rows match, the last one
		// wins, and -1 means not found yet.
		assertTrue(waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				row[0] = title.equals(list.getAdapter().getItem(i)) ? i : row[0];
			}
			return row[0] >= 0;
		}));
		list.performItemClick(null, row[0], row[0]);
		main.getDrawerLayout().closeDrawer(menu, false);
		main.getDrawerLayoutModule().onDrawerClosed(menu);
		settle();
	}

	private static void menu(MainActivity main, int id) throws Exception {
		// Waits, because menu items are added only once the current screen has loaded.
		assertTrue(waitFor(() -> shadowOf(main).getOptionsMenu().findItem(id) != null));
		shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
		settle();
	}

	private static void search(MainActivity main, String query) {
		((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
		settle();
	}

	private static void back(MainActivity main) {
		main.onBackPressed();
		settle();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
	}

	private static void settle() {
		// Each call advances the main looper's clock by 500 ms, running the callbacks that are due
		// by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Every poll first advances the looper, so main-thread callbacks such as server replies
		// can run between checks.
		return Backend.await(() -> {
			settle();
			return condition.call();
		});
	}

	private static boolean await(MainActivity main, String text) throws Exception {
		return waitFor(() -> shows(main, text));
	}

	private static boolean shows(MainActivity main, String text) {
		return find(main, text) != null;
	}

	/** The shown view (in the content frame) whose text starts with the given one. */
	private static View find(MainActivity main, String text) {
		return find(main.findViewById(R.id.ContentView), text);
	}

	/**
	 * A depth-first search in child order that returns the first view that is shown and whose text
	 * starts with the given text, or null.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps what shows the text: its cell's full-size button, a clickable view, or its list row. */
	private static void tap(MainActivity main, String text) throws Exception {
		// Fails with the text as the message if it never appears.
		assertTrue("not shown: " + text, await(main, text));
		// Walks from the matched text up through its ancestors until it reaches something that
		// handles a tap.
		for (View v = find(main, text); v != null; v = (View) v.getParent()) {
			// A cell's full-size button covers the cell, so a click on the text view itself would
			// not reach the handler.
			View button = v.findViewById(R.id.itemButtonView);
			if (button != null || v.isClickable()) {
				(button != null ? button : v).performClick();
				settle();
				return;
			}
			// A list row is not clickable itself, so the tap goes through the list's item click
			// with the row's position and id.
			if (v.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		fail("nothing to tap at " + text);
	}

	/** What the stand-in holds for the signed-in user (an API GET). */
	private String get(String path) throws Exception {
		// Proxy.NO_PROXY keeps the request on the loopback server even when a system proxy is
		// configured.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.server.getPort() + "/api/" + path)
				.openConnection(Proxy.NO_PROXY);
		c.setRequestProperty("API-TOKEN", token);
		// Returns the raw JSON body, which the tests check with contains or equals.
		return new String(c.getInputStream().readAllBytes());
	}
}
