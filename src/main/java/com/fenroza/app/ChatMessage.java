/*
 * Chat message model built from a key with a map of raw values, from a server JSON object, or from
 * a payload for an outgoing message. Every string field starts as "" and both booleans start as
 * false, so absent keys leave those values; post stays null unless a post object is present. The
 * JSON constructor and createNewMessage catch JSONException and keep whatever fields were set
 * before the failure.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.PostData;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessage {

  /**
   * Public and not final, so any code can reassign these; the map constructor defaults to
   * MessageStatus.SEEN rather than to this SEEN.
   */
  public static  String SENT = "SENT";
  public static  String DELIVERED = "DELIVERED";
  public static  String SEEN = "SEEN";
  public static  String ERROR = "ERROR";

  /**
   * The map constructor puts its key into both id and firebaseId; the JSON constructor reads them
   * from "_id" and "firebase_id".
   */
  String id = "";
  String uuid = "";
  String firebaseId = "";
  String text = "";
  String fromUserId = "";
  String toUserId = "";
  String roomId = "";
  String status = "";
  boolean isHidden;
  boolean isSystemGenerated;
  String createdAtTS = "";
  String updateAtTS = "";
  PostData post = null;

  public ChatMessage(){

  }
  @SuppressWarnings("unchecked")
  public ChatMessage(String key, HashMap value){
     super();
    this.id = key;
    this.firebaseId = key;
    if(value.containsKey("message"))
    this.text = value.get("message").toString();
    else
      this.text = "";

    if(value.containsKey("userId"))
    this.fromUserId = value.get("userId").toString();
    
    if(value.containsKey("status")){
      this.status = value.get("status").toString();
    } else {
      this.status = MessageStatus.SEEN;
    }
    if(value.containsKey("timestamp")) {
      // The value must be epoch milliseconds; a non-numeric value throws NumberFormatException,
      // and nothing here catches it.
      Long mMillis = Long.parseLong(value.get("timestamp").toString());

      Date date = new Date(mMillis);
      // Formats in GMT with a literal Z and three millisecond digits, so 1500 ms past a whole
      // minute prints as seconds 01.500.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      this.createdAtTS = sdf.format(date);
    }

    if(value.containsKey("is_system_generated")) {
      this.isSystemGenerated = Boolean.parseBoolean(value.get("is_system_generated").toString());
    } else {
        this.isSystemGenerated = false;
    }

  }

  public ChatMessage(JSONObject payload) {
    try {
      if(payload.has("_id")){
          this.id = payload.getString("_id");
      }
      else
          this.id = "";

      if(payload.has("text"))
        this.text = payload.getString("text");
      else
        this.text = "";

      if(payload.has("from_user_id"))
        this.fromUserId = payload.getString("from_user_id");
      else
        this.fromUserId = "";

      if(payload.has("to_user_id"))
        this.toUserId = payload.getString("to_user_id");
      else
        this.toUserId = "";

      if(payload.has("room_id"))
          this.roomId = payload.getString("room_id");
      else
          this.roomId = "";

      if(payload.has("status"))
          this.status = payload.getString("status");
      else
          this.status = "";

      // has() is checked first, so a missing key gives false instead of an exception.
      this.isHidden = payload.has("hidden") && payload.getBoolean("hidden");

      this.isSystemGenerated = payload.has("is_system_generated") && payload.getBoolean("is_system_generated");

      if(payload.has("createdAt"))
          this.createdAtTS = payload.getString("createdAt");
      else
          this.createdAtTS = "";

      if(payload.has("updatedAt"))
        this.updateAtTS = payload.getString("updatedAt");
      else
        this.updateAtTS = "";

      if(payload.has("uuid"))
        this.uuid = payload.getString("uuid");
      else
        this.uuid = "";

      if(payload.has("firebase_id")) {
        this.firebaseId = payload.getString("firebase_id");
      }
      else
        this.firebaseId = "";

      // PostData takes a Gson JsonObject, so the org.json object is serialized and reparsed with
      // Gson. A non-object "post" throws JSONException and post stays null.
      if(payload.has("post")){
        String  resString = payload.getJSONObject("post").toString();
        JsonParser parser = new JsonParser();
        JsonElement apiResponse=parser.parse(resString);
        this.post = new PostData(apiResponse.getAsJsonObject());
      }


    }catch (JSONException e){
      e.printStackTrace();
    }
  }
  /**
   * Builds an outgoing message, and all six keys are required. Both timestamps are set last, so
   * the first missing key leaves them and every later field at "". id and firebaseId are never set
   * here.
   */
  public static ChatMessage createNewMessage(JSONObject payload) {
    ChatMessage chatMessage = new ChatMessage();
    try {
      chatMessage.text = payload.getString("message");
      chatMessage.fromUserId = payload.getString("from_user_id");
      chatMessage.toUserId = payload.getString("to_user_id");
      chatMessage.status = payload.getString("status");
      chatMessage.roomId = payload.getString("room_id");
      chatMessage.uuid = payload.getString("uuid");
      chatMessage.createdAtTS = DateTimeUtils.currentIsoTimestamp();
      chatMessage.updateAtTS = DateTimeUtils.currentIsoTimestamp();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return chatMessage;
  }

  public String getFirebaseId() {
      return firebaseId;
  }

  public void setFirebaseId(String firebaseId) {
      this.firebaseId = firebaseId;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public PostData getPost() {
    return post;
  }

  public void setPost(PostData post) {
    this.post = post;
  }

  public String getCreatedAtTS() {
    return createdAtTS;
  }

  public void setCreatedAtTS(String createdAtTS) {
    this.createdAtTS = createdAtTS;
  }

  public String getUpdateAtTS() {
    return updateAtTS;
  }

  public void setUpdateAtTS(String updateAtTS) {
    this.updateAtTS = updateAtTS;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isSystemGenerated() {
    return isSystemGenerated;
  }

  public void setSystemGenerated(boolean systemGenerated) {
    isSystemGenerated = systemGenerated;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public void setHidden(boolean hidden) {
    isHidden = hidden;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getFromUserId() {
    return fromUserId.toString();
  }

  public void setFromUserId(String fromUserId) {
    this.fromUserId = fromUserId;
  }

  public String getToUserId() {
    return toUserId;
  }

  public void setToUserId(String toUserId) {
    this.toUserId = toUserId;
  }

  public String getRoomId() {
    return roomId;
  }

  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }
}
