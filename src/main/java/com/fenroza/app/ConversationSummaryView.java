/*
 * Row view for one chat conversation: it inflates the summary card into itself, keeps its
 * subviews, and sends taps to the listener, a confirmation dialog or ChatActivity. The click
 * handlers and the two dialogs read conversation, partnerName, partnerUserId, roomId and position
 * directly, so these must be set before the user taps. setItemSelected switches the row into
 * selection mode, which shows the options bar and stops a tap from opening the chat.
 * updateMessageStatus and setOnlineStatus refresh the status icons from the conversation's last
 * message and from presence.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.chat.ChatActivity;
import com.rove.travel.app.R;

public final class ConversationSummaryView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Used in the dialog titles and messages and in the toasts the dialogs show.
     */
    String partnerName;
    ImageView avatarView;
    View blockView;
    ConversationActionListener listener;
    ChatRoom conversation;
    Context context;
    View deleteView;
    static int highlightColor = -1;
    static int defaultColor = Color.parseColor("#f2f2f2");
    View messageDataView;
    TextView messageView;
    TextView nameView;
    ImageView onlineStatusIcon;
    View optionsView;
    String partnerUserId;
    /**
     * Row index handed back through onItemClicked.
     */
    int position;
    static Typeface regularTypeface;
    /**
     * Selection mode flag, changed only through setItemSelected.
     */
    boolean selected;
    static Typeface semiboldTypeface;
    ImageView statusIcon;
    TextView timeView;
    View unfriendView;
    TextView unreadView;
    String roomId;

    public interface ConversationActionListener {
        void onSelectionChanged(boolean selected);

        void onItemClicked(int position, boolean selected);

        void onUnfriendRequested(String userId);

        void onBlockRequested();
    }

    public ConversationSummaryView(Context context, ConversationActionListener actionListener) {
        super(context);
        this.context = context;
        this.listener = actionListener;
        // The static typefaces are reassigned on every construction, so both fonts are loaded from
        // assets each time a row is created.
        semiboldTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Lato-Semibold.ttf");
        regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Lato-Regular.ttf");
        View view = LayoutInflater.from(context).inflate(R.layout.cardview_message_summary, this);
        this.messageView = (TextView) view.findViewById(R.id.c_message);
        this.timeView = (TextView) view.findViewById(R.id.c_timestamp);
        this.nameView = (TextView) view.findViewById(R.id.c_people_user_name);
        this.nameView.setTypeface(semiboldTypeface);
        this.avatarView = (ImageView) view.findViewById(R.id.feed_post_user_picture);
        this.unreadView = (TextView) view.findViewById(R.id.c_unread);
        this.statusIcon = (ImageView) view.findViewById(R.id.imageview_message_status);
        this.timeView.setTypeface(regularTypeface);
        this.unreadView.setTypeface(regularTypeface);
        this.blockView = view.findViewById(R.id.c_block_view);
        this.messageDataView = view.findViewById(R.id.c_message_data);
        this.unfriendView = view.findViewById(R.id.option_unfriend_view);
        this.deleteView = view.findViewById(R.id.option_delete_view);
        this.optionsView = view.findViewById(R.id.c_message_options);
        this.onlineStatusIcon = (ImageView) view.findViewById(R.id.imageview_online_status);
        View messageContainer = view.findViewById(R.id.c_message_layout);
        this.avatarView.setOnClickListener(this);
        this.unfriendView.setOnClickListener(this);
        this.deleteView.setOnClickListener(this);
        messageContainer.setOnClickListener(this);
        messageContainer.setOnLongClickListener(this);
        this.blockView.setOnClickListener(this);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.c_message_layout:
                this.listener.onItemClicked(this.position, this.selected);
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onClick(View view) {
        Intent chatIntent;
        switch (view.getId()) {
            case R.id.feed_post_user_picture:
            case R.id.c_message_layout:
                // Avatar and message taps share this path: the unread count is zeroed locally, the
                // listener learns the current selection state, and the chat opens only when the
                // row is not selected.
                this.conversation.setUnreadCount(0);
                this.listener.onSelectionChanged(this.selected);
                if (!this.selected) {
                    chatIntent = new Intent(getContext(), ChatActivity.class);
                    chatIntent.putExtra("argUserID", this.partnerUserId);
                    // The chat user model is attached only when the conversation has one; the user
                    // id extra is always sent.
                    if (this.conversation.getChatUser() != null) {
                        chatIntent.putExtra("ARG_CHAT_USER_MODEL", this.conversation.getChatUser());
                    }
                    getContext().startActivity(chatIntent);
                    return;
                }
                return;
            case R.id.option_unfriend_view:
                // Unfriend and delete only ask for confirmation here; the dialogs do the work when
                // the user answers yes.
                YesNoDialog yesNoDialog = new UnfriendDialog(this, getContext());
                yesNoDialog.setIconResource(R.drawable.dialog_block_confirmation);
                yesNoDialog.setTitle("Unfriend " + this.partnerName);
                yesNoDialog.setMessage("You both will not be able to chat with each other.\n\n Are you sure you want to remove " + this.partnerName + " as your friend?");
                yesNoDialog.show();
                return;
            case R.id.option_delete_view:
                yesNoDialog = new DeleteChatDialog(this, getContext());
                yesNoDialog.setIconResource(R.drawable.dialog_delete_confirmation);
                yesNoDialog.setTitle("Delete Chat");
                yesNoDialog.setMessage("This will delete the entire chat for you and " + this.partnerName + ". You both will continue to be friends.\n\n Are you sure you want to delete this chat?");
                yesNoDialog.show();
                return;
            case R.id.c_block_view:
                // A tap on the block view reports the row the same way a long press does.
                this.listener.onItemClicked(this.position, this.selected);
                return;
            default:
                return;
        }
    }

    final void updateMessageStatus() {
        // The tick icon shows only when the current user sent the last message. SENT and any
        // unknown status use the delivered icon, DELIVERED uses the received icon, SEEN uses the
        // read icon and ERROR uses the not-sent icon. A last message from the partner, or no
        // message at all, hides the icon.
        if (this.conversation.getLastMessage() != null) {
            if (UserPreferences.isCurrentUserId(this.conversation.getLastMessage().getFromUserId())) {
                this.statusIcon.setImageResource(R.drawable.message_delivered);
                this.statusIcon.setVisibility(VISIBLE);
                String status = this.conversation.getLastMessage().getStatus();
                if (MessageStatus.SENT.equals(status)) {
                    this.statusIcon.setImageResource(R.drawable.message_delivered);
                    return;
                } else if (MessageStatus.DELIVERED.equals(status)) {
                    this.statusIcon.setImageResource(R.drawable.message_received);
                    return;
                } else if (MessageStatus.SEEN.equals(status)) {
                    this.statusIcon.setImageResource(R.drawable.message_read);
                    return;
                } else if (MessageStatus.ERROR.equals(status)) {
                    this.statusIcon.setImageResource(R.drawable.message_not_send);
                    return;
                } else {
                    this.statusIcon.setImageResource(R.drawable.message_delivered);
                    return;
                }
            }
            this.statusIcon.setVisibility(GONE);
            return;
        }
        this.statusIcon.setVisibility(GONE);
    }

    public final void setItemSelected(boolean selected) {
        this.selected = selected;
        this.optionsView.setVisibility(selected ? VISIBLE : GONE);
    }

    public final void setOnlineStatus(boolean online) {
        // INVISIBLE keeps the icon's space when offline, so the row layout does not shift as
        // presence changes.
        this.onlineStatusIcon.setVisibility(online ? VISIBLE : INVISIBLE);
    }
}
