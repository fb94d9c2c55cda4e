/*
 * Exercises the ORM managers against the database that the real Application sets up. Writes made
 * "InBackground" go onto SingleDBManager's single queue, and lookups with receivers answer on the
 * main thread. So drainQueue first waits for the queue, then idles the main looper, before results
 * are read.
 */
package com.jallafen.android.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.DBManagerRuntime;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.FavoriteObject;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's database managers on the ORM, started by the real Application (which merges the bundled database). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagersTest {

    /** Exercises from a server JSON array are stored on the queue; lookups answer on the main thread. */
    @Test
    public void exerciseManagerStoresAndFindsExercises() throws Exception {
        // Exercises 11 and 12 are in muscle group 7 and exercise 13 is in group 8; only 12 has a
        // rank, and only 11 has types.
        ExerciseManager exercises = ExerciseManager.getSharedInstance();
        exercises.addAllInBackground((Object) JSON.parseArray("[{\"id\":11,\"name\":\"Curl\",\"primary_muscle_group_id\":7,"
                + "\"types\":[\"Dumbbell\"]},{\"id\":12,\"name\":\"Dip\",\"primary_muscle_group_id\":7,\"rank\":3},"
                + "{\"id\":13,\"name\":\"Row\",\"primary_muscle_group_id\":8}]"));
        FavoriteObject favorite = new FavoriteObject(JSON.parseObject("{\"favoriteable_type\":\"exercise\",\"id\":5,\"favoriteable_id\":11}"));
        // A favorite with uid 5 pointing at exercise 11, queued after the exercises, so it is
        // stored after them.
        SingleDBManager.getSharedInstance().addInBackground(favorite);
        MuscleGroupObject group = new MuscleGroupObject();
        // Group id "7" matches primary_muscle_group_id 7, so the fetch should return 12 and 11 but
        // not 13.
        group.setId("7");
        final List<List<ExerciseObject>> got = new ArrayList<>();
        // Each receiver appends one list, in the order the fetches were queued: the group's
        // exercises, then the favorites.
        exercises.fetchAllWithMuscleGroupSort(group, receiver(got));
        exercises.fetchAllFavorites(receiver(got));
        drainQueue();

        assertEquals(2, got.size());
        assertEquals("Dip", got.get(0).get(0).getName()); // ranked before unranked
        assertEquals(Arrays.asList("Dumbbell"), got.get(0).get(1).getTypes());
        assertEquals(1, got.get(1).size());
        assertEquals("Curl", got.get(1).get(0).getName());
        // Only ids with no stored row come back: 11 is stored and 99 is not.
        assertEquals(Arrays.asList(99), exercises.missingExerciseIds(Arrays.asList(11, 99)));
        assertTrue(favorite.exists());
        // A favorite without uid can't be looked up: reported as not stored.
        assertFalse(new FavoriteObject(11, FavoriteObject.FavoriteType.EXERCISE).exists());
    }

    /** A save replaces the row with the same key; deletes are by key; quit() leaves a queue that restarts. */
    @Test
    public void userWorkoutManagerReplacesAndDeletes() throws Exception {
        // Stops the queue first; the drain below then finishes only if addInBackground started it
        // again.
        DBManagerRuntime.quit();
        UserWorkoutManager workouts = UserWorkoutManager.getSharedInstance();
        UserWorkoutObject workout = new UserWorkoutObject("Leg day");
        workout.setNotes("heavy");
        // A direct save, then a queued save of the same object with new notes. The queued one must
        // replace the row, leaving one "Leg day" whose notes are "light".
        workout.save();
        workout.setNotes("light");
        workouts.addInBackground(workout);
        drainQueue();

        assertEquals(1, workouts.getAllWithColumnValue("name", "Leg day").size());
        assertEquals("light", workouts.getObjectById(workout.getId()).getNotes());
        // deleteAll acts at once: the lookup right after it sees no row, with no drain.
        workouts.deleteAll(workouts.getAllWithColumnValue("name", "Leg day"));
        assertNull(workouts.getObjectById(workout.getId()));
    }

    /** ContentManager keeps local rows, except app content whose uid the bundled database holds. */
    @Test
    public void contentManagerMergesIntoBundledDatabase() {
        ExerciseManager exercises = ExerciseManager.getSharedInstance();
        assertEquals("Bench Press", exercises.getObjectById("2").getName()); // bundled, merged at start
        // A local row with uid 2 competes with the bundled one, while uid 98 has no bundled
        // counterpart.
        exercise("2", "Local press").save();
        exercise("98", "Local curl").save();
        UserWorkoutObject workout = new UserWorkoutObject("Kept day");
        workout.save();
        // The stored last-run version is set to 0 before ContentManager is built; the checks after
        // it expect its merge to run again.
        StaticPrefs.putInt(Application.getInstance().getString(R.string.pref_last_version_ran), 0);

        // The assertions right after the constructor rely on its merge having finished by the time
        // it returns.
        new ContentManager();

        List<ExerciseObject> twos = exercises.getAllWithColumnValue("uid", "2");
        // One row with uid 2 remains, and it holds the bundled name, so "Local press" is gone.
        assertEquals(1, twos.size());
        assertEquals("Bench Press", twos.get(0).getName());
        assertEquals("Local curl", exercises.getObjectById("98").getName());
        assertNotNull(UserWorkoutManager.getSharedInstance().getObjectById(workout.getId()));
    }

    private static ExerciseObject exercise(String uid, String name) {
        ExerciseObject exercise = new ExerciseObject();
        exercise.setId(uid);
        exercise.setName(name);
        return exercise;
    }

    private static CollectionReceiver<ExerciseObject> receiver(final List<List<ExerciseObject>> got) {
        return new CollectionReceiver<ExerciseObject>() {
            @Override
            public void onCollectionReceived(List<ExerciseObject> object) {
                // This runs during the main-looper idle in drainQueue, so a callback off the main
                // thread fails the test there.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                got.add(object);
            }
        };
    }

    /** Waits for the queue (FIFO) to run what was added so far, then runs what it posted to the main thread. */
    private static void drainQueue() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // A false result after 10 s means the queue stalled, for example if it was never restarted
        // after quit().
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
