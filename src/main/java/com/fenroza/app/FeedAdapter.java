/*
 * Fills a RecyclerView from a Gson JsonArray of feed items. getContentItemViewType maps each
 * item's "type" string to an integer view type; for posts it also uses the topic and the preview
 * image. onCreateItemViewHolder builds the matching card for that integer, and
 * onBindItemViewHolder works the type out again and fills the card from the item's JSON.
 * Listeners, compact mode and the player manager reach a card only when it is created, so later
 * changes to them affect only new cards. setItems replaces the whole array, while insertItem and
 * updateItem edit it in place and announce only the position they touch.
 */
package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.common.viewholder.InviteCardView;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.features.feed.cardview.FeedRateUsCardView;
import com.fenroza.app.features.feed.cardview.PollSuggestionCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

public final class FeedAdapter extends BaseRecyclerAdapter {
    /**
     * Given to each recommend card (view type 0) when it is created, if set.
     */
    FeedItemListener recommendListener;
    /**
     * Given to post cards (view types 1 and 2) when they are created, if set.
     */
    FeedActionListener listener;
    /**
     * Given to each destination card (view type 11) when it is created, if set.
     */
    FeedItemListener destinationListener;
    Context context;
    /**
     * Backing list; every element must be a JsonObject, because getFeedItem casts without
     * checking.
     */
    JsonArray items;
    /**
     * When true, post cards are created with isActive set.
     */
    public Boolean compactMode;

    /**
     * Starts as null; post cards receive it only if it has been set before they are created.
     */
    FeedTabsAdapter playerManager = null;
    /**
     * Read once in the constructor, defaulting to 4 when the preference is absent.
     */
    int recommendLikedPostPosition;

    public FeedAdapter(Context context, JsonArray items, Boolean compactMode) {
        this.context = context;
        // The array is kept by reference, so insertItem and updateItem also change the caller's
        // array.
        this.items = items;
        this.compactMode = compactMode;
        this.recommendLikedPostPosition = UserPreferences.getSharedPreferences().getInt("recommend_liked_post_card_postion", 4);
    }

    @Override
    protected final int getContentItemViewType(int position) {
        String type;
        JsonObject item = null;
        // Any failure while reading the item or its "type" key is logged and treated as an empty
        // type, which falls through to the divider type 10.
        try {
            item = this.getFeedItem(position);
            type = item.get("type").getAsString();
        } catch (Exception e) {
            Crashlytics.logException(e);
            type = "";
        }

        if ("TYPE_RECOMMEND_LIKED_POST".equals(type)) {
            return 0;
        } else if ("FEED_POST".equals(type) || "RECOMM_POST".equals(type)) {
            // Post items must hold a "post" object with "type", "topic.topic" and "preview_image";
            // any of these missing throws here, outside the try.
            JsonObject post = item.getAsJsonObject("post");
            String postType = post.get("type").getAsString();
            String topic = post.getAsJsonObject("topic").get("topic").getAsString();
            int viewType;
            // Example: topic "books" with a non-empty preview image gives layout 3, which is item
            // type 2; an empty preview or any other topic gives layout 2, which is item type 1.
            // The topic is upper-cased first, so its case does not matter.
            if (!post.get("preview_image").getAsString().isEmpty() && "BOOKS".equals(topic.toUpperCase())) {
                viewType = 3;
            } else {
                viewType = 2;
            }
            // card layout 2 is item type 1, card layout 3 is item type 2
            return viewType == 2 ? 1 : 2;
        } else if ("RECOMM_POLL".equals(type)) {
            return 6;
        } else if ("FEED_INVITE".equals(type)) {
            return 8;
        } else if ("FEED_END".equals(type)) {
            return 9;
        } else if ("WORLDWIDE_DIVIDER".equals(type)) {
            return 10;
        } else if ("FEED_MEETUPS".equals(type)) {
            return 5;
        } else if ("FEED_USERS".equals(type)) {
            return 4;
        } else if ("TYPE_SHOW_RATE_US".equals(type)) {
            return 7;
        } else if ("TYPE_DESTINATION_POST".equals(type)) {
            return 11;
        } else {
            // Unknown types share type 10 with WORLDWIDE_DIVIDER, so they are shown as a divider
            // card.
            return 10;
        }
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        JsonObject item = getFeedItem(position);

        // The type is worked out again from the item, not read from the holder, so the cast below
        // holds only if the item has kept its type since the holder was created.
        int itemViewType = getContentItemViewType(position);
        switch (itemViewType) {
            case 0: {
                RecommendCardView recommendCardHolder = (RecommendCardView) holder.itemView;
                recommendCardHolder.item = item;
                recommendCardHolder.position = position;
                recommendCardHolder.titleView.setText(item.get("title").getAsString());
                String topic = item.getAsJsonObject("topic").get("topic").getAsString();
                JsonArray peopleToMeet = item.getAsJsonArray("people_to_meet");
                // With exactly one person to meet, the subtitle shows that person and they become
                // the suggestion. Otherwise the topic is shown and the suggestion is cleared, so a
                // reused card does not keep an old one.
                if (peopleToMeet.size() == 1) {
                    recommendCardHolder.suggestionToMeet = new SuggestionToMeet(peopleToMeet.get(0).getAsJsonObject());
                    recommendCardHolder.subtitleView.setText(recommendCardHolder.suggestionToMeet.name);
                } else {
                    recommendCardHolder.subtitleView.setText(topic);
                    recommendCardHolder.suggestionToMeet = null;
                }
                String image = item.get("image").getAsString();
                String previewImage = item.get("preview_image").getAsString();
                // Images are tried in this order: the item image, then the preview image, then the
                // single suggested person's image; if none applies, the image view is left as it
                // was.
                if (!image.equals("")) {
                    ImageLoader.loadImage(recommendCardHolder.context, image, recommendCardHolder.imageView);
                } else if (!previewImage.equals("")) {
                    ImageLoader.loadImage(recommendCardHolder.context, previewImage, recommendCardHolder.imageView);
                } else if (recommendCardHolder.suggestionToMeet != null) {
                    ImageLoader.loadImage(recommendCardHolder.context, recommendCardHolder.suggestionToMeet.imageUrl, recommendCardHolder.imageView);
                }
                break;
            }
            case 1:
            case 2: {
                FeedPostCardView postCardHolder = (FeedPostCardView) holder.itemView;
                postCardHolder.commentStore = item;
                postCardHolder.itemIndex = position;
                postCardHolder.setCardPosition(position);
                // Only a JSON object counts as a latest comment; a JSON null, any other value or a
                // missing key clears it, so a reused card does not show an old comment.
                if (item.has("comment") && item.get("comment") instanceof JsonObject) {
                    postCardHolder.latestComment = item.getAsJsonObject("comment");
                } else {
                    postCardHolder.latestComment = null;
                }
                postCardHolder.setPostData(item.getAsJsonObject("post"));
                break;
            }
            case 4: {
                UsersCardView usersCardHolder = (UsersCardView) holder.itemView;
                usersCardHolder.messageView.setText(item.get("user_message").getAsString());
                usersCardHolder.users = item.getAsJsonArray("users");
                usersCardHolder.usersAdapter.notifyDataSetChanged();
                break;
            }
            case 5: {
                MeetupsCardView meetupsCardHolder = (MeetupsCardView) holder.itemView;
                meetupsCardHolder.item = item;
                JsonArray meetups = item.getAsJsonArray("meetups");
                meetupsCardHolder.meetupCount = meetups.size();
                // Example: an empty meetups array gives a count of 0 and hides the container, so
                // no list adapter is set.
                if (meetupsCardHolder.meetupCount > 0) {
                    meetupsCardHolder.meetupsContainer.setVisibility(View.VISIBLE);
                    meetupsCardHolder.meetupsList.setHasFixedSize(true);
                    // Orientation 0 is LinearLayoutManager's horizontal value.
                    meetupsCardHolder.meetupsList.setLayoutManager(new LinearLayoutManager(meetupsCardHolder.getContext(), 0, false));
                    // A new OnlinePeopleAdapter is made on each bind; it adds one action card
                    // after the meetups.
                    meetupsCardHolder.meetupsList.setAdapter(new OnlinePeopleAdapter(meetupsCardHolder.getContext(), meetups));
                    meetupsCardHolder.meetupsList.setVisibility(View.VISIBLE);
                } else {
                    meetupsCardHolder.meetupsContainer.setVisibility(View.GONE);
                }
                // show_in_feed must be present as a boolean, or this read throws.
                meetupsCardHolder.showInFeed = item.get("show_in_feed").getAsBoolean();
                meetupsCardHolder.updateShowInFeed(meetupsCardHolder.showInFeed);
                break;
            }
            case 6:
                PollSuggestionCardView pollSuggestionCardView = (PollSuggestionCardView) holder.itemView;
                // Poll cards take no data from the item; binding only sets the background to
                // white.
                pollSuggestionCardView.cardLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                break;

            case 11: {
                DestinationCardView destinationCardHolder = (DestinationCardView) holder.itemView;
                destinationCardHolder.postData = item;
                destinationCardHolder.position = position;
                destinationCardHolder.recommendTitle.setText("Destinations");
                // Any destination_post_type other than POST_TAG_NEXT is treated as previous.
                if (item.get("destination_post_type").getAsString().equals(DestinationCardView.POST_TAG_NEXT)) {
                    destinationCardHolder.destinationId = UserPreferences.getNextDestination();
                    destinationCardHolder.destinationType = DestinationCardView.POST_TAG_NEXT;
                } else {
                    destinationCardHolder.destinationId = UserPreferences.getPreviousDestination();
                    destinationCardHolder.destinationType = DestinationCardView.POST_TAG_PREVIOUS;
                }
                // The image search and the label both use the destination id stored in
                // preferences, not a value from the item.
                destinationCardHolder.imageSearcher.search(destinationCardHolder.destinationId, ResultCategory.DESTINATION);
                destinationCardHolder.interestName.setText(destinationCardHolder.destinationId);
                break;
            }
            default:
                break;
        }
        // The position is stored as the view's tag on every bind, whatever the type.
        holder.itemView.setTag(position);
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        FeedPostCardView postCardView;
        switch (viewType) {
            // Types 1 and 2 build the same post card with layout 2 or layout 3, following the
            // mapping in getContentItemViewType.
            case 1:
                postCardView = new FeedPostCardView(this.context, 2);
                if (this.listener != null) {
                    postCardView.setFeedCardListener(this.listener);
                }
                if (this.compactMode) {
                    postCardView.isActive = true;
                }
                if (this.playerManager != null) {
                    postCardView.setPlayerManger(this.playerManager);
                }
                view = postCardView;
                break;
            case 2:
                postCardView = new FeedPostCardView(this.context, 3);
                if (this.listener != null) {
                    postCardView.setFeedCardListener(this.listener);
                }
                if (this.compactMode) {
                    postCardView.isActive = true;
                }
                if (this.playerManager != null) {
                    postCardView.setPlayerManger(this.playerManager);
                }
                view = postCardView;
                break;

            case 5:
                view = new MeetupsCardView(context);
                break;
            case 4:
                view = new UsersCardView(context);
                break;
            case 6:
                view = new PollSuggestionCardView(context);
                break;
            case 7:
                FeedRateUsCardView rateUsCardView = new FeedRateUsCardView(context);
                // The rate-us card starts at its rating step.
                rateUsCardView.showRatingStep();
                view = rateUsCardView;
                break;
            case 8:
                // FEED_INVITE (8) and FEED_END (9) share one builder; the flag picks either the
                // invite styling or the list-end styling.
                view = this.createInviteCard(false);
                break;
            case 9:
                view = this.createInviteCard(true);
                break;
            case 10:
                view = new DividerCardView(context);
                break;
            case 11:
                DestinationCardView destinationCardView = new DestinationCardView(context);
                if (this.destinationListener != null) {
                    destinationCardView.setDestinationCardListener(this.destinationListener);
                }
                view = destinationCardView;
                break;
            case 0:
                RecommendCardView recommendCardView = new RecommendCardView(context);
                if(this.recommendListener != null){
                    recommendCardView.setRecommendCardListener(this.recommendListener);
                }
            view = recommendCardView;
                break;
            default:
                // Type 3 is never produced by getContentItemViewType. Any such value lands here as the empty
                // layout.
                view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_all_empty, null);
                break;
        }
        // Every card fills the width and wraps its height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // All types use the same plain holder; the card view itself carries the state that binding
        // sets.
        return new PlainViewHolder(view);
    }

    @Override
    public final int getContentItemCount() {
        return this.items.size();
    }

    private InviteCardView createInviteCard(boolean isEnd) {
        InviteCardView inviteCardView = new InviteCardView(this.context);
        inviteCardView.setDescriptionText(R.string.desc_feed_invite_no_clg);
        inviteCardView.setHeaderText(R.string.header_feed_invite);
        inviteCardView.setActionText(R.string.button_feed_invite);
        // The button works by clicking the activity's create-post button, so the context must be
        // an Activity whose layout contains that view.
        inviteCardView.setActionClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ((Activity) FeedAdapter.this.context).findViewById(R.id.create_post_button).performClick();
            }
        });
        // The end-of-list card is gray and the invite card is red.
        if (isEnd) {
            inviteCardView.setColorScheme(InviteCardView.ColorScheme.GRAY);
            inviteCardView.showAsListEnd();
        } else {
            inviteCardView.setColorScheme(InviteCardView.ColorScheme.RED);
            inviteCardView.showAsInvite();
        }
        return inviteCardView;
    }

    public final void setItems(JsonArray items) {
        this.items = items;
        // Announces a full data change, so every visible card is bound again.
        notifyDataSetChanged();
    }

    /**
     * Casts without a type check, so an element that is not a JsonObject throws
     * ClassCastException.
     */
    private JsonObject getFeedItem(int position) {
        return (JsonObject) this.items.get(position);
    }

    /**
     * The list grows by one. Items from position onward shift right by one.
     * Example: [A,B,C,D] with X at 1 gives [A,X,B,C,D].
     */
    public final void insertItem(int position, JsonObject item) {
        // Appending first grows the array by one, which gives the shifting loop a free slot at the
        // end.
        this.items.add(item);
        // Walks down from the last index to position+1, copying each element one place to the
        // right. Example: [A,B,C] with X at 1 becomes [A,B,C,X] after the add; the loop then sets
        // index 3 to C and index 2 to B, and the set below gives [A,X,B,C]. When position equals
        // the old size, the loop does not run.
        for (int i = items.size() - 1; i > position; i--) {
            this.items.set(i, this.items.get(i - 1));
        }

        this.items.set(position, item);

        // Only the new position is announced, so the RecyclerView shows one insertion instead of
        // binding every card again.
        notifyItemInserted(position);
    }

    public final void updateItem(int position, JsonObject item) {
        // Replaces an existing element; position must already be inside the array.
        this.items.set(position, item);

        // Announces a one-item range and passes the new item as the change payload.
        notifyItemRangeChanged(position, 1, item);
    }
}
