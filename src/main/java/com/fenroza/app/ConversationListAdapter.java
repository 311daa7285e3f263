package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rove.travel.app.R;

import java.util.ArrayList;

/**
 * ListView adapter over chat rooms. selectedPosition -1 means no row is selected, and only the row
 * at selectedPosition shows its options.
 */
public final class ConversationListAdapter extends BaseAdapter {
    private Context context;
    ConversationSummaryView.ConversationActionListener listener;
    public ArrayList<ChatRoom> conversations;
    public int selectedPosition = -1;

    public ConversationListAdapter(Context context, ConversationSummaryView.ConversationActionListener actionListener) {
        conversations = new ArrayList<>();
        this.context = context;
        this.listener = actionListener;
    }

    @Override
    public final int getCount() {
        return conversations.size();
    }

    @Override
    public final Object getItem(int position) {
        return conversations.get(position);
    }

    /**
     * Ids are plain positions and are not stable, so they follow the list order.
     */
    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ConversationSummaryView conversationView;
        ChatRoom convo = (ChatRoom) getItem(position);
        // Views are recycled, so every field that is set conditionally below is reset first.
        // Otherwise a previous room's unread badge, highlight, text, name or avatar would remain.
        if (convertView != null) {
            conversationView = (ConversationSummaryView) convertView;
        } else {
            conversationView = new ConversationSummaryView(this.context, this.listener);
        }
        boolean isSelected = position == this.selectedPosition;
        conversationView.conversation = convo;
        conversationView.onlineStatusIcon.setVisibility(View.GONE);
        conversationView.position = position;
        conversationView.setItemSelected(isSelected);
        conversationView.partnerUserId = conversationView.conversation.getPartnerUserId();
        conversationView.roomId = conversationView.conversation.getRoomId();
        int unreadCount = conversationView.conversation.getUnreadCount();
        if (conversationView.conversation.isBlocked()) {
            conversationView.messageDataView.setVisibility(View.GONE);
            conversationView.blockView.setVisibility(View.VISIBLE);
        } else {
            conversationView.messageDataView.setVisibility(View.VISIBLE);
            conversationView.blockView.setVisibility(View.GONE);
            conversationView.unreadView.setVisibility(View.GONE);
            conversationView.setBackgroundColor(ConversationSummaryView.defaultColor);
            conversationView.unreadView.setText("");
            conversationView.messageView.setTypeface(ConversationSummaryView.regularTypeface);
            // The unread highlight needs a non-blocked room whose last message came from the
            // partner and a count above 0.
            if (conversationView.conversation.getLastMessage() != null && !UserPreferences.isCurrentUserId(conversationView.conversation.getLastMessage().getFromUserId()) && unreadCount > 0) {
                conversationView.unreadView.setVisibility(View.VISIBLE);
                conversationView.setBackgroundColor(ConversationSummaryView.highlightColor);
                conversationView.unreadView.setText(String.valueOf(unreadCount));
                conversationView.messageView.setTypeface(ConversationSummaryView.semiboldTypeface);
            }
        }
        conversationView.messageView.setText("");
        conversationView.timeView.setText("");
        if (conversationView.conversation.getLastMessage() != null) {
            conversationView.messageView.setText(new SpannableString(TextFormatter.fromHtml(conversationView.conversation.getLastMessage().getText())));
            conversationView.messageView.setTextColor(Color.parseColor("#888888"));
            conversationView.timeView.setText(DateTimeUtils.formatIsoMessageTime(conversationView.conversation.getLastMessage().getUpdateAtTS()));
        }
        conversationView.nameView.setText("");
        // Shows the blank placeholder whenever the chat user is not loaded.
        conversationView.avatarView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        if (conversationView.conversation.getChatUser() != null) {
            conversationView.partnerName = conversationView.conversation.getChatUser().getFirstName();
            conversationView.nameView.setText(conversationView.partnerName + " " + conversationView.conversation.getChatUser().getLastName());
            ImageLoader.loadImage(conversationView.getContext(), conversationView.conversation.getChatUser().getProfilePic(), conversationView.avatarView);
        }
        conversationView.updateMessageStatus();
        // Typing replaces the preview with a purple 11 dp label and hides the status icon.
        // Otherwise the grey 12 dp preview comes back.
        if (conversationView.conversation.isTyping()) {
            conversationView.messageView.setText("typing...");
            conversationView.messageView.setTextColor(Color.parseColor("#b467df"));
            conversationView.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
            conversationView.statusIcon.setVisibility(View.GONE);
        } else {
            if (conversationView.conversation.getLastMessage() != null) {
                conversationView.messageView.setText(new SpannableString(TextFormatter.fromHtml(conversationView.conversation.getLastMessage().getText())));
            } else {
                conversationView.messageView.setText("");
            }
            conversationView.messageView.setTextColor(Color.parseColor("#888888"));
            conversationView.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            conversationView.updateMessageStatus();
        }
        return conversationView;
    }
}
