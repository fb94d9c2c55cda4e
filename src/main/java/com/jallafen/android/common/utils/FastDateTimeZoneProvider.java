/*
 * Serves Joda-Time zones from java.util.TimeZone. The provider collects the platform IDs once.
 * getZone wraps the matching platform zone in PlatformZone, and each offset query is answered by
 * that platform zone. Transitions are found by probing offsets, not by reading a table.
 */
package com.jallafen.android.common.utils;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda-Time zone provider backed by the platform's time zone data, so Joda's own tz files are
 * never loaded. Installed through the system property in Application.
 */
public class FastDateTimeZoneProvider implements Provider {

    private final Set<String> mIds;

    public FastDateTimeZoneProvider() {
        Set<String> ids = new HashSet<>();
        Collections.addAll(ids, TimeZone.getAvailableIDs());
        // Added so that UTC is always listed; getZone maps it to Joda's own UTC constant.
        ids.add("UTC");
        mIds = Collections.unmodifiableSet(ids);
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals("UTC")) {
            return DateTimeZone.UTC;
        }
        // An ID the platform does not know gives null rather than a zone.
        if (!mIds.contains(id)) {
            return null;
        }
        return new PlatformZone(TimeZone.getTimeZone(id));
    }

    @Override
    public Set<String> getAvailableIDs() {
        return mIds;
    }

    /**
     * A zone whose offsets and transitions come from java.util.TimeZone, daylight saving
     * included.
     */
    private static class PlatformZone extends DateTimeZone {
        private final TimeZone mZone;

        PlatformZone(TimeZone zone) {
            super(zone.getID());
            mZone = zone;
        }

        @Override
        public String getNameKey(long instant) {
            return mZone.getDisplayName(mZone.inDaylightTime(new java.util.Date(instant)), TimeZone.SHORT);
        }

        @Override
        public int getOffset(long instant) {
            return mZone.getOffset(instant);
        }

        @Override
        public int getStandardOffset(long instant) {
            // During daylight time the standard offset is the current offset less the DST savings,
            // e.g. +2h in summer minus 1h gives +1h.
            return mZone.inDaylightTime(new java.util.Date(instant)) ? mZone.getOffset(instant) - mZone.getDSTSavings() : mZone.getOffset(instant);
        }

        @Override
        public boolean isFixed() {
            // Fixed only when the zone never uses daylight time and its raw offset equals its
            // offset right now.
            return !mZone.useDaylightTime() && mZone.getRawOffset() == mZone.getOffset(System.currentTimeMillis());
        }

        /**
         * Finds the next offset change by stepping forward a day at a time (up to two years),
         * then narrowing down to the millisecond.
         */
        @Override
        public long nextTransition(long instant) {
            int offset = getOffset(instant);
            // Stepping one day at a time takes at most 730 offset lookups before giving up.
            long day = 24L * 60 * 60 * 1000;
            for (long t = instant + day; t < instant + 731 * day; t += day) {
                if (getOffset(t) != offset) {
                    // Invariant: lo still has the starting offset and hi has the new one. Halving
                    // keeps this until they are 1 ms apart, so hi is the first millisecond of the
                    // new offset.
                    long lo = t - day, hi = t;
                    while (hi - lo > 1) {
                        long mid = lo + (hi - lo) / 2;
                        if (getOffset(mid) == offset) lo = mid; else hi = mid;
                    }
                    return hi;
                }
            }
            // With no change inside the window, the given instant itself is returned.
            return instant;
        }

        @Override
        public long previousTransition(long instant) {
            int offset = getOffset(instant);
            long day = 24L * 60 * 60 * 1000;
            for (long t = instant - day; t > instant - 731 * day; t -= day) {
                if (getOffset(t) != offset) {
                    // Mirror of nextTransition: lo has the other offset and hi has the starting
                    // one, so hi - 1 is the last millisecond before the starting offset began.
                    long lo = t, hi = t + day;
                    while (hi - lo > 1) {
                        long mid = lo + (hi - lo) / 2;
                        if (getOffset(mid) == offset) hi = mid; else lo = mid;
                    }
                    return hi - 1;
                }
            }
            return instant;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use the ID only, so two wrappers of the same platform zone can
            // stand in for each other.
            return o instanceof PlatformZone && ((PlatformZone) o).getID().equals(getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }
}
