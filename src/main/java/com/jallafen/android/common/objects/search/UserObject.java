/*
 * Describes a user as a search result with a slug and an image. It can be filled from JSON through
 * parseField, copied from a UserInfoObject, or created empty. getImage turns the stored image into
 * an address with an http scheme when it is read, and equality extends the base class with slug
 * and image.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;

public class UserObject extends SearchObjectBase implements FieldParsible {

    @Column
    private String slug;
    @Column
    private String image;

    public UserObject() {
        super();
    }

    public UserObject(JSONObject object) {
        super(object);
    }

    public UserObject(UserInfoObject object) {
        slug = object.getNickname();
        // getProfile_image returns "" rather than null, so replace never sees null. Every "http:"
        // is removed, which leaves a scheme-relative form such as "//x/a.jpg".
        image = object.getProfile_image().replace("http:", "");
        // The numeric user id is stored as the text id of the base object.
        id = String.valueOf(object.getId());
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;

        if (inFieldName.equals("data") && inData instanceof JSONObject) {
            try {
                // Slug and image sit in a nested "json" object inside "data". If that object is
                // missing, json is null and the next line throws, which is only logged.
                JSONObject json = ((JSONObject) inData).getJSONObject("json");
                slug = json.getString("slug");
                image = json.getString("image");
            } catch (Throwable e) {
                FZLog.d("UserObject", e.getMessage());
            }
            // Set even when reading failed, so "data" counts as handled either way.
            handled = true;
        }

        return handled;
    }

    public String getSlug() {
        return slug;
    }

    public String getImage() {
        // Also swaps "thumb" for "profile" in the path. An empty or null image gives just "http:";
        // an image that already has an http or https scheme keeps it.
        return StringUtils.stringNotNullOrEmpty(image) ? (image.startsWith("http:") || image.startsWith("https:") ? "" : "http:") + image.replace("thumb", "profile") : "http:";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        UserObject that = (UserObject) o;

        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        return !(slug != null ? !slug.equals(that.slug) : that.slug != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        return result;
    }
}
