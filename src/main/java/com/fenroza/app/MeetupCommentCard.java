/*
 * A comment bubble view for view types 0 and 1 of MeetupChatAdapter. bind fills it in several
 * steps: the avatar; the name; the message text, with one extracted URL turned into a link,
 * padding added, and mention spans applied; and the relative timestamp. When online status display
 * is on, bind also attaches a Firebase listener to the author's status node, replacing any earlier
 * one. onDetachedFromWindow removes that listener, and the listener also removes itself after its
 * first non-null value.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

/**
 * Comment bubble; isOwnMessage picks the right-hand layout, which the adapter passes for the current user's
 * messages, or the left-hand one.
 */
public final class MeetupCommentCard extends FrameLayout implements View.OnClickListener {
	ImageView onlineIndicator;
	/**
	 * Set by bind and read by onClick. bind also reads it through this.message, because a local
	 * String of the same name hides it there.
	 */
	private MessageStatus message;
	private CircularImageView avatarView;
	private TextView nameView;
	private TextView messageView;
	private TextView timestampView;
	DatabaseReference statusRef;
	ValueEventListener statusListener;

	public MeetupCommentCard(Context context, boolean isOwnMessage) {
		super(context);
		LayoutInflater.from(context).inflate(isOwnMessage ? R.layout.meetup_comment_card_right : R.layout.meetup_comment_card_left, this);
		avatarView = (CircularImageView) findViewById(R.id.imageview_place_conv_user_profile_picture);
		avatarView.setBorderWidth(4);
		avatarView.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.textview_place_conv_user_name);
		messageView = (TextView) findViewById(R.id.textview_place_conv_message);
		timestampView = (TextView) findViewById(R.id.textview_place_conv_timestamp);
		onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);
	}

	@Override
	public final void onClick(View view) {
		// Only the avatar registers this listener. Tapping the current user's own avatar does
		// nothing.
		if (view.getId() == R.id.imageview_place_conv_user_profile_picture && !UserPreferences.isCurrentUserId(message.getUserId())) {
			Intent intent = new Intent(getContext(), UserProfileActivity.class);
			intent.putExtra("argUserID", message.getUserId());
			getContext().startActivity(intent);
		}
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching makes the same removeEventListener call that bind makes before it replaces statusRef.
		if (statusRef != null) {
			statusRef.removeEventListener(statusListener);
		}
	}

	/**
	 * Uses GONE when offline, whereas OnlineStatusListener uses INVISIBLE for MatchedUserCard.
	 */
	public final void setOnlieStatus(boolean online) {
		onlineIndicator.setVisibility(online ? View.VISIBLE : View.GONE);
	}

	public final void bind(MessageStatus messageStatus) {
		Context context = getContext();
		message = messageStatus;
		ImageLoader.loadImage(context, messageStatus.getUserPic(), avatarView);
		
		nameView.setText(messageStatus.getName());
		
		String message = messageStatus.getMessage();
		// Only the URL that extractUrl returns is wrapped in an anchor. String.replace wraps every
		// occurrence of that exact text.
		if(TextFormatter.containsUrl(message)) {
			String url = TextFormatter.extractUrl(message);
			message = message.replace(url, "<a href=\""+url+"\">"+url+"</a>");
		}
		
		// Non-breaking spaces (&#160;) pad the end of the text: ten for the current user's
		// messages, five for others.
		SpannableString text = UserPreferences.isCurrentUserId(messageStatus.getUserId()) 
							? new SpannableString(TextFormatter.fromHtml((new StringBuilder()).append(message).append(" &#160; &#160; &#160; &#160; &#160; &#160; &#160; &#160; &#160;&#160;").toString()))
							: new SpannableString(TextFormatter.fromHtml((new StringBuilder()).append(message).append(" &#160; &#160; &#160; &#160;&#160;").toString()));
		text = MentionSpanBuilder.build(getContext(), text, " meetup comment ", messageStatus.getId(), messageStatus.getMentions());
		ViewUtils.setSpannedText(context, messageView, text);
		

		messageView.requestLayout();
		messageView.invalidate();
		// this.message is the MessageStatus field, not the local String declared above.
		String timestamp = this.message.getTimestampStr();
		timestampView.setText(DateTimeUtils.formatTimeAgo(timestamp));
		if (UserPreferences.isShowOnlineStatus()) {
			if (statusRef != null) {
				statusRef.removeEventListener(statusListener);
			}
			// The dot is hidden until the new reference reports a status.
			setOnlieStatus(false);
			statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl(new StringBuilder("https://chat-db.example/users/").append(this.message.getUserId()).append("/status").toString());
			statusListener = new ValueEventListener() {
				@Override
				public final void onDataChange(DataSnapshot dataSnapshot) {
					if (dataSnapshot.getValue() != null) {
						// bind may have replaced statusRef since this listener was added. A
						// snapshot from any other reference therefore leaves the dot unchanged,
						// but the listener still removes itself.
						if (statusRef.getRef().equals(dataSnapshot.getRef())) {
							setOnlieStatus("Online".equals(dataSnapshot.getValue().toString()));
						}
						// After the first non-null snapshot the listener passes itself to
						// removeEventListener, unlike OnlineStatusListener.
						statusRef.removeEventListener(statusListener);
					}
				}

				@Override
				public final void onCancelled(DatabaseError databaseError) {
					// A cancelled read, for example one denied by database rules, is shown as
					// offline.
					setOnlieStatus(false);
				}
			};
			statusRef.addValueEventListener(statusListener);
			return;
		}
		onlineIndicator.setVisibility(View.GONE);
	}
}
