/*
 * Binds a Gson array of notification objects to RecyclerView rows, each row a NotificationCardView
 * built in code rather than inflated. onCreateItemViewHolder makes a full-width card, and
 * onBindItemViewHolder reads the notification at that position. From its "type" string it picks
 * either a logo header or a sender header, fills an optional post or meetup preview, and sets the
 * timestamp, the HTML message and the read or unread styling. The array passed to the constructor
 * is kept by reference in the public items field. addItems appends to that same array and
 * refreshes every row, and getContentItemCount reports its size.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.util.Arrays;

public class NotificationAdapter extends BaseRecyclerAdapter {
    /**
     * Handed to every card created in onCreateItemViewHolder, so all rows report reads to the same
     * listener.
     */
    private NotificationCardView.NotificationReadListener listener;
    /**
     * Row positions index directly into this array, so any change to it must be followed by a
     * notify call on the adapter.
     */
    public JsonArray items;
    private Context context;

    public NotificationAdapter(Context context, JsonArray items, NotificationCardView.NotificationReadListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Uses the context given to the constructor, not the parent's, to build the card.
        NotificationCardView itemView = new NotificationCardView(context, listener);

        // Full row width and content height, so a card grows with a long message instead of being
        // clipped.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(params);

        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; binding gets
        // the card back through holder.itemView.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(itemView) {
        };
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        NotificationCardView card = (NotificationCardView) holder.itemView;
        // Each element must be a JSON object, or this cast throws ClassCastException.
        card.notification = (JsonObject) items.get(position);
        final String userId;
        final String picture;
        // Gson's get returns null for a missing member, so "type" and "count" must be present on
        // every notification or these lines throw.
        card.notificationType = card.notification.get("type").getAsString();
        card.mergeCount = card.notification.get("count").getAsInt();

        // Types outside NotificationTypes.allNotificationTypes skip all binding below and hide the
        // card's layout instead.
        boolean validNotif = Arrays.asList(NotificationTypes.allNotificationTypes).contains(card.notificationType);

        if (validNotif) {
            card.notificationLayout.setVisibility(View.VISIBLE);

            // These types get the logo picture, an empty label and the offline indicator, and
            // never read from_user.
            if("FIRST_NOTIF".equals(card.notificationType) || "COLLEGE_UNLOCKED".equals(card.notificationType) ||
                    "FB_EXISTING_FRIENDS".equals(card.notificationType) ||  "MCP_ADD_DESC".equals(card.notificationType) ||
                    "FENROZA_POST".equals(card.notificationType) || "DISCOVERY_TAB".equals(card.notificationType) ||
                    "FRIENDS_TAB".equals(card.notificationType) || "HOME_TAB".equals(card.notificationType) ||
                    "FENROZA_HASHTAG".equals(card.notificationType) || "SETTINGS_TAB".equals(card.notificationType) ||
                    "RECOS_FOR_YOU".equals(card.notificationType) || "SET_BIO".equals(card.notificationType) ||
                    "FENROZA_MEETUP".equals(card.notificationType) || "CREATE_POST_RECO".equals(card.notificationType)){

                card.userPicture.setImageResource(R.drawable.fenroza_logo);
                card.label = "";
                card.isSelected = true;
                card.setOnlineStatus(false);

            } else {
                // When from_user is JSON null, this bind leaves the picture, label and online
                // indicator unchanged.
                if(!(card.notification.get("from_user") instanceof JsonNull)){
                    JsonObject from_user = card.notification.getAsJsonObject("from_user");
                    userId = from_user.get("id").getAsString();
                    picture = from_user.get("profile_picture").getAsString();
                    card.label = from_user.get("first_name").getAsString() + " " + from_user.get("last_name").getAsString();

                    // The blank placeholder is shown first so the row does not display a previous
                    // sender's picture while the new one loads.
                    card.userPicture.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                    ImageLoader.loadImage(card.getContext(), picture, card.userPicture);

                    boolean isOnline = from_user.get("is_online").getAsBoolean();
                    card.setOnlineStatus(isOnline);
                }
            }

            // Written to postTypeView for every valid type below, so rows without a preview end up
            // with empty text.
            String post_description = "";

            // Types that may carry a preview. Some of them are also in the logo list above, so
            // they get both the logo header and a preview.
            if ("FOLLOW_POST".equals(card.notificationType) || "FRIEND_CREATED_POST".equals(card.notificationType)
                    || "COMMENT_ON_POST".equals(card.notificationType) || "LIKE_POST_COMMENT".equals(card.notificationType)
                    || "FENROZA_POST".equals(card.notificationType) || "MEETUP_JOIN".equals(card.notificationType)
                    || "FENROZA_HASHTAG".equals(card.notificationType) || "MEETUP_COMMENT".equals(card.notificationType)
                    || "MEETUP_JOIN_REQUEST".equals(card.notificationType) || "MEETUP_JOIN_APPROVE".equals(card.notificationType)
                    || "FENROZA_MEETUP".equals(card.notificationType)) {

                // Post and meetup are checked independently. If both are present, the meetup block
                // runs second and overwrites the description and thumbnail.
                if (card.notification.has("post")) {
                    JsonObject post = card.notification.getAsJsonObject("post");
                    Boolean post_is_video = post.get("is_video").getAsBoolean();

                    if (!post.get("title").getAsString().isEmpty()) {
                        card.descriptionLayout.setVisibility(View.VISIBLE);
                        card.postTypeView.setVisibility(View.VISIBLE);
                        // A short title is joined to the text. For example, the 4-character "Hike"
                        // with text "Up the hill" gives "Hike: Up the hill". A title of 20 or more
                        // characters is shown alone and the text is dropped.
                        if (post.get("title").getAsString().length() < 20 && !post.get("text").getAsString().isEmpty()) {
                            post_description = post.get("title").getAsString() + ": " + post.get("text").getAsString();
                        } else {
                            post_description = post.get("title").getAsString();
                        }
                    } else if (!post.get("text").getAsString().isEmpty()) {
                        card.descriptionLayout.setVisibility(View.VISIBLE);
                        card.postTypeView.setVisibility(View.VISIBLE);
                        post_description = post.get("text").getAsString();
                    } else {
                        card.descriptionLayout.setVisibility(View.GONE);
                        card.postTypeView.setVisibility(View.GONE);
                    }

                    // "image" wins over "preview_image", and only "image" is passed through
                    // addOptimalSuffix before loading.
                    if (!post.get("image").getAsString().isEmpty()) {
                        card.videoIndicatorView.setVisibility(post_is_video? View.VISIBLE : View.GONE);
                        card.imageLayout.setVisibility(View.VISIBLE);
                        card.thumbnailView.setVisibility(View.VISIBLE);
                        String postImage = post.get("image").getAsString();
                        postImage = ImageLoader.addOptimalSuffix(postImage);
                        ImageLoader.loadImage(card.getContext(), postImage, card.thumbnailView);
                    } else if (!post.get("preview_image").getAsString().isEmpty()) {
                        card.videoIndicatorView.setVisibility(post_is_video? View.VISIBLE : View.GONE);
                        card.imageLayout.setVisibility(View.VISIBLE);
                        card.thumbnailView.setVisibility(View.VISIBLE);
                        String postImage = post.get("preview_image").getAsString();
                        ImageLoader.loadImage(card.getContext(), postImage, card.thumbnailView);
                    } else {
                        card.thumbnailView.setVisibility(View.GONE);
                        card.videoIndicatorView.setVisibility(View.GONE);
                    }
                }

                // Same rules as the post block, except the image is loaded without a suffix. When
                // there is no image, postTypeView's maximum width is also capped.
                if (card.notification.has("meetup")) {
                    JsonObject meetup = card.notification.getAsJsonObject("meetup");
                    Boolean meetup_is_video = meetup.get("is_video").getAsBoolean();

                    if (!meetup.get("title").getAsString().isEmpty()) {
                        card.descriptionLayout.setVisibility(View.VISIBLE);
                        card.postTypeView.setVisibility(View.VISIBLE);
                        if (meetup.get("title").getAsString().length() < 20 && !meetup.get("text").getAsString().isEmpty()) {
                            post_description = meetup.get("title").getAsString() + ": " + meetup.get("text").getAsString();
                        } else {
                            post_description = meetup.get("title").getAsString();
                        }
                    } else if (!meetup.get("text").getAsString().isEmpty()) {
                        card.descriptionLayout.setVisibility(View.VISIBLE);
                        card.postTypeView.setVisibility(View.VISIBLE);
                        post_description = meetup.get("text").getAsString();
                    } else {
                        card.descriptionLayout.setVisibility(View.GONE);
                        card.postTypeView.setVisibility(View.GONE);
                    }

                    if (!meetup.get("image").getAsString().isEmpty()) {
                        card.imageLayout.setVisibility(View.VISIBLE);
                        card.videoIndicatorView.setVisibility(meetup_is_video? View.VISIBLE : View.GONE);
                        card.thumbnailView.setVisibility(View.VISIBLE);
                        String postImage = meetup.get("image").getAsString();
                        ImageLoader.loadImage(card.getContext(), postImage, card.thumbnailView);
                    } else if (!meetup.get("preview_image").getAsString().isEmpty()) {
                        card.videoIndicatorView.setVisibility(meetup_is_video? View.VISIBLE : View.GONE);
                        card.thumbnailView.setVisibility(View.VISIBLE);
                        card.imageLayout.setVisibility(View.VISIBLE);
                        String postImage = meetup.get("preview_image").getAsString();
                        ImageLoader.loadImage(card.getContext(), postImage, card.thumbnailView);
                    } else {
                        card.thumbnailView.setVisibility(View.GONE);
                        card.videoIndicatorView.setVisibility(View.GONE);
                        // getWidth is the width from descriptionLayout's most recent layout pass.
                        card.postTypeView.setMaxWidth(card.descriptionLayout.getWidth());
                    }
                }
            } else {
                // postTypeView itself stays as it was, but its text is still set to the empty
                // description just below.
                card.descriptionLayout.setVisibility(View.GONE);
            }

            card.postTypeView.setText(post_description);
            card.timestampView.setVisibility(View.VISIBLE);
            // The raw "created" string is turned into relative text by
            // DateTimeUtils.formatTimeAgo.
            String formattedDate = DateTimeUtils.formatTimeAgo(card.notification.get("created").getAsString());
            card.timestampView.setTypeface(FenrozaApp.typeface);
            card.timestampView.setText(formattedDate);
            // Removes any line cap left on a recycled card, so the whole message is shown.
            card.messageView.setMaxLines(Integer.MAX_VALUE);
            card.messageView.setEllipsize(TextUtils.TruncateAt.END);
            // The field holds HTML, which TextFormatter.fromHtml converts into styled text.
            String message_text_urlized = card.notification.get("message_text_urlized").getAsString();
            card.messageView.setText(TextFormatter.fromHtml(message_text_urlized));

            // Runs after card.notification and notificationType are assigned for this position.
            card.updateStopNotificationIcon();
            // Read rows are faded to 0.6 alpha, flat and without the divider line. Unread rows are
            // fully opaque, raised and show the line.
            if (card.notification.get("is_read").getAsBoolean()) {
                card.backgroundLayout.setAlpha(0.6f);
                card.backgroundLayout.setBackground(card.getResources().getDrawable(R.drawable.custom_feed_post_shadow_1));
                // setElevation exists only from API 21, so older devices keep just the background
                // and alpha change.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    card.backgroundLayout.setElevation(0);
                }
                // INVISIBLE rather than GONE keeps the line's space, so read and unread rows stay
                // the same height.
                card.lineView.setVisibility(View.INVISIBLE);
            } else {
                card.backgroundLayout.setAlpha(1f);
                card.backgroundLayout.setBackground(card.getResources().getDrawable(R.drawable.custom_notification_shadow));
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    card.backgroundLayout.setElevation(2);
                }
                card.lineView.setVisibility(View.VISIBLE);
            }
        } else {
            // Only the inner layout is hidden; the card still takes a RecyclerView slot.
            card.notificationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getContentItemCount() {
        // One row per element of items.
        return items.size();
    }

    /**
     * Appends in place to the array held in items, then rebinds every row.
     */
    public void addItems(JsonArray items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
