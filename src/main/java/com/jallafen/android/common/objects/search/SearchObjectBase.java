/*
 * Abstract base for search results that stores a term, a score and a tag time as columns,
 * alongside aliases and raw data that are not columns. Equality and hashing build on the
 * superclass and cover only the three column fields.
 */
package com.jallafen.android.common.objects.search;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;

@Ignore
public abstract class SearchObjectBase extends AppObject {

    @Column
    protected String term;
    @Column
    protected long score;
    /**
     * Neither aliases nor data is a column, and neither takes part in equals or hashCode.
     */
    private String[] aliases;
    private JSONObject data;
    @Column
    protected long tagged_time;

    public SearchObjectBase() {
    }

    public SearchObjectBase(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getTerm() {
        return term;
    }

    public long getScore() {
        return score;
    }

    public String[] getAliases() {
        return aliases;
    }

    public long getTaggedTime() {
        return tagged_time;
    }

    public void setTaggedTime(long tagged_time) {
        this.tagged_time = tagged_time;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SearchObjectBase that = (SearchObjectBase) o;

        if (score != that.score) return false;
        if (tagged_time != that.tagged_time) return false;
        // Null terms are equal only to null terms.
        return !(term != null ? !term.equals(that.term) : that.term != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (term != null ? term.hashCode() : 0);
        // Folds the long into an int by XORing its high and low halves, so a score of 1L << 32
        // hashes the same as a score of 1.
        result = 31 * result + (int) (score ^ (score >>> 32));
        result = 31 * result + (int) (tagged_time ^ (tagged_time >>> 32));
        return result;
    }
}
