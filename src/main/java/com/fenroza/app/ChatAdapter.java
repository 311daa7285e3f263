/*
 * Adapts a list of ChatMessage objects into chat rows, using ChatItemRtolView for messages whose
 * sender UserPreferences reports as the current user and ChatItemLtorView for all others. getView
 * does all the binding. It picks the bubble drawable and margins by comparing the sender with the
 * previous row's sender, and turns the message text into HTML with a link around the extracted
 * URL. It then shows the text in one of several layouts chosen by its encoded length, sets the
 * profile image and delivery icons, and fills an optional post preview. getViewTypeCount and
 * getItemViewType must agree with that branch so that a reused convertView can be cast to the
 * right class.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.datamodel.PostData;
import com.fenroza.app.datamodel.Topic;
import com.rove.travel.app.R;

import java.util.List;

public final class ChatAdapter extends BaseAdapter {
	private Context context;
	private String currentUserId;
	/**
	 * Empty default implementation of the listener interface. It is handed to an item view only
	 * when getView creates a new one, so replacing this field later affects only views built after
	 * the change.
	 */
	ChatItemLtorView.RedirectionListener redirectionListener = new ChatItemLtorView.RedirectionListener() {};
	/**
	 * getCount and getItem read this list on every call, so rows reflect whatever it holds when
	 * the list view asks.
	 */
	public List<ChatMessage> messages;
	/**
	 * Profile image URL loaded for rows whose item reports it is not the current user's message.
	 */
	public String defaultImageUrl;

	public ChatAdapter(Context context, String currentUserId, List<ChatMessage> messages, String defaultImageUrl) {
		this.currentUserId = currentUserId;
		this.context = context;
		this.messages = messages;
		this.defaultImageUrl = defaultImageUrl;
	}

	@Override
	public final int getViewTypeCount() {
		// There are two view types, 0 for the current user's messages and 1 for everyone else's.
		// The list view only hands back a convertView of the same type, which is what lets getView
		// cast it without checking.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		// This uses the same isCurrentUserId test as getView; if the two ever disagreed, a reused
		// view of the wrong class would reach the cast in getView.
		ChatMessage message = (ChatMessage) getItem(position);
		String messageFromUserID = message.getFromUserId();
		boolean isOwnMessage = UserPreferences.isCurrentUserId(messageFromUserID);

		return isOwnMessage ? 0 : 1;
	}

	@Override
	public final int getCount() {
		return messages.size();
	}

	@Override
	public final Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list; getView also reads
		// position - 1 for every row after the first.
		return messages.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are inserted or removed;
		// hasStableIds returns false to match.
		return position;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	/**
	 * Binds one row in a fixed order: it gets or reuses the view, then sets bubble and margins,
	 * timestamps, text, profile image and status icons. It then detaches the listener and fills or
	 * hides the post preview. Each step overwrites the state it touches, because a reused view
	 * still holds the last message bound to it.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage message = (ChatMessage) getItem(position);
		// The previous message is null for the first row; it decides whether this bubble continues
		// a run from the same sender.
		ChatMessage prevMessage = position == 0 ? null : (ChatMessage) getItem(position - 1);
		String messageFromUserID = message.getFromUserId();
		boolean isOwnMessage = UserPreferences.isCurrentUserId(messageFromUserID);


		if (isOwnMessage) {
			ChatItemRtolView myChatItem = null;
			// A new view gets redirectionListener here; a reused view keeps whichever listener it
			// got when it was created.
			if (convertView != null) {
				myChatItem = (ChatItemRtolView) convertView;
			} else {
				myChatItem = new ChatItemRtolView(context, isOwnMessage);
				myChatItem.setRedirectionListener(redirectionListener);
			}
			String defaultImageUrlMy = this.defaultImageUrl;
			myChatItem.message = message;
			// Fresh params are made on every bind, so margins from a previous message on a
			// recycled view never carry over.
			RelativeLayout.LayoutParams chatItemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout.LayoutParams imageStatusLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 16 dp is converted to pixels: at density 2.0 each status icon becomes (int)(16 *
			// 2.0) = 32 px square. The bubble and icon margins below go straight to setMargins,
			// which takes pixels, so density does not scale them.
			int imageSizeWidth = (int) (16 * myChatItem.getContext().getResources().getDisplayMetrics().density);
			imageStatusLayout.width = imageSizeWidth;
			int imageSizeHeight = (int) (16 * myChatItem.getContext().getResources().getDisplayMetrics().density);
			imageStatusLayout.height = imageSizeHeight;

			ImageView imageView = (ImageView) myChatItem.findViewById(R.id.iv_bg_bubble);

			// If the previous row has the same sender, the bubble uses the consecutive drawable
			// with margins (60, 0, 24, 0) and a 16 px icon margin. For a different sender or the
			// first row, it uses the plain drawable with margins (60, 10, 10, 0) and a 28 px icon
			// margin.
			if (prevMessage != null) {
				if (message.getFromUserId().equals(prevMessage.getFromUserId())) {
					imageView.setBackgroundResource(R.drawable.meetup_balloon_purple_right_consecutiveone_3x);
					chatItemLayoutParams.setMargins(60, 0, 24, 0);
					imageStatusLayout.setMargins(0, 0, 16, 0);
					myChatItem.status1.setLayoutParams(imageStatusLayout);
					myChatItem.status2.setLayoutParams(imageStatusLayout);
					myChatItem.status3.setLayoutParams(imageStatusLayout);
				} else {
					imageView.setBackgroundResource(R.drawable.meetup_balloon_purple_right_3x);
					chatItemLayoutParams.setMargins(60, 10, 10, 0);
					imageStatusLayout.setMargins(0, 0, 28, 0);
					myChatItem.status1.setLayoutParams(imageStatusLayout);
					myChatItem.status2.setLayoutParams(imageStatusLayout);
					myChatItem.status3.setLayoutParams(imageStatusLayout);
				}
			} else {
				imageView.setBackgroundResource(R.drawable.meetup_balloon_purple_right_3x);
				chatItemLayoutParams.setMargins(60, 10, 10, 0);
				imageStatusLayout.setMargins(0, 0, 28, 0);
				myChatItem.status1.setLayoutParams(imageStatusLayout);
				myChatItem.status2.setLayoutParams(imageStatusLayout);
				myChatItem.status3.setLayoutParams(imageStatusLayout);

			}
			myChatItem.rootView.setLayoutParams(chatItemLayoutParams);

			// This mutates messageLayout's existing layout params to wrap content both ways, so
			// messageLayout must already have params from its layout.
			myChatItem.messageLayout.getLayoutParams().height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
			myChatItem.messageLayout.getLayoutParams().width = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;

			myChatItem.userId = myChatItem.message.getFromUserId();
			myChatItem.isOwnMessage = UserPreferences.isCurrentUserId(myChatItem.userId);
			// The time is formatted once and written to all three timestamps, since only one of
			// the three text layouts ends up visible.
			String formattedTime = DateTimeUtils.formatIsoMessageTime(myChatItem.message.getCreatedAtTS());
			myChatItem.timestamp1.setText(formattedTime);
			myChatItem.timestamp2.setText(formattedTime);
			myChatItem.timestamp3.setText(formattedTime);

			// All three layouts start hidden; the if/else chain below shows exactly one.
			myChatItem.messageLayout1.setVisibility(View.GONE);
			myChatItem.messageLayout2.setVisibility(View.GONE);
			myChatItem.messageLayout3.setVisibility(View.GONE);

			// wrap a detected URL in an anchor tag
			String originalMessage = myChatItem.message.getText();

			// The URL and the whole message are both HTML-encoded, so the encoded URL still
			// matches inside the encoded text. For example, "?a=1&b=2" becomes "?a=1&amp;b=2" in
			// both. replace() wraps every occurrence of the URL.
			if (TextFormatter.containsUrl(originalMessage)) {
				String originalUrl = TextUtils.htmlEncode(TextFormatter.extractUrl(originalMessage));
				originalMessage = TextUtils.htmlEncode(originalMessage);
				String url = "<a href=\"" + originalUrl + "\">" + originalUrl + "</a>";
				originalMessage = originalMessage.replace(originalUrl, url);
			} else {
				originalMessage = TextUtils.htmlEncode(originalMessage);
			}

			// Newlines become <br/> only after encoding; doing it earlier would escape the tags
			// into literal text.
			originalMessage = originalMessage.replace("\n", "<br/>");
			// Runs of spaces would collapse in HTML. Triples are replaced before pairs, so 5
			// spaces become two &#160;.
			originalMessage = originalMessage.replace("   ", "&#160;");
			originalMessage = originalMessage.replace("  ", "&#160;");

			// Thresholds count encoded characters, so entities and an inserted anchor count in
			// full: "Tom & Jerry" (11) becomes "Tom &amp; Jerry" (15). Multi-line text goes to
			// message3 with one more <br/>, so "a\nb" becomes "a<br/>b<br/>". Otherwise up to 23
			// characters goes to message1, 24 to 38 to message3, and anything longer to message2.
			if (originalMessage.contains("<br/>")) {
				originalMessage = originalMessage + "<br/>";
				myChatItem.messageLayout3.setVisibility(View.VISIBLE);
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(myChatItem.getContext(), myChatItem.message3, TextFormatter.fromHtml(originalMessage));
				myChatItem.message3.requestLayout();
				myChatItem.message3.invalidate();

			} else if (originalMessage.length() <= 23) {
				myChatItem.messageLayout1.setVisibility(View.VISIBLE);
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(myChatItem.getContext(), myChatItem.message1, s);
				myChatItem.message1.requestLayout();
				myChatItem.message1.invalidate();
			} else if (originalMessage.length() <= 38) {
				myChatItem.messageLayout3.setVisibility(View.VISIBLE);
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(myChatItem.getContext(), myChatItem.message3, s);
				myChatItem.message3.requestLayout();
				myChatItem.message3.invalidate();
			} else {
				myChatItem.messageLayout2.setVisibility(View.VISIBLE);
				// Text over 38 encoded characters gets a run of non-breaking spaces appended
				// before parsing, which adds width after its last word.
				originalMessage = originalMessage + " &#160; &#160; &#160; &#160; &#160; &#160; &#160; &#160; &#160;&#160;";
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(myChatItem.getContext(), myChatItem.message2, s);
				myChatItem.message2.requestLayout();
				myChatItem.message2.invalidate();
			}

			// Own messages load the picture stored under profile_picture, or an empty string when
			// it is absent, and show all three status icons. Otherwise defaultImageUrl is loaded
			// and the icons are hidden.
			if (myChatItem.isOwnMessage) {
				SharedPreferences myPreferences = UserPreferences.getSharedPreferences();
				String myProfilePicture = myPreferences.getString("profile_picture", "");
				ImageLoader.loadImage(myChatItem.getContext(), myProfilePicture, myChatItem.profilePicture);
				myChatItem.status1.setVisibility(View.VISIBLE);
				myChatItem.status2.setVisibility(View.VISIBLE);
				myChatItem.status3.setVisibility(View.VISIBLE);

				// SENT maps to message_delivered, RECEIVED or DELIVERED to message_received, SEEN
				// to message_read, and ERROR to message_not_send. Any other status sets no image,
				// so a reused view keeps the icon it had.
				if (MessageStatus.SENT.equals(myChatItem.message.getStatus())) {
					myChatItem.status1.setImageResource(R.drawable.message_delivered);
					myChatItem.status2.setImageResource(R.drawable.message_delivered);
					myChatItem.status3.setImageResource(R.drawable.message_delivered);
				} else if (MessageStatus.RECEIVED.equals(myChatItem.message.getStatus()) || MessageStatus.DELIVERED.equals(myChatItem.message.getStatus())) {
					myChatItem.status1.setImageResource(R.drawable.message_received);
					myChatItem.status2.setImageResource(R.drawable.message_received);
					myChatItem.status3.setImageResource(R.drawable.message_received);
				} else if (MessageStatus.SEEN.equals(myChatItem.message.getStatus())) {
					myChatItem.status1.setImageResource(R.drawable.message_read);
					myChatItem.status2.setImageResource(R.drawable.message_read);
					myChatItem.status3.setImageResource(R.drawable.message_read);
					// For a seen message, valueListener is detached from messageRef when both are
					// set.
					if (myChatItem.messageRef != null && myChatItem.valueListener != null) {
						myChatItem.messageRef.removeEventListener(myChatItem.valueListener);
					}
				} else if (MessageStatus.ERROR.equals(myChatItem.message.getStatus())) {
					myChatItem.status1.setImageResource(R.drawable.message_not_send);
					myChatItem.status2.setImageResource(R.drawable.message_not_send);
					myChatItem.status3.setImageResource(R.drawable.message_not_send);
				}
			} else {
				ImageLoader.loadImage(myChatItem.getContext(), defaultImageUrlMy, myChatItem.profilePicture);
				myChatItem.status1.setVisibility(View.GONE);
				myChatItem.status2.setVisibility(View.GONE);
				myChatItem.status3.setVisibility(View.GONE);
			}
			// Independently of status, valueListener is detached from messageRef on every bind
			// where messageRef is set.
			if (myChatItem.messageRef != null) {
				myChatItem.messageRef.removeEventListener(myChatItem.valueListener);
			}

			View postPreviewLayout = myChatItem.findViewById(R.id.chat_preview_layout);
			// The preview is hidden first so a reused view never shows the previous message's
			// post; it becomes visible only when this message carries one.
			postPreviewLayout.setVisibility(View.GONE);
			if (myChatItem.message.getPost() == null) {
				postPreviewLayout.setVisibility(View.GONE);
			} else {
				PostData postData = myChatItem.message.getPost();
				postPreviewLayout.setVisibility(View.VISIBLE);
				String postId = postData.id;
				String postTitle = postData.title;
				String postText = postData.text;
				String postPreviewSource = postData.previewSource;
				String postPreviewImage = postData.previewImageUrl;
				String postImage = postData.imageUrl;
				boolean postIsVideo = postData.isVideo;
				// topic and every string read here must be non-null, since they are dereferenced
				// and measured with length() without checks.
				Topic topic = postData.topic;
				String postTopicTitle = topic.title;
				String postTopicImage = topic.imageUrl;

				TextView postTitleTextView = (TextView) myChatItem.findViewById(R.id.chat_preview_post_title);
				TextView postTextTextView = (TextView) myChatItem.findViewById(R.id.chat_preview_post_text);
				TextView postPreviewSourceTextView = (TextView) myChatItem.findViewById(R.id.chat_preview_post_source);
				ImageView postPreviewImageView = (ImageView) myChatItem.findViewById(R.id.chat_preview_image);
				ImageView postPlayButtontImageView = (ImageView) myChatItem.findViewById(R.id.chat_preview_play_icon);

				if (postTitle.length() > 0) {
					postTitleTextView.setText(postTitle);
					postTitleTextView.setVisibility(View.VISIBLE);
				} else {
					postTitleTextView.setVisibility(View.GONE);
				}

				if (postText.length() > 0) {
					postTextTextView.setText(postText);
					postTextTextView.setVisibility(View.VISIBLE);
				} else {
					postTextTextView.setVisibility(View.GONE);
				}

				// The source line falls back to the topic title when previewSource is empty.
				if (postPreviewSource.length() > 0) {
					postPreviewSourceTextView.setText(postPreviewSource);
				} else {
					postPreviewSourceTextView.setText(postTopicTitle);
				}

				postPlayButtontImageView.setVisibility(postIsVideo ? View.VISIBLE : View.GONE);

				// The image is chosen in order: imageUrl, then previewImageUrl, then the topic's
				// imageUrl, which is loaded even when empty.
				if (postImage.length() > 0) {
					ImageLoader.loadImage(myChatItem.getContext(), postImage, postPreviewImageView);
				} else {
					if (postPreviewImage.length() > 0) {
						ImageLoader.loadImage(myChatItem.getContext(), postPreviewImage, postPreviewImageView);
					} else {
						ImageLoader.loadImage(myChatItem.getContext(), postTopicImage, postPreviewImageView);
					}
				}

				// A new OpenPostListener carrying this postId replaces the click listener on every
				// bind, so a reused view opens the current post.
				postPreviewLayout.setOnClickListener(myChatItem.new OpenPostListener(myChatItem, postId));
			}
			return myChatItem;
		} else {
			// Same binding order as above for ChatItemLtorView, with mirrored margins and two text
			// layouts and two status icons instead of three.
			ChatItemLtorView otherChatItem = null;
			if (convertView != null) {
				otherChatItem = (ChatItemLtorView) convertView;
			} else {
				otherChatItem = new ChatItemLtorView(context, isOwnMessage);
				otherChatItem.setRedirectionListener(redirectionListener);
			}
			String defaultImageUrlOther = this.defaultImageUrl;
			otherChatItem.message = message;
			RelativeLayout.LayoutParams chatItemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			ImageView imageView = (ImageView) otherChatItem.findViewById(R.id.iv_bg_bubble);

			// A run from the same sender gets the consecutive white drawable, margins (24, 0, 60,
			// 0) and 16 px left padding on both text layouts. A new sender or the first row gets
			// margins (10, 10, 60, 0) and 28 px padding.
			if (prevMessage != null) {
				if (message.getFromUserId().equals(prevMessage.getFromUserId())) {
					imageView.setBackgroundResource(R.drawable.meetup_balloon_white_left_consecutiveone_3x);
					chatItemLayoutParams.setMargins(24, 0, 60, 0);
					otherChatItem.messageLayout1.setPadding(16, 0, 0, 0);
					otherChatItem.messageLayout2.setPadding(16, 0, 0, 0);
				} else {
					imageView.setBackgroundResource(R.drawable.meetup_balloon_white_left_3x);
					chatItemLayoutParams.setMargins(10, 10, 60, 0);
					otherChatItem.messageLayout1.setPadding(28, 0, 0, 0);
					otherChatItem.messageLayout2.setPadding(28, 0, 0, 0);
				}
			} else {
				imageView.setBackgroundResource(R.drawable.meetup_balloon_white_left_3x);
				chatItemLayoutParams.setMargins(10, 10, 60, 0);
				otherChatItem.messageLayout1.setPadding(28, 0, 0, 0);
				otherChatItem.messageLayout2.setPadding(28, 0, 0, 0);
			}
			otherChatItem.rootView.setLayoutParams(chatItemLayoutParams);

			otherChatItem.messageLayout.getLayoutParams().height = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;
			otherChatItem.messageLayout.getLayoutParams().width = android.widget.LinearLayout.LayoutParams.WRAP_CONTENT;

			otherChatItem.userId = otherChatItem.message.getFromUserId();
			otherChatItem.isOwnMessage = UserPreferences.isCurrentUserId(otherChatItem.userId);
			otherChatItem.timestamp1.setText(DateTimeUtils.formatIsoMessageTime(otherChatItem.message.getCreatedAtTS()));
			otherChatItem.timestamp2.setText(DateTimeUtils.formatIsoMessageTime(otherChatItem.message.getCreatedAtTS()));

			// Both layouts start hidden; the check below shows exactly one.
			otherChatItem.messageLayout1.setVisibility(View.GONE);
			otherChatItem.messageLayout2.setVisibility(View.GONE);

			String originalMessage = otherChatItem.message.getText();

			if (TextFormatter.containsUrl(originalMessage)) {
				String originalUrl = TextUtils.htmlEncode(TextFormatter.extractUrl(originalMessage));
				originalMessage = TextUtils.htmlEncode(originalMessage);
				String url = "<a href=\"" + originalUrl + "\">" + originalUrl + "</a>";
				originalMessage = originalMessage.replace(originalUrl, url);
			} else {
				originalMessage = TextUtils.htmlEncode(originalMessage);
			}

			originalMessage = originalMessage.replace("\n", "<br/>");
			originalMessage = originalMessage.replace("   ", "&#160;");
			originalMessage = originalMessage.replace("  ", "&#160;");

			// Layout numbering here differs from the own-message branch. Short (≤23 encoded chars)
			// or multi-line text goes to messageLayout2, and longer text goes to messageLayout1
			// with six &#160; appended.
			if (originalMessage.length() <= 23 || originalMessage.contains("<br/>")) {
				otherChatItem.messageLayout2.setVisibility(View.VISIBLE);
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(otherChatItem.getContext(), otherChatItem.message2, s);
				otherChatItem.message2.requestLayout();
				otherChatItem.message2.invalidate();

			} else {
				otherChatItem.messageLayout1.setVisibility(View.VISIBLE);
				originalMessage = originalMessage + " &#160; &#160; &#160; &#160; &#160; &#160;";
				SpannableString s = new SpannableString(TextFormatter.fromHtml(originalMessage));
				ViewUtils.setSpannedText(otherChatItem.getContext(), otherChatItem.message1, s);
				otherChatItem.message1.requestLayout();
				otherChatItem.message1.invalidate();

			}

			// Profile image, status icon mapping and listener removal follow the same rules as the
			// branch above, applied to status2 and status1.
			if (otherChatItem.isOwnMessage) {
				SharedPreferences myPreferences = UserPreferences.getSharedPreferences();
				String myProfilePicture = myPreferences.getString("profile_picture", "");
				ImageLoader.loadImage(otherChatItem.getContext(), myProfilePicture, otherChatItem.profilePicture);
				otherChatItem.status2.setVisibility(View.VISIBLE);
				otherChatItem.status1.setVisibility(View.VISIBLE);

				if (MessageStatus.SENT.equals(otherChatItem.message.getStatus())) {
					otherChatItem.status2.setImageResource(R.drawable.message_delivered);
					otherChatItem.status1.setImageResource(R.drawable.message_delivered);
				} else if (MessageStatus.RECEIVED.equals(otherChatItem.message.getStatus()) || MessageStatus.DELIVERED.equals(otherChatItem.message.getStatus())) {
					otherChatItem.status2.setImageResource(R.drawable.message_received);
					otherChatItem.status1.setImageResource(R.drawable.message_received);
				} else if (MessageStatus.SEEN.equals(otherChatItem.message.getStatus())) {
					otherChatItem.status2.setImageResource(R.drawable.message_read);
					otherChatItem.status1.setImageResource(R.drawable.message_read);
					if (otherChatItem.messageRef != null && otherChatItem.valueListener != null) {
						otherChatItem.messageRef.removeEventListener(otherChatItem.valueListener);
					}
				} else if (MessageStatus.ERROR.equals(otherChatItem.message.getStatus())) {
					otherChatItem.status2.setImageResource(R.drawable.message_not_send);
					otherChatItem.status1.setImageResource(R.drawable.message_not_send);
				}
			} else {
				ImageLoader.loadImage(otherChatItem.getContext(), defaultImageUrlOther, otherChatItem.profilePicture);
				otherChatItem.status2.setVisibility(View.GONE);
				otherChatItem.status1.setVisibility(View.GONE);
			}
			if (otherChatItem.messageRef != null) {
				otherChatItem.messageRef.removeEventListener(otherChatItem.valueListener);
			}

			View postPreviewLayout = otherChatItem.findViewById(R.id.chat_preview_layout);
			// The preview is filled exactly as in the own-message branch, including the image
			// fallback order and the non-null requirements on postData and topic.
			postPreviewLayout.setVisibility(View.GONE);
			if (otherChatItem.message.getPost() == null) {
				postPreviewLayout.setVisibility(View.GONE);
			} else {
				PostData postData = otherChatItem.message.getPost();
				postPreviewLayout.setVisibility(View.VISIBLE);
				String postId = postData.id;
				String postTitle = postData.title;
				String postText = postData.text;
				String postPreviewSource = postData.previewSource;
				String postPreviewImage = postData.previewImageUrl;
				String postImage = postData.imageUrl;
				boolean postIsVideo = postData.isVideo;
				Topic topic = postData.topic;
				String postTopicTitle = topic.title;
				String postTopicImage = topic.imageUrl;

				TextView postTitleTextView = (TextView) otherChatItem.findViewById(R.id.chat_preview_post_title);
				TextView postTextTextView = (TextView) otherChatItem.findViewById(R.id.chat_preview_post_text);
				TextView postPreviewSourceTextView = (TextView) otherChatItem.findViewById(R.id.chat_preview_post_source);
				ImageView postPreviewImageView = (ImageView) otherChatItem.findViewById(R.id.chat_preview_image);
				ImageView postPlayButtontImageView = (ImageView) otherChatItem.findViewById(R.id.chat_preview_play_icon);

				if (postTitle.length() > 0) {
					postTitleTextView.setText(postTitle);
					postTitleTextView.setVisibility(View.VISIBLE);
				} else {
					postTitleTextView.setVisibility(View.GONE);
				}

				if (postText.length() > 0) {
					postTextTextView.setText(postText);
					postTextTextView.setVisibility(View.VISIBLE);
				} else {
					postTextTextView.setVisibility(View.GONE);
				}

				if (postPreviewSource.length() > 0) {
					postPreviewSourceTextView.setText(postPreviewSource);
				} else {
					postPreviewSourceTextView.setText(postTopicTitle);
				}

				postPlayButtontImageView.setVisibility(postIsVideo ? View.VISIBLE : View.GONE);

				if (postImage.length() > 0) {
					ImageLoader.loadImage(otherChatItem.getContext(), postImage, postPreviewImageView);
				} else {
					if (postPreviewImage.length() > 0) {
						ImageLoader.loadImage(otherChatItem.getContext(), postPreviewImage, postPreviewImageView);
					} else {
						ImageLoader.loadImage(otherChatItem.getContext(), postTopicImage, postPreviewImageView);
					}
				}
				postPreviewLayout.setOnClickListener(otherChatItem.new OpenPostListener(otherChatItem, postId));
			}

			return otherChatItem;
		}
	}
}
