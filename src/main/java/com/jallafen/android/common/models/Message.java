/*
 * Parses a message record from JSON and posts a reply into a conversation. createMessage wraps the
 * text in a JSON body and sends it with the CONVERSATION_MESSAGES_CREATE request. It hands the
 * callback a Conversation built from the response, or an error string on failure.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Message implements Serializable {

    protected Long messageId = 0L;
    protected Long senderId = 0L;
    protected Long receiverId = 0L;
    protected String subject = "";
    protected String body = "";
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);

    /*
     * Constructors
     */

    public Message(JSONObject jsonData) {
        if (jsonData.getLong("id") != null)
            this.messageId = jsonData.getLong("id");

        if (jsonData.getLong("sender_id") != null)
            this.senderId = jsonData.getLong("sender_id");

        if (jsonData.getLong("receiver_id") != null)
            this.receiverId = jsonData.getLong("receiver_id");

        if (jsonData.getString("subject") != null)
            this.subject = jsonData.getString("subject");

        if (jsonData.getString("body") != null)
            this.body = jsonData.getString("body");

        // Timestamps are seconds since the epoch, and multiplying by 1000 gives the milliseconds
        // DateTime expects. A missing key leaves the epoch default.
        if (jsonData.getLong("created_at") != null) {
            Long created_at = jsonData.getLong("created_at");
            if (created_at != null) {
                this.createdAt = new DateTime(created_at * 1000L);
            }
        }

        if (jsonData.getLong("updated_at") != null) {
            Long updated_at = jsonData.getLong("updated_at");
            if (updated_at != null) {
                this.updatedAt = new DateTime(updated_at * 1000L);
            }
        }
    }

    /*
     * Getters
     */

    public Long getMessageId() { return messageId; }
    public Long getSenderId() { return senderId; }
    public Long getReceiverId() { return receiverId; }
    public String getSubject() { return subject; }
    public String getBody() { return body; }
    public DateTime getCreatedAt() { return createdAt; }
    public DateTime getUpdatedAt() { return updatedAt; }

    /*
     * Static
     */

    public static void createMessage(
        Long conversationId, String message,
        final Api.ApiCallback<Conversation, String> callback) {

        // onBegan fires before the body is built or the request starts, so it is reported even
        // when the request then fails.
        if (callback != null) {
            callback.onBegan();
        }

        // The body is a one-key object, so the text hi is sent as {"message":"hi"}.
        JSONObject json = new JSONObject();
        json.put("message", message);
        String body = JSON.toJSONString(json);

        // The body is attached through setBody before execute. The path suffix is the conversation
        // id plus /reply_to, so conversation 12 posts to 12/reply_to.
        AppRequest.execute(RequestHelper.CONVERSATION_MESSAGES_CREATE.setBody(body), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                process(null, object);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            @Override
            public void onAuthFailure(Throwable e, String errorResponse) {
                process(errorResponse, null);
            }
            private void process(String error, JSONObject jsonObject) {
                // Any outcome without a response object is a failure, and a null or empty error
                // string becomes "Unknown error".
                if (jsonObject == null) {
                    if (error == null || error.length() < 1) {
                        error = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(error, null);
                    }
                } else {
                    if (callback != null) {
                        // On success the result is a Conversation parsed from the response, not a
                        // Message.
                        callback.onResolved(null, new Conversation(jsonObject));
                    }
                }
            }
        }, conversationId+"/reply_to");
    }
}
