/*
 * Models a message conversation parsed from a fastjson object, with participant ids and Message
 * objects, and offers static calls that list, fetch, create and delete conversations. Listing and
 * single fetch share a cache-then-network flow: they report a cached copy through onCached and
 * return early if no refresh is wanted. Otherwise they call onBegan, run the request and cache a
 * successful response before onResolved. Create and delete skip the cache entirely. Every request
 * outcome ends in a private process method that treats a null response as an error.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Conversation implements Serializable {
    protected Long conversationId = 0L;
    protected String subject = "";
    protected List<Long> participants = new ArrayList<Long>();
    protected List<Message> messages = new ArrayList<Message>();
    protected DateTime createdAt = new DateTime(0L);
    protected DateTime updatedAt = new DateTime(0L);


    /**
     * A key is used only when present and non-null, so a missing one leaves the default: id 0,
     * empty subject, empty lists or epoch timestamps. Participants and messages are appended in
     * array order.
     */
    public Conversation(JSONObject jsonObject) {
        if(jsonObject.getLong("id") != null) {
            conversationId = jsonObject.getLong("id");
        }
        if(jsonObject.getString("subject") != null) {
            subject = jsonObject.getString("subject");
        }
        if(jsonObject.getJSONArray("participants") != null) {
            JSONArray jsonParticipants = jsonObject.getJSONArray("participants");
            for(int i = 0; i < jsonParticipants.size(); i++) {
                Long participant = jsonParticipants.getLong(i);
                participants.add(participant);
            }
        }
        if(jsonObject.getJSONArray("messages") != null) {
            JSONArray jsonMessages = jsonObject.getJSONArray("messages");
            for(int i = 0; i < jsonMessages.size(); i++) {
                JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                messages.add(new Message(jsonMessage));
            }
        }
        // Timestamps are multiplied by 1000, so the JSON values are seconds: 1600000000 becomes
        // 1600000000000 milliseconds.
        if(jsonObject.getLong("created_at") != null) {
            Long milliseconds = jsonObject.getLong("created_at");
            if(milliseconds != null) {
                createdAt = new DateTime(milliseconds * 1000);
            }
        }
        if(jsonObject.getLong("updated_at") != null) {
            Long milliseconds = jsonObject.getLong("updated_at");
            if(milliseconds != null) {
                updatedAt = new DateTime(milliseconds * 1000);
            }
        }
    }

    public Long getConversationId() {
        return conversationId;
    }

    public String getSubject() {
        return subject;
    }

    public List<Long> getParticipants() {
        return participants;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Returns the first participant whose id differs from the current user's id: with current user
     * 7, [7, 12] gives 12. If every participant is the current user, as in [7], the first one is
     * returned; an empty list gives null. Long.equals matches ids by value.
     */
    public Long getPeerId() {
        Long result = null;
        Long currentUserId = User.currentUser().getUserId();
        for(Long participant : participants) {
            if(!participant.equals(currentUserId)) {
                result = participant;
                break;
            }
        }
        if(result == null && participants != null && participants.size() > 0) {
            result = participants.get(0);
        }
        return result;
    }

    /**
     * Same flow as the client list but without parameters. The same key, CONVERSATION_INDEX with
     * an empty argument, is used for both the cache read and the write of the fresh response.
     */
    public static void getConversations(boolean shouldRefresh, final Api.ApiCallback<List<Conversation>, String> callback) {
        JSONArray jsonArray = UrlDiskCache.getInstance().getArray(RequestHelper.CONVERSATION_INDEX, "");
        if(jsonArray != null) {
            if(callback != null) {
                List<Conversation> list = Api.jsonArrayToList(jsonArray, Conversation.class);
                callback.onCached(list);
            }

            if(!shouldRefresh) {
                return;
            }
        }

        if(callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CONVERSATION_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray object) {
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

            // An empty or missing error text is replaced by "Unknown error" before onResolved, so
            // a failure always carries a non-empty message.
            private void process(String errorResponse, JSONArray object) {
                if(object == null) {
                    if(errorResponse == null || errorResponse.length() < 1) {
                        errorResponse = "Unknown error";
                    }
                    if(callback != null) {
                        callback.onResolved(errorResponse, null);
                    }
                } else {
                    UrlDiskCache.getInstance().putArray(object, RequestHelper.CONVERSATION_INDEX, "");
                    if(callback != null) {
                        List<Conversation> list = Api.jsonArrayToList(object, Conversation.class);
                        callback.onResolved(null, list);
                    }
                }
            }
        }, "");
    }

    /**
     * The id as a string, for example "42", is the cache key, the request argument and the key for
     * storing the response, so a later cached read returns that stored response. Each cached hit
     * is parsed into a new Conversation.
     */
    public static void getConversation(final Long conversationId, boolean shouldRefresh, final Api.ApiCallback<Conversation, String> callback) {
        JSONObject jsonObject = UrlDiskCache.getInstance().getObject(RequestHelper.CONVERSATION_SHOW, conversationId + "");
        if(jsonObject != null) {
            if(callback != null) {
                callback.onCached(new Conversation(jsonObject));
            }

            if(!shouldRefresh) {
                return;
            }
        }

        if(callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CONVERSATION_SHOW, true, new AppRequestCallback<JSONObject>() {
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

            private void process(String errorResponse, JSONObject object) {
                if(object == null) {
                    if(errorResponse == null || errorResponse.length() < 1) {
                        errorResponse = "Unknown error";
                    }
                    if(callback != null) {
                        callback.onResolved(errorResponse, null);
                    }
                } else {
                    UrlDiskCache.getInstance().putObject(object, RequestHelper.CONVERSATION_SHOW, conversationId + "");
                    if(callback != null) {
                        callback.onResolved(null, new Conversation(object));
                    }
                }
            }
        }, conversationId + "");
    }

    /**
     * The body nests subject, body and receiver_id under a "message" key and is serialized with
     * fastjson; peerId is sent as a string. Nothing is read from or written to the cache, and the
     * created conversation is parsed from the response.
     */
    public static void createConversation(String subject, String bodyPlainText, String peerId, final Api.ApiCallback<Conversation, String> callback) {
        if(callback != null) {
            callback.onBegan();
        }

        JSONObject jsonConversation = new JSONObject();
        jsonConversation.put("subject", subject);
        jsonConversation.put("body", bodyPlainText);
        jsonConversation.put("receiver_id", peerId);

        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("message", jsonConversation);

        String query = JSON.toJSONString(topLevelObject);

        AppRequest.execute(RequestHelper.CONVERSATION_CREATE.setBody(query), true, new AppRequestCallback<JSONObject>() {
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

            // A null object means failure; on success the response becomes the Conversation passed
            // to onResolved.
            private void process(String errorResponse, JSONObject object) {
                if(object == null) {
                    if(errorResponse == null || errorResponse.length() < 1) {
                        errorResponse = "Unknown error";
                    }
                    if(callback != null) {
                        callback.onResolved(errorResponse, null);
                    }
                } else {
                    if(callback != null) {
                        callback.onResolved(null, new Conversation(object));
                    }
                }
            }
        }, "");
    }

    /**
     * Deletes by id, sent as the request argument in string form. Unlike the other calls,
     * onFailure and onAuthFailure normalize the error text before calling process, and the
     * response body is ignored.
     */
    public static void deleteConversation(final Long conversationId, final Api.ApiCallback<Conversation, String> callback) {
        if(callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CONVERSATION_DELETE, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                process(null, object);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                process(errorResponse == null || errorResponse.length() < 1 ? "Unknown error" : errorResponse, null);
            }

            @Override
            public void onAuthFailure(Throwable e, String errorResponse) {
                process(errorResponse == null || errorResponse.length() < 1 ? "Unknown error" : errorResponse, null);
            }

            // The result is always null. A null error means the call succeeded. A failure with an
            // empty or missing error string is reported as "Unknown error", as in the other
            // calls. No cached entry is removed here.
            private void process(String errorResponse, JSONObject object) {
                if(callback != null) {
                    callback.onResolved(errorResponse, null);
                }
            }
        }, conversationId + "");
    }
}
