/*
 * Stores a user notification as an ActiveAndroid row keyed by its time. It is filled by
 * FastJSONParser from JSON, or left empty by the no-argument constructor. Value equality covers
 * every column except user_id, and the natural order sorts newest first. Only the read flag has a
 * setter.
 */
package com.jallafen.android.common.objects.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.PrimaryKey;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;

public class NotificationObject extends Model implements Comparable<NotificationObject> {

    @Column
    private String awardtext;
    @Column
    private boolean read;
    /**
     * Primary key, so two notifications with the same time map to one row.
     */
    @Column
    @PrimaryKey
    private long time;
    @Column
    private int level;
    @Column
    private String type;
    @Column
    private String userimage;
    @Column
    private String link;
    @Column
    private long user_id;
    @Column
    private String string;
    @Column
    private String display;
    @Column
    private String header;

    public NotificationObject() {
    }

    @Override
    public String getId() {
        // Returns the time as text in place of the model's own id, so 1500 gives "1500".
        return String.valueOf(this.time);
    }

    public NotificationObject(JSONObject jsonObject) {
        new FastJSONParser<NotificationObject>().parse(this, jsonObject);
    }

    public String getAwardtext() {
        return awardtext;
    }

    public boolean isRead() {
        return read;
    }

    public long getTime() {
        return time;
    }

    public int getLevel() {
        return level;
    }

    public String getType() {
        return type;
    }

    public String getUserimage() {
        return userimage != null && !userimage.startsWith("http:") && !userimage.startsWith("https:") ? "http:" + userimage : userimage;
    }

    public String getLink() {
        return link;
    }

    public String getString() {
        return string;
    }

    public String getDisplay() {
        return display;
    }

    public String getHeader() {
        return header;
    }

    public long getUser_id() {
        return user_id;
    }

    @Override
    public boolean equals(Object o) {
        // user_id is left out of both equals and hashCode, which keeps the two consistent with
        // each other.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationObject that = (NotificationObject) o;

        if (level != that.level) return false;
        if (read != that.read) return false;
        if (time != that.time) return false;
        if (awardtext != null ? !awardtext.equals(that.awardtext) : that.awardtext != null)
            return false;
        if (display != null ? !display.equals(that.display) : that.display != null) return false;
        if (header != null ? !header.equals(that.header) : that.header != null) return false;
        if (link != null ? !link.equals(that.link) : that.link != null) return false;
        if (string != null ? !string.equals(that.string) : that.string != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return !(userimage != null ? !userimage.equals(that.userimage) : that.userimage != null);

    }

    @Override
    public int hashCode() {
        int result = awardtext != null ? awardtext.hashCode() : 0;
        // Booleans hash as 1 or 0, and longs are folded by XORing their high and low halves.
        result = 31 * result + (read ? 1 : 0);
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + level;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (userimage != null ? userimage.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (display != null ? display.hashCode() : 0);
        result = 31 * result + (header != null ? header.hashCode() : 0);
        return result;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public int compareTo(NotificationObject another) {
        // The arguments are swapped to sort in descending order: times 100 and 200 give
        // compare(200, 100) = 1, so the notification at 100 sorts after the one at 200.
        // Notifications with equal times compare as 0 even when equals is false, so a sorted set
        // keeps only one of them.
        return Long.valueOf(another.time).compareTo(time);
    }
}
