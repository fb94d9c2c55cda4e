/*
 * Holds a user's notification and email preferences as booleans, filled by FastJSONParser from
 * JSON. parseField turns any Integer value into a boolean, whatever the field, and leaves every
 * other value type unhandled. Each getter and setter reads or writes one flag on this object only.
 */
package com.jallafen.android.common.objects.user;

import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Setter;

import java.io.Serializable;

/**
 * Each notification or email flag is a boolean field with a matching getter and setter.
 */
public class UserSettingsObject implements Serializable, FieldParsible {

    /**
     * Every flag starts false and keeps that value unless parsing or a setter changes it.
     */
    private boolean new_follower_notification;
    private boolean high_five_notification;
    private boolean comment_notification;
    private boolean upcoming_workout_notification;
    private boolean record_notification;
    private boolean reminder_notification;
    private boolean group_discussion_notification;
    private boolean battle_notification;
    private boolean weighttraining_staff_emails;
    private boolean push_notifications;
    private boolean vibrate_on_timer_expired;

    /**
     * A JSON object is required, because this is the only constructor.
     */
    public UserSettingsObject(JSONObject jsonObject) {
        new FastJSONParser<UserSettingsObject>().parse(this, jsonObject);
    }

    public boolean isNew_follower_notification() {
        return new_follower_notification;
    }

    /**
     * Changes only this object's flag.
     */
    public void setNew_follower_notification(boolean new_follower_notification) {
        this.new_follower_notification = new_follower_notification;
    }

    public boolean isHigh_five_notification() {
        return high_five_notification;
    }

    public void setHigh_five_notification(boolean high_five_notification) {
        this.high_five_notification = high_five_notification;
    }

    public boolean isComment_notification() {
        return comment_notification;
    }

    public void setComment_notification(boolean comment_notification) {
        this.comment_notification = comment_notification;
    }

    public boolean isUpcoming_workout_notification() {
        return upcoming_workout_notification;
    }

    public void setUpcoming_workout_notification(boolean upcoming_workout_notification) {
        this.upcoming_workout_notification = upcoming_workout_notification;
    }

    public boolean isRecord_notification() {
        return record_notification;
    }

    public void setRecord_notification(boolean record_notification) {
        this.record_notification = record_notification;
    }

    public boolean isReminder_notification() {
        return reminder_notification;
    }

    public void setReminder_notification(boolean reminder_notification) {
        this.reminder_notification = reminder_notification;
    }

    public boolean isGroup_discussion_notification() {
        return group_discussion_notification;
    }

    public void setGroup_discussion_notification(boolean group_discussion_notification) {
        this.group_discussion_notification = group_discussion_notification;
    }

    public boolean isBattle_notification() {
        return battle_notification;
    }

    public void setBattle_notification(boolean battle_notification) {
        this.battle_notification = battle_notification;
    }

    public boolean isWeighttraining_staff_emails() {
        return weighttraining_staff_emails;
    }

    public void setWeighttraining_staff_emails(boolean weighttraining_staff_emails) {
        this.weighttraining_staff_emails = weighttraining_staff_emails;
    }

    public boolean isPush_notifications() {
        return push_notifications;
    }

    public void setPush_notifications(boolean push_notifications) {
        this.push_notifications = push_notifications;
    }

    public boolean isVibrate_on_timer_expired() {
        return vibrate_on_timer_expired;
    }

    public void setVibrate_on_timer_expired(boolean vibrate_on_timer_expired) {
        this.vibrate_on_timer_expired = vibrate_on_timer_expired;
    }

    @Override
    public boolean parseField(String inFieldName, Setter inSetter, Object inData) {
        boolean handled = false;
        // Integer flags from the server become booleans
        if (inData instanceof Integer) {
            // byteValue keeps only the low 8 bits. So 1 and -1 give true, 0 gives false, and 256
            // also gives false because its low byte is 0.
            inSetter.set(((Integer) inData).byteValue() != 0);
            handled = true;
        }
        // A Boolean or any other non-Integer value returns false and is not handled here.
        return handled;
    }
}
