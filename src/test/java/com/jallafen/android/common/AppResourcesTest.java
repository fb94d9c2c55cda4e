/*
 * Runs the first-launch data path under Robolectric. Starting from an emptied disk cache, a stored
 * signed-in user lets Resource run. The test then reads an exercise from the cache and the sync
 * time from FileUtils.
 */
package com.jallafen.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Resource;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.utils.FileUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    /**
     * Once a user is signed in, Resource copies the bundled seed into the disk cache, where the
     * exercise screens find it offline; db.dsl gives the first sync time.
     */
    @Test
    public void seedFillsTheCacheAndDbDslGivesTheSyncTime() {
        // The reset lets the null check below prove that the exercise found later came from this
        // run, not from an earlier test.
        UrlDiskCache.getInstance().reset();
        assertNull(Exercise.getCachedExercise(1L));
        UserInfoCache.getSharedInstance().setData(new UserInfoObject(
                JSONObject.parseObject("{\"email\":\"a@example.com\",\"auth_token\":\"t\"}")));
        Resource.getInstance().run();
        // Advances the main looper by a second, so anything Resource posted to the main thread
        // runs before the cache is read, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Push-Up", Exercise.getCachedExercise(1L).getName());
        assertEquals(1700000000000L, (long) FileUtils.readDBModified());
    }
}
