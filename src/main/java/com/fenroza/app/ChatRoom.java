/*
 * Chat room model filled from a server JSON object. When a key is absent, strings default to "",
 * unread_messages to 0 and blocked to false. The partner user and last message are parsed into
 * ChatUserModel and ChatMessage only when their keys exist; otherwise they stay null. isTyping
 * never comes from the payload and changes only through setTyping.
 */
package com.fenroza.app;

import com.fenroza.app.datamodel.ChatUserModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRoom {
  /**
   * These fields have no initializers, so if a JSONException stops the constructor, the fields not
   * yet read stay null, 0 or false rather than "".
   */
  String id;
  String userId;
  String partnerUserId;
  String roomId;
  int unreadCount;
  boolean blocked;
  ChatMessage lastMessage;
  boolean isTyping;
  ChatUserModel chatUser;

  public ChatRoom (JSONObject payload) {
    try {
      if(payload.has("_id"))
          this.id = payload.getString("_id");
      else
          this.id = "";

      if(payload.has("user_id")) {
          this.userId = payload.getString("user_id");
      }
      else
          this.userId = "";

      if(payload.has("partner_user_id")) {
          this.partnerUserId = payload.getString("partner_user_id");
      }
      else
          this.partnerUserId = "";

      if(payload.has("room_id"))
          this.roomId = payload.getString("room_id");
      else
          this.roomId = "";

      if(payload.has("unread_messages"))
          this.unreadCount = payload.getInt("unread_messages");
      else
          this.unreadCount = 0;

      this.blocked = payload.has("blocked") && payload.getBoolean("blocked");

      if(payload.has("partner_user_obj")) {
        JSONObject userObj = payload.getJSONObject("partner_user_obj");
        this.chatUser = new ChatUserModel(userObj);
      }

      if(payload.has("last_message")) {
        JSONObject userObj = payload.getJSONObject("last_message");
        // Uses the standalone ChatMessage JSON constructor, so missing keys inside it get the same
        // defaults.
        this.lastMessage = new ChatMessage(userObj);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }


  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  public boolean isTyping() {
    return isTyping;
  }

  public void setTyping(boolean typing) {
    isTyping = typing;
  }

  public ChatMessage getLastMessage() {
    return lastMessage;
  }

  public void setLastMessage(ChatMessage lastMessage) {
    this.lastMessage = lastMessage;
  }

  public ChatUserModel getChatUser() {
    return chatUser;
  }

  public void setChatUser(ChatUserModel chatUser) {
    this.chatUser = chatUser;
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

  public String getPartnerUserId() {
    return partnerUserId;
  }

  public void setPartnerUserId(String partnerUserId) {
    this.partnerUserId = partnerUserId;
  }

  public String getRoomId() {
    return roomId;
  }

  public void setRoomId(String roomId) {
    this.roomId = roomId;
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  public void setUnreadCount(int unreadCount) {
    this.unreadCount = unreadCount;
  }
}
