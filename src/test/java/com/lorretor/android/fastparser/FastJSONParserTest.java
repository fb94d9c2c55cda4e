/*
 * Fills app objects from fastjson trees, either through constructors that take a JSONObject or
 * through FastJSON.toArrayList for arrays. The cases cover nested number lists, values of the
 * wrong type, extra keys, defaults for keys that are absent, and how numbers map onto boolean
 * fields.
 */
package com.lorretor.android.fastparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.objects.sync.SyncResponseObject;
import com.jallafen.android.common.objects.user.BadgeObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastJSONParserTest {

    @Test
    public void fillsSyncResponseWithNestedLists() {
        // The input mixes number lists, an empty list, a boolean, a string where a number is
        // expected, and an extra object under "unknown" that no assertion reads.
        SyncResponseObject sync = new SyncResponseObject(JSON.parseObject("{\"last_modified\":1500000000123,"
                + "\"plans\":[3,7],\"badges\":[],\"workouts\":[12],\"user\":true,\"user_plan\":\"oops\","
                + "\"workout_plan_id\":9,\"unknown\":{\"a\":1}}"));

        // The 13-digit timestamp is beyond int range, so last_modified must keep the full long
        // value.
        assertEquals(1500000000123L, sync.getLast_modified());
        assertEquals(Arrays.asList(3, 7), sync.getPlans());
        assertTrue(sync.getBadges().isEmpty());
        assertEquals(Arrays.asList(12), sync.getWorkouts());
        assertTrue(sync.isUser());
        // A value that doesn't convert is skipped; the keys after it are still read.
        assertEquals(0L, sync.getUser_plan());
        assertEquals(9L, sync.getWorkoutPlanId());
    }

    @Test
    public void listOfAppObjectsFillsInheritedFields() {
        // The second badge carries only an id, which exercises the defaults for every other field.
        ArrayList<BadgeObject> badges = FastJSON.toArrayList(JSON.parseArray(
                "[{\"id\":42,\"name\":\"Ten workouts\",\"highResImage_url\":\"b.png\"},{\"id\":43}]"), BadgeObject.class);

        assertEquals(2, badges.size());
        // The numeric id 42 comes back as the string "42" through getUId.
        assertEquals("42", badges.get(0).getUId());
        assertEquals("Ten workouts", badges.get(0).getName());
        assertEquals("b.png", badges.get(0).getHighResImage_url());
        // The name is absent, so the object keeps its default of "unknown".
        assertEquals("unknown", badges.get(1).getName());
    }

    @Test
    public void fieldParsibleGetsFirstSay() {
        // Integers go into boolean fields. 1 reads as true but 256 reads as false, so the
        // conversion is not a simple nonzero check. A real boolean true stays true.
        UserSettingsObject settings = new UserSettingsObject(JSON.parseObject(
                "{\"push_notifications\":1,\"comment_notification\":256,\"record_notification\":true}"));

        assertTrue(settings.isPush_notifications());
        assertFalse(settings.isComment_notification());
        assertTrue(settings.isRecord_notification());
    }
}
