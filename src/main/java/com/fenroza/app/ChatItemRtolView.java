/*
 * Builds one chat row from the cardview_chat_item_rtol layout: three message slots sit next to a
 * circular profile picture, and each slot has a container, text, status icon and timestamp. It
 * follows ChatItemLtorView. The constructor inflates the layout into this view and caches the
 * children for other code to fill. A tap on the picture opens the account screen when the userId
 * field belongs to the current user and a profile screen otherwise. Detaching from the window
 * removes the Firebase listener from messageRef when one is set.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

public final class ChatItemRtolView extends RelativeLayout implements View.OnClickListener {


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.profile_picture) {
            // Only when the id differs from the current user's is it passed along, as the
            // "argUserID" extra to the profile screen.
            if (UserPreferences.isCurrentUserId(userId)) {
                Intent userAccountIntent = new Intent(getContext(), UserAccountActivity.class);
                getContext().startActivity(userAccountIntent);
            } else {
                Intent userProfileIntent = new Intent(getContext(), UserProfileActivity.class);
                userProfileIntent.putExtra("argUserID", userId);
                getContext().startActivity(userProfileIntent);
            }

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Skipped when no message reference was set; otherwise valueListener is removed so
        // database updates stop reaching a row that has left the window.
        if (messageRef != null) {
            messageRef.removeEventListener(valueListener);
        }
    }


    /**
     * Click handler that starts the post detail screen with postId as the "argPostId" extra, using
     * the Context of the row it holds.
     */
    final class OpenPostListener implements OnClickListener {
        final ChatItemRtolView chatItem;
        final String postId;

        OpenPostListener(ChatItemRtolView chatItem, String postId) {
            this.chatItem = chatItem;
            this.postId = postId;
        }

        @Override
        public void onClick(View view) {
            Intent postIntent = new Intent(chatItem.getContext(), PostDetailActivity.class);
            postIntent.putExtra("argPostId", postId);
            chatItem.getContext().startActivity(postIntent);
        }
    }

    RelativeLayout rootView;
    CircularImageView profilePicture;
    RelativeLayout messageLayout;

    View messageLayout1;
    EmojiconTextView message1;
    ImageView status1;
    TextView timestamp1;
    View messageLayout2;
    EmojiconTextView message2;
    ImageView status2;
    TextView timestamp2;

    View messageLayout3;
    EmojiconTextView message3;
    ImageView status3;
    TextView timestamp3;

     ChatMessage message;

    boolean isOwnMessage;

    DatabaseReference userRef;
    DatabaseReference messageRef;
    ValueEventListener valueListener;
    String userId;

    public ChatItemRtolView(Context context, boolean isOwnMessage) {
        super(context);
        this.isOwnMessage = isOwnMessage;

        // With this as the root, the inflated layout is attached to this view, so every lookup
        // below finds children inside this row.
        View view = LayoutInflater.from(context).inflate(R.layout.cardview_chat_item_rtol, this);

        rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        profilePicture = (CircularImageView) view.findViewById(R.id.profile_picture);
        profilePicture.setBorderWidth(4);


        // The row handles the picture's clicks itself, so onClick matches on the profile_picture
        // id.
        profilePicture.setOnClickListener(this);

        messageLayout = (RelativeLayout) view.findViewById(R.id.messageLayout);
        messageLayout1 = view.findViewById(R.id.measage_layout1);
        message1 = (EmojiconTextView) view.findViewById(R.id.message1);
        timestamp1 = (TextView) view.findViewById(R.id.timestamp1);
        status1 = (ImageView) view.findViewById(R.id.imageview_message_status1);

        messageLayout2 = view.findViewById(R.id.measage_layout2);
        message2 = (EmojiconTextView) view.findViewById(R.id.message2);
        timestamp2 = (TextView) view.findViewById(R.id.timestamp2);
        status2 = (ImageView) view.findViewById(R.id.imageview_message_status2);

        // The third slot has no counterpart in ChatItemLtorView, which caches only two.
        messageLayout3 = view.findViewById(R.id.measage_layout3);
        message3 = (EmojiconTextView) view.findViewById(R.id.message3);
        timestamp3 = (TextView) view.findViewById(R.id.timestamp3);
        status3 = (ImageView) view.findViewById(R.id.imageview_message_status3);


    }

    /**
     * Takes ChatItemLtorView's interface, so both row types accept the same listener type.
     */
    public void setRedirectionListener(ChatItemLtorView.RedirectionListener redirectionListener) {
        this.redirectionListener = redirectionListener;
    }

    private ChatItemLtorView.RedirectionListener redirectionListener;
}
