/*
 * Holds one chat message: the sender's id, display name and picture, the text, a type, a delivery
 * status, a mention list and two forms of the time. The no-argument constructor leaves every field
 * null, zero or false for the setters to fill. The three-argument one stamps a new message with
 * the current time. The five constants name delivery states, but setStatus takes any string.
 */
package com.fenroza.app;

import com.google.gson.JsonArray;

/**
 * A chat message as the one-on-one chat writes it to the realtime database and as the meetup chat
 * lists it, with the names of a message's delivery states (the same values ChatMessage uses).
 */
public class MessageStatus {

    public static final String SENT = "SENT";
    public static final String RECEIVED = "RECEIVED";
    public static final String DELIVERED = "DELIVERED";
    public static final String SEEN = "SEEN";
    public static final String ERROR = "ERROR";

    private String id;
    private String userId;
    private String name;
    private String userPic;
    private String message;
    /**
     * The time as text, filled for example by parseConversation; the numeric timestamp below has
     * no setter and is set only by the three-argument constructor.
     */
    private String timestampStr;
    private String type;
    private String status;
    private long timestamp;
    /**
     * Kept as a Gson JsonArray whose entries this class never reads.
     */
    private JsonArray mentions;
    /**
     * A public field with no accessor, unlike the rest; false unless assigned.
     */
    public boolean isSystemMessage;

    public MessageStatus() {
    }

    /** A new message of userId (named name) with text, stamped now. */
    public MessageStatus(String message, String userId, String name) {
        this.message = message;
        this.userId = userId;
        this.name = name;
        // Milliseconds since the epoch by the device clock, so it records when the object was
        // built.
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTimestampStr() {
        return timestampStr;
    }

    public void setTimestampStr(String timestampStr) {
        this.timestampStr = timestampStr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JsonArray getMentions() {
        return mentions;
    }

    public void setMentions(JsonArray mentions) {
        this.mentions = mentions;
    }
}
