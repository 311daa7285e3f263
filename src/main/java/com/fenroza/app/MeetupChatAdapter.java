/*
 * A chat list adapter for meetup comments, built on BaseRecyclerAdapter's split of header and
 * content positions. Messages arrive as JSON arrays (loadMessages, appendMessages) or as maps
 * (addMessageFromMap) and are turned into MessageStatus objects. getContentItemViewType sorts each
 * message into one of three types: 2 for system messages, drawn by MatchedUserCard; 1 for the
 * current user's messages; and 0 for others, the last two drawn by MeetupCommentCard.
 * onBindItemViewHolder fills a MatchedUserCard directly, with hashtag spans, mention spans, the
 * match percentage and online status. For other types it delegates to MeetupCommentCard.bind.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Items are messages followed by pendingMessages. Positions here are content positions, and
 * findPositionById adds getHeaderCount to them.
 */
public final class MeetupChatAdapter extends BaseRecyclerAdapter {
    /**
     * Final and drawn after every entry in messages. removePendingMessages empties it.
     */
    public final ArrayList<MessageStatus> pendingMessages;
    public ArrayList<MessageStatus> messages = new ArrayList<>();
    private Context context;

    public MeetupChatAdapter(Context context) {
    	this.context = context;
        this.pendingMessages = new ArrayList<>();
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The type must agree with onCreateItemViewHolder, which builds a MatchedUserCard only for
        // type 2, or the cast below fails.
        if (getContentItemViewType(i) == 2) {
            String message;
            MatchedUserCard matchedUserCard = (MatchedUserCard) holder.itemView;
            MessageStatus messageStatus = (MessageStatus) this.getItem(i);
            Context context = matchedUserCard.getContext();
            // Assigned before anything else, because getMatchDetails, the timestamp line and the
            // status reference all read the card's message field.
            matchedUserCard.message = messageStatus;
            int index = 0;
            ImageLoader.loadImage(context, messageStatus.getUserPic(), matchedUserCard.avatarView);
            matchedUserCard.nameView.setText(messageStatus.getName());
            message = TextFormatter.formatMessage(messageStatus.getMessage());
            // Hashtags are searched in the plain text of the HTML-rendered message. Its indices
            // therefore line up with the SpannableString built from the same fromHtml result. Each
            // entry is an int[] of start and end.
            ArrayList hashtagRanges = HashtagSpan.findHashtags(TextFormatter.fromHtml(message).toString());
            SpannableString spannableString = new SpannableString(TextFormatter.fromHtml(message));
            while (true) {
                if (index >= hashtagRanges.size()) {
                    break;
                }
                int[] range = (int[]) hashtagRanges.get(index);
                int start = range[0];
                int end = range[1];
                spannableString.setSpan(new HashtagSpan(context), start, end, 0);
                index = index + 1;
            }
            // Mention spans are added after the hashtag spans. The returned SpannableString
            // replaces the local one.
            spannableString = MentionSpanBuilder.build(matchedUserCard.getContext(), spannableString, " meetup comment ", messageStatus.getId(), messageStatus.getMentions());
            ViewUtils.setSpannedText(context, matchedUserCard.messageView, spannableString);
            message = matchedUserCard.message.getTimestampStr();
            matchedUserCard.timestampView.setText(DateTimeUtils.formatTimeAgo(message));
            matchedUserCard.getMatchDetails();
            if (UserPreferences.isShowOnlineStatus()) {
                // The same replace-the-listener step as in MeetupCommentCard.bind, but with
                // OnlineStatusListener, which never passes itself to removeEventListener.
                if (matchedUserCard.statusRef != null) {
                    matchedUserCard.statusRef.removeEventListener(matchedUserCard.statusListener);
                }
                // The dot stays hidden until OnlineStatusListener reports a value for this user's
                // status node.
                matchedUserCard.onlineIndicator.setVisibility(View.GONE);
                matchedUserCard.statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl(new StringBuilder("https://chat-db.example/users/").append(matchedUserCard.message.getUserId()).append("/status").toString());
                matchedUserCard.statusListener = new OnlineStatusListener(matchedUserCard);
                matchedUserCard.statusRef.addValueEventListener(matchedUserCard.statusListener);
                return;
            }
            matchedUserCard.onlineIndicator.setVisibility(View.GONE);
            return;
        }
        ((MeetupCommentCard) holder.itemView).bind((MessageStatus) getItem(i));
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int i) {
        // View types map to views: 2 to MatchedUserCard, 1 to MeetupCommentCard with the
        // right-hand layout, and 0 to MeetupCommentCard with the left-hand layout.
        View meetupCommentCard = i == 2 
        		? new MatchedUserCard(this.context) 
        		: new MeetupCommentCard(this.context, i == 1);
        meetupCommentCard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty ViewHolder subclass; binding works only through holder.itemView.
        return new RecyclerView.ViewHolder(meetupCommentCard) {
        };
    }

    @Override
    public final int getContentItemCount() {
        return this.messages.size() + this.pendingMessages.size();
    }

    @Override
    protected final int getContentItemViewType(int i) {
        MessageStatus messageStatus = (MessageStatus) this.getItem(i);
        // The system flag is checked first. A system message whose author is the current user is
        // still type 2.
        return messageStatus.isSystemMessage ? 2 
        									: UserPreferences.isCurrentUserId(messageStatus.getUserId()) ? 1 : 0;
    }
    
    /**
     * created_by, text, id, timestamp and the four author fields are required. Gson returns null
     * for a missing key, and the getAsString call then throws. is_system_generated is optional and
     * defaults to false. The name is first and last name joined by one space, so "A" and "B" give
     * "A B".
     */
    private static MessageStatus parseMessage(JsonObject jsonObject) {
        JsonObject createdBy = jsonObject.getAsJsonObject("created_by");
        String text = jsonObject.get("text").getAsString();
        String id = jsonObject.get("id").getAsString();
        String timestamp = jsonObject.get("timestamp").getAsString();
        String userId = createdBy.get("id").getAsString();
        String firstName = createdBy.get("first_name").getAsString();
        String lastName = createdBy.get("last_name").getAsString();
        String profilePicture = createdBy.get("profile_picture").getAsString();
        JsonArray mentions = jsonObject.getAsJsonArray("user_mentions");
        MessageStatus messageStatus = new MessageStatus();
        messageStatus.setUserId(userId);
        messageStatus.setId(id);
        messageStatus.setName(new StringBuilder().append(firstName).append(" ").append(lastName).toString());
        messageStatus.setUserPic(profilePicture);
        messageStatus.setMessage(text);
        messageStatus.setTimestampStr(timestamp);
        messageStatus.setType("");
        messageStatus.setMentions(mentions);
        messageStatus.isSystemMessage = jsonObject.has("is_system_generated") ? jsonObject.get("is_system_generated").getAsBoolean() : false;
        return messageStatus;
    }
    
    /**
     * An example with 3 messages and 2 pending: i = 1 returns messages.get(1), i = 4 returns
     * pendingMessages.get(1), and i = 5 returns null.
     */
    public final Object getItem(int i) {
        if (i < this.messages.size()) {
            return this.messages.get(i);
        } else if (i < this.getContentItemCount()) {
            return this.pendingMessages.get(i - this.messages.size());
        } else {
            return null;
        }
    }
    
    public final void loadMessages(JsonArray jsonArray) {
        // Adds to messages one at a time; unlike appendMessages, no notifyDataSetChanged() call follows.
        for (int i = 0; i < jsonArray.size(); i++) {
            this.messages.add(parseMessage((JsonObject) jsonArray.get(i)));
        }
    }
    
    public final void appendMessages(JsonArray jsonArray) {
        // Everything is parsed into a separate list before addAll. If one entry throws, messages
        // is left unchanged.
        ArrayList parsed = new ArrayList(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            parsed.add(parseMessage((JsonObject) jsonArray.get(i)));
        }
        this.messages.addAll(parsed);
        notifyDataSetChanged();
    }
    
    /**
     * Reads the same keys as parseMessage, but each value goes through toString, so numbers become
     * their text form. No id is set here, and no change notification is sent.
     */
    public final void addMessageFromMap(HashMap messageMap) {
        HashMap createdBy = (HashMap) messageMap.get("created_by");
        String text = messageMap.get("text").toString();
        String timestamp = messageMap.get("timestamp").toString();
        String userId = createdBy.get("id").toString();
        String firstName = createdBy.get("first_name").toString();
        String lastName = createdBy.get("last_name").toString();
        String profilePicture = createdBy.get("profile_picture").toString();
        // Each mention map becomes a JsonObject with length, type, id and offset, all stored as
        // strings. A missing user_mentions entry gives an empty array.
        List mentionList = (List) messageMap.get("user_mentions");
        JsonArray jsonArray = new JsonArray();
        if (mentionList != null) {
            List<HashMap> mentionMaps = mentionList;
            for (HashMap mention : mentionMaps) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("length", mention.get("length").toString());
                jsonObject.addProperty("type", mention.get("type").toString());
                jsonObject.addProperty("id", mention.get("id").toString());
                jsonObject.addProperty("offset", mention.get("offset").toString());
                jsonArray.add(jsonObject);
            }
        }
        MessageStatus messageStatus = new MessageStatus();
        messageStatus.setUserId(userId);
        messageStatus.setName(new StringBuilder().append(firstName).append(" ").append(lastName).toString());
        messageStatus.setUserPic(profilePicture);
        messageStatus.setMessage(text);
        messageStatus.setTimestampStr(timestamp);
        messageStatus.setType("");
        messageStatus.setMentions(jsonArray);
        // parseBoolean returns true only for the text "true", ignoring case. Any other value,
        // including a missing key, gives false.
        messageStatus.isSystemMessage = messageMap.containsKey("is_system_generated") ? Boolean.parseBoolean(messageMap.get("is_system_generated").toString()) : false;
        this.messages.add(messageStatus);
    }
    
    public final void addMessage(MessageStatus messageStatus) {
        this.messages.add(messageStatus);
    }
    
    /**
     * Searches only messages, not pendingMessages, and returns an adapter position. For example, a
     * match at index 2 with one header returns 3. With no match it returns -1.
     */
    public final int findPositionById(String id) {
        int i = 0;
        int found = -1;
        while (i < this.messages.size()) {
            if (this.messages.get(i).getId().equals(id)) {
                found = i;
                break;
            } else {
                i++;
            }
        }
        return found >= 0 ? found + this.getHeaderCount() : -1;
    }
    
    /**
     * The change is announced before the list is cleared. Nothing is reported when there are no
     * pending messages.
     */
    public final void removePendingMessages() {
        int size = this.pendingMessages.size();
        if (size > 0) {
            this.notifyItemRangeRemoved((this.getItemCount() - size) - 1, size);
            this.pendingMessages.clear();
        }
    }
}
