/*
 * Holds one push message's url, message, time, type and title, read from the message's extras
 * bundle, with value equality over all five fields. GCMIntentService builds one instance per
 * received message. DSNotification uses the equality through contains to drop a repeated message.
 */
package com.jallafen.android.common.push;

import android.os.Bundle;

import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PIArg;

import java.io.Serializable;

/**
 * Class designed to wrap around the various bits and pieces we may wish to present to the user as inner
 * notifications. These can be stacked into a more unified DSNotification object in the
 * notification tray.
 */
public class DSInnerNotification implements Serializable {

    @PIArg
    private String url;

    @PIArg
    private String message;

    @PIArg
    private String time;

    @PIArg
    private String type;

    @PIArg
    private String title;

    /**
     * Bundler.loadBundle is the only place these fields get values, as there are no setters; a
     * field it leaves unset stays null.
     */
    public DSInnerNotification(Bundle bundle) {
        Bundler.loadBundle(this, bundle);
    }

    public String getUrl() {
        return url;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Two nulls count as equal, so messages missing the same fields still match; classes are
     * compared exactly, so a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DSInnerNotification that = (DSInnerNotification) o;

        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (time != null ? !time.equals(that.time) : that.time != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, in a different order, so equal objects always
        // get equal hash codes.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
