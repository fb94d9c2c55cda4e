/*
 * Base class for database-backed objects keyed by both a uid and a name. One static
 * FastJSONParser, shared by all instances, turns JSON into fields. Lookups build Select queries
 * against the runtime subclass's table. addJson merges a partial JSON update into the object and
 * then hands it to the database manager. equals and hashCode use the same uid-and-name pair as the
 * primary key.
 */
package com.jallafen.android.common.objects;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.util.NullUtils;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

@Ignore
public class AppObject extends Model implements Serializable, Comparable<AppObject> {

    /**
     * Together with name this forms a composite primary key; stored in the uid column.
     */
    @PrimaryKey
    @Column(name = "uid")
    protected String id;

    @PrimaryKey
    @IndexedKey
    @Column
    protected String name = "unknown";

    /**
     * Static, so every AppObject subclass parses through this one instance.
     */
    private static Parser<AppObject, JSONObject, JSONArray> parser = new FastJSONParser<>();

    public AppObject() {
    }

    /**
     * processJson runs before subclass field initializers, so a subclass field given an initial
     * value would replace whatever the parser set for it.
     */
    public AppObject(JSONObject jsonObject) {
        this.processJson(jsonObject);
    }

    protected void processJson(JSONObject jsonObject) {
        parser.parse(this, jsonObject);
    }

    public String getUId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up the row of this object's runtime class that matches both key parts; the result type
     * is unchecked and fixed by the caller.
     */
    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectByIdAndName() {
        return new Select().from(this.getClass()).where("uid = ? AND name = ?", this.id, this.name).executeSingle();
    }

    /**
     * column is concatenated into the where clause, so it must be a column name; the uid is bound
     * as a parameter.
     */
    protected final <T extends Model> List<T> getManyFromCurrentUid(Class<T> type, String column) {
        return new Select().from(type).where(column + "=?", this.getUId()).execute();
    }

    @SuppressWarnings("unchecked")
    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectById(Object id) {
        return new Select().from(this.getClass()).where("uid = ?", id).executeSingle();
    }

    /**
     * Copies only entries that NullUtils.objectNotNull accepts, so rejected values never reach the
     * parser. After parsing, the object is passed to SingleDBManager's addInBackground.
     */
    public void addJson(JSONObject items) {
        Iterator<String> keys = items.keySet().iterator();

        JSONObject itemsToAdd = new JSONObject();

        while (keys.hasNext()) {
            String key = keys.next();
            Object next = items.get(key);

            if (NullUtils.objectNotNull(next)) {
                itemsToAdd.put(key, next);
            }
        }
        this.processJson(itemsToAdd);
        SingleDBManager.getSharedInstance().addInBackground(this);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppObject appObject = (AppObject) o;

        if (id != null ? !id.equals(appObject.id) : appObject.id != null) return false;
        if (name != null ? !name.equals(appObject.name) : appObject.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Orders by name alone using String.compareTo, so the order is case-sensitive and both names
     * must be non-null.
     */
    @Override
    public int compareTo(AppObject another) {
        return this.getName().compareTo(another.getName());
    }

    /**
     * @param string The string to deAccent
     * @return the string without accents
     */
    protected final String deAccent(String string) {
        // NFD splits a letter such as é into e plus a combining accent, and the pattern removes
        // such marks: "café" becomes "cafe".
        String nfdNormalizedString = Normalizer.normalize(string, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }
}
