/*
 * Identifies one item to sync by its category and integer id. Equality is by value, so the same
 * item added twice collapses to one entry in a hash set or as a map key.
 */
package com.jallafen.android.common.objects.sync;

public class SyncInfoObject {

    public enum SyncType {
        EXERCISES,
        PLANS,
        BADGES
    }

    private SyncType mType;
    private int mId;

    public SyncInfoObject(SyncType type, int id) {
        mType = type;
        mId = id;
    }

    public SyncType getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncInfoObject that = (SyncInfoObject) o;

        if (mId != that.mId) return false;
        return mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Needs a non-null type, while equals accepts a null type.
        int result = mType.hashCode();
        result = 31 * result + mId;
        return result;
    }
}
