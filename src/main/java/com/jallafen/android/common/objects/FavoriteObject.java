/*
 * Records one favorite, a workout or an exercise, as a database row keyed by favorite type and
 * uid. It also builds a JSON string holding the type and the favorited item's id for favoriting
 * requests.
 */
package com.jallafen.android.common.objects;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

public class FavoriteObject extends Model {
    @Column
    @PrimaryKey
    private FavoriteType favoriteType;
    @Column(name = "uid")
    @PrimaryKey
    private String id;
    @Column
    private long favoriteable_id;

    public FavoriteObject() {
        super();
    }

    public FavoriteObject(long id, FavoriteType type) {
        super();
        this.favoriteable_id = id;
        this.favoriteType = type;
    }

    public FavoriteObject(JSONObject jsonObject) {
        super();
        // Locale.ROOT keeps case mapping independent of the device language, so "exercise" always
        // becomes EXERCISE. Any text other than the two enum names throws, and a missing key here
        // or below throws NullPointerException.
        String favType = jsonObject.getString("favoriteable_type").toUpperCase(Locale.ROOT);
        this.favoriteType = FavoriteType.valueOf(favType);

        this.id = jsonObject.get("id").toString();

        this.favoriteable_id = jsonObject.getLong("favoriteable_id");
    }

    @Override
    public String getId() {
        // Combines uid and type: uid 42 of type EXERCISE gives "(42,EXERCISE)". Throws if the type
        // is null, as it is after the no-argument constructor.
        return "(" + this.id + "," + this.favoriteType.name() + ")";
    }

    public String getUid() {
        return this.id;
    }

    public long getFavoriteable_id() {
        return this.favoriteable_id;
    }

    public FavoriteType getFavoriteType() {
        return this.favoriteType;
    }

    /**
     * Writes the type in lower case under favorite_type, e.g. "workout", next to favoriteable_id.
     */
    public String getJsonForFavoriting() {
        JSONObject object = new JSONObject();
        object.put("favorite_type", this.favoriteType.name().toLowerCase(Locale.ROOT));

        object.put("favoriteable_id", this.favoriteable_id);

        return JSON.toJSONString(object);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FavoriteObject that = (FavoriteObject) o;

        // Equality uses type and uid only, matching hashCode; favoriteable_id is ignored.
        if (this.favoriteType != that.favoriteType) return false;
        if (this.id != null ? !this.id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.favoriteType != null ? this.favoriteType.hashCode() : 0);
        return result;
    }

    /**
     * Any exception from the base check is reported as not existing.
     */
    @Override
    public boolean exists() {
        boolean retVal = true;
        try {
            retVal = super.exists();
        } catch (Exception e) {
            retVal = false;
        }
        return retVal;
    }

    public enum FavoriteType {
        WORKOUT,
        EXERCISE
    }

}
