package com.jallafen.android.common.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.calendar.CalendarCache;
import com.jallafen.android.common.caches.InProgressWorkoutFormCache;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.MyPlansFragment;
import com.jallafen.android.common.fragments.workouts.LogWorkoutFragment;
import com.jallafen.android.common.fragments.workouts.NotesFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.views.DSEditText;
import com.jallafen.android.common.views.GroupCell;
import com.jallafen.android.common.views.TimerView;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.jallafen.android.common.views.exercises.ExerciseHomeGroupCellView;
import com.jallafen.android.common.views.log.LogExcerciseSetTileRepsView;
import com.jallafen.android.common.views.log.LogWorkoutBlockExerciseCellView;
import com.jallafen.android.common.views.log.LogWorkoutTypesTypeCellView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The dashboard, choosing what to log, logging, a logged workout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WorkoutJobsTest {

	@Rule
	public final Backend backend = new Backend();

	private MainActivity main;

	/** Signs in, after clearing what logging out clears (static caches outlive a test). */
	@Before
	public void signIn() throws Exception {
		UrlDiskCache.getInstance().reset();
		Api.getInstance().resetWorkoutCache();
		UserPlan.resetCaches();
		CalendarCache.clearMap();
		InProgressWorkoutFormCache.getSharedInstance().erase();
		OfflineWorkoutsCache.getSharedInstance().clear();
		backend.signIn();
	}

	/** A logged workout shows on the day, calendar and list tabs and opens its details; without a plan, a day offers one. */
	@Test
	public void dashboardShowsLoggedWorkout() throws Exception {
		long id = logThroughApi("Morning Push");
		start();
		for (int tab = 0; tab < 3; tab++) {
			main.getActionBar().setSelectedNavigationItem(tab);
			settle();
			assertEquals(tab, main.getActionBar().getSelectedNavigationIndex());
			cell("Morning Push");
		}
		open("Morning Push");
		assertTrue(content() instanceof UserWorkoutFragment);
		assertEquals(id, content().getArguments().getLong("userWorkoutId"));
		main.onBackPressed();
		settle();
		open(main.getString(R.string.start_new_workout_plan));
		assertTrue(content() instanceof MyPlansFragment);
	}

	/** The plan's workout is scheduled today; tapping it opens the log with the plan's exercises. */
	@Test
	public void dashboardShowsScheduledWorkout() throws Exception {
		followPlan();
		start();
		open("Day A");
		assertTrue(content() instanceof LogWorkoutFragment);
		assertEquals(3, views(LogWorkoutBlockExerciseCellView.class).size());
	}

	/** Log, Custom Workout, add Push-Up from Chest, do a set of 2 reps, Log: the server holds it. */
	@Test
	public void logCustomWorkout() throws Exception {
		start();
		openLogType(1);
		menu(R.id.add);
		for (ExerciseHomeGroupCellView group : views(ExerciseHomeGroupCellView.class)) {
			if ("Chest".equals(((TextView) group.findViewById(R.id.nameLabelView)).getText().toString())) {
				tap(group);
			}
		}
		views(ExerciseGroupExerciseCellView.class).get(0).findViewById(R.id.checkboxContainerView).performClick();
		menu(R.id.done);
		doFirstExercise();
		bottomBar();
		JSONObject stored = stored(content().getArguments().getLong("userWorkoutId"));
		assertEquals("Custom Workout", stored.getString("name"));
		JSONObject exercise = stored.getJSONArray("workout_exercises").getJSONObject(0);
		assertEquals(1, exercise.getIntValue("exercise_id"));
		assertEquals(2, exercise.getIntValue("total_reps"));
		assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
		// Back from the details shows the dashboard with the workout; Back there leaves the app.
		main.onBackPressed();
		settle();
		assertTrue(content() instanceof DashboardParentFragment && cell("Custom Workout") != null);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A favorite workout opens the log already filled with its exercises; its rest timer ends. */
	@Test
	public void logFavoriteWorkout() throws Exception {
		long id = logThroughApi("Morning Push");
		new FavoriteObject(JSON.parseObject("{'id':1,'favoriteable_type':'workout','favoriteable_id':" + id + "}")).save();
		start();
		openLogType(3);
		clickRow(main.findViewById(R.id.listView), 0);
		assertTrue(content() instanceof LogWorkoutFragment);
		assertEquals(1, views(LogWorkoutBlockExerciseCellView.class).size());

		// Its set has no rest, so its rest timer ends at the first tick: the app says so and
		// vibrates, as the user's setting asks.
		tap(views(LogWorkoutBlockExerciseCellView.class).get(0));
		views(TimerView.class).get(0).stopStart.performClick();
		settle();
		assertEquals(main.getString(R.string.rest_timer_finished_title), shadowOf(dialog()).getTitle());
		assertEquals(5000, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/**
	 * Logging needs a completed exercise and asks before dropping the others; a failed request
	 * shows the app's error and keeps the form, which the user saves on leaving and resumes later;
	 * offline the workout is queued.
	 */
	@Test
	public void logRefusedFailedResumedQueued() throws Exception {
		followPlan();
		start();
		open("Day A");
		bottomBar();
		assertEquals("Unable to log workout", shadowOf(dialog()).getTitle());

		doFirstExercise();
		backend.server.stop();
		logDroppingIncomplete();
		assertEquals(main.getString(R.string.logging_workout_failed), shadowOf(dialog()).getMessage());
		assertTrue(content() instanceof LogWorkoutFragment);

		main.onBackPressed();
		settle();
		assertEquals(main.getString(R.string.save_workout_title), shadowOf(dialog()).getTitle());
		yes();
		open("Day A");
		assertEquals(main.getString(R.string.saved_workout_title), shadowOf(dialog()).getTitle());
		yes();
		assertEquals(1, views(LogWorkoutBlockExerciseCellView.class).size());

		offline();
		bottomBar();
		assertEquals(main.getString(R.string.alert_offline_message), shadowOf(dialog()).getMessage());
		assertEquals(1, OfflineWorkoutsCache.getSharedInstance().size());
		assertEquals(1, OfflineWorkoutsCache.getSharedInstance().getItem(0).allExerciseIds().size());
		assertNull(InProgressWorkoutFormCache.getSharedInstance().getData());
	}

	/** The user sets the mood, tags a gym and a user, and writes notes; each change reaches the server and keeps the body weight, which the notes screen shows and changes. */
	@Test
	public void tagAndNoteLoggedWorkout() throws Exception {
		long id = logThroughApi("Morning Push");
		start();
		open("Morning Push");
		click(R.id.mood);
		clickRow(main.findViewById(R.id.listView), 2);
		menu(R.id.done);
		click(R.id.tagGym);
		search("river");
		clickRow(((StickyListHeadersListView) main.findViewById(R.id.stickyList)).getWrappedList(), 1);
		menu(R.id.done);
		menu(R.id.done);
		click(R.id.tagUsers);
		search("kim");
		clickRow(main.findViewById(R.id.listView), 0);
		menu(R.id.done);
		menu(R.id.done);
		assertEquals(183, stored(id).getIntValue("body_weight"));
		menu(R.id.notes);
		((EditText) main.findViewById(R.id.notes_input)).setText("Felt strong");
		assertEquals("183", ((DSEditText) main.findViewById(R.id.weight_txt)).getInputText());
		((DSEditText) main.findViewById(R.id.weight_txt)).setInputText("179");
		menu(R.id.done);
		JSONObject stored = stored(id);
		assertEquals(2, stored.getIntValue("mood"));
		assertEquals(1, stored.getIntValue("gym_id"));
		assertEquals("[1]", stored.getString("buddys"));
		assertEquals("Felt strong", stored.getString("notes"));
		assertEquals(179, stored.getIntValue("body_weight"));
	}

	/** Notes changed and left by Back ask first; "Yes" saves them and returns to the workout. */
	@Test
	public void unsavedNotesAskOnBack() throws Exception {
		long id = logThroughApi("Morning Push");
		start();
		open("Morning Push");
		menu(R.id.notes);
		((EditText) main.findViewById(R.id.notes_input)).setText("Felt strong");
		main.onBackPressed();
		settle();
		assertEquals(main.getString(R.string.alert_unfinished_changes), shadowOf(dialog()).getMessage());
		assertTrue(content() instanceof NotesFragment);
		yes();
		assertTrue(content() instanceof UserWorkoutFragment);
		assertEquals("Felt strong", stored(id).getString("notes"));
	}

	/** Edit opens the logged workout in the log; logging it again updates it in place. Offline, tags are refused. */
	@Test
	public void editLoggedWorkoutAndOfflineTags() throws Exception {
		long id = logThroughApi("Morning Push");
		start();
		open("Morning Push");
		menu(R.id.edit);
		assertEquals(1, views(LogWorkoutBlockExerciseCellView.class).size());
		bottomBar();
		assertTrue(content() instanceof UserWorkoutFragment);
		assertEquals(id, content().getArguments().getLong("userWorkoutId"));
		JSONObject stored = stored(id);
		assertEquals("Morning Push", stored.getString("name"));
		assertEquals(12, stored.getJSONArray("workout_exercises").getJSONObject(0).getIntValue("total_reps"));

		offline();
		click(R.id.mood);
		assertEquals(main.getString(R.string.no_connection_message), shadowOf(dialog()).getMessage());
		assertTrue(content() instanceof UserWorkoutFragment);
	}

	// ------------------------------------------------------------------ steps

	/** Dashboard "Log", then the given row of the log types. */
	private void openLogType(int row) throws Exception {
		bottomBar();
		tap(views(LogWorkoutTypesTypeCellView.class).get(row));
	}

	/** Opens the first exercise of the log, adds two reps to its first set and goes back to the log. */
	private void doFirstExercise() throws Exception {
		tap(views(LogWorkoutBlockExerciseCellView.class).get(0));
		View plus = views(LogExcerciseSetTileRepsView.class).get(0).findViewById(R.id.plusButtonView);
		plus.performClick();
		plus.performClick();
		settle();
		main.onBackPressed();
		settle();
		assertTrue(content() instanceof LogWorkoutFragment);
	}

	/** Log, answering "Log" to dropping the exercises not done. */
	private void logDroppingIncomplete() throws Exception {
		bottomBar();
		assertEquals("Continue Logging?", shadowOf(dialog()).getTitle());
		yes();
	}

	/** Starts plan 1 today, every day a workout day, and loads it, as the plan start screen does. */
	private void followPlan() throws Exception {
		assertTrue(Backend.await(() -> User.currentUser() != null));
		await(UserPlan.create(JSON.parseObject("{'user_plan':{'workout_plan_id':1,'workout_days':['sunday','monday',"
				+ "'tuesday','wednesday','thursday','friday','saturday'],'started_at':'"
				+ new SimpleDateFormat("EEEE, LLLL dd").format(new Date()) + "'},'workout_reminders':false}")));
		await(Plan.index(new java.util.HashMap<>(Collections.singletonMap("with_ids", "1")), Api.HTTPCachePolicy.Ignore));
	}

	/** Logs one set of 12 push-ups at body weight 183 through the app's own request; returns the workout's id. */
	private long logThroughApi(String name) throws Exception {
		return ((JSONObject) await(UserWorkout.create(JSON.parseObject("{'workout':{'name':'" + name + "','completed':true,'body_weight':183,"
				+ "'workout_date':" + System.currentTimeMillis() / 1000 + ",'blocks_attributes':[{'name':'','rounds':1,"
				+ "'block_type':'','exercises_attributes':[{'exercise_id':1,'fields':['reps'],"
				+ "'workout_exercise_sets_attributes':[{'reps':12}]}]}]}}"))).getJson()).getLongValue("id");
	}

	/** The workout as the server holds it, fetched with the app's own request. */
	private static JSONObject stored(long id) throws Exception {
		return (JSONObject) await(UserWorkout.show(id, null, Api.HTTPCachePolicy.Ignore)).getJson();
	}

	private static Api.ApiResponse await(Promise promise) throws Exception {
		Object[] result = new Object[1];
		promise.done(r -> result[0] = r).fail(e -> result[0] = e);
		assertTrue(Backend.await(() -> result[0] != null));
		if (result[0] instanceof Throwable) {
			throw new AssertionError(result[0]);
		}
		return (Api.ApiResponse) result[0];
	}

	private void start() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertTrue(content() instanceof DashboardParentFragment);
	}

	private GroupCell cell(String text) {
		for (GroupCell c : views(GroupCell.class)) {
			if (text.equals(c.getText())) {
				return c;
			}
		}
		throw new AssertionError("no cell " + text);
	}

	private void click(int id) throws Exception {
		main.findViewById(id).performClick();
		settle();
	}

	private void bottomBar() throws Exception {
		click(R.id.bottomBar);
	}

	/** Taps a list cell (its item button). */
	private static void tap(View cell) throws Exception {
		cell.findViewById(R.id.itemButtonView).performClick();
		settle();
	}

	private void open(String cellText) throws Exception {
		cell(cellText).performClick();
		settle();
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private void menu(int id) throws Exception {
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
		settle();
	}

	private void search(String term) throws Exception {
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.search);
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(term, true);
		settle();
	}

	private static void clickRow(View list, int position) throws Exception {
		ListView l = (ListView) list;
		l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, l.getItemIdAtPosition(position));
		settle();
	}

	private static void yes() throws Exception {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.ContentView);
	}

	/** Runs the main looper over two seconds of its clock, letting the stand-in answer meanwhile. */
	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
	}

	private <T> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(main.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), type, found);
		}
	}
}
