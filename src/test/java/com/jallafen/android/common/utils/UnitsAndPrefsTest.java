package com.jallafen.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// android.app.Application until the app's own Application starts under Robolectric; its
// context is handed to app.Application as onCreate would.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitsAndPrefsTest {

    @Before
    public void setContext() throws Exception {
        Field context = Application.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
    }

    /** Stored lbs, feet and inches are shown in the user's unit system. */
    @Test
    public void weightsDistancesAndHeightsFollowTheUnitChoice() {
        UserInfoCache.getSharedInstance().getData().setUsesMetric(false);
        assertEquals("12,345 lbs", UnitsWrapper.getResolvedWeightString(12345));
        assertEquals("1.5 mi", UnitsWrapper.getResolvedDistanceString(7920, false));
        assertEquals("5'11\"", UnitsWrapper.getUserHeight(71L));

        UserInfoCache.getSharedInstance().getData().setUsesMetric(true);
        assertEquals("1,000 kg", UnitsWrapper.getResolvedWeightString(2204.62262));
        assertEquals("1.5 km", UnitsWrapper.getResolvedDistanceString(4921.26, false));
        assertEquals("180 cm", UnitsWrapper.getUserHeight(71L));
        assertEquals("kg", UnitsWrapper.getWeightUnitsString());
    }

    /** Booleans written with putBoolean read back with getBool; removed keys give the default. */
    @Test
    public void staticPrefsRoundTrip() {
        assertTrue(StaticPrefs.getBool("first_sync", true));
        StaticPrefs.putBoolean("first_sync", false);
        assertFalse(StaticPrefs.getBool("first_sync", true));

        StaticPrefs.putLong("RESOURCE_SYNCED_TIMESTAMP", 1500L);
        assertEquals(1500L, StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L));
        StaticPrefs.remove("RESOURCE_SYNCED_TIMESTAMP");
        assertEquals(0L, StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L));
    }
}
