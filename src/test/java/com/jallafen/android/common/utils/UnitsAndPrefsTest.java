package com.jallafen.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallafen.android.common.caches.UserInfoCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitsAndPrefsTest {

    @After
    public void backToImperial() {
        UserInfoCache.getSharedInstance().getData().setUsesMetric(false);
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
