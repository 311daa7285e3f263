/*
 * Feeds post cards to a RecyclerView from two Gson arrays. primaryList holds loaded posts and
 * secondaryList holds posts appended later, and content position p reads from primaryList when p
 * is below its size, otherwise from secondaryList at p minus that size. Every notify call adds
 * getHeaderCount() to the content position. Binding hides the bottom divider on the last item, so
 * inserts and removals also re-notify whichever item becomes, or stops being, last.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.app.datamodel.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PostFeedAdapter extends BaseRecyclerAdapter {

    private static final String TAG = "aac";
    /**
     * Several methods replace this array with a new object, so a reference to it held elsewhere
     * can go stale.
     */
    public JsonArray primaryList;
    public JsonArray secondaryList;
    private Context context;
    private String topicName;
    public JsonObject postTopic;
    private String sourceType;
    private PostCallbacks callbacks;
    public String postType;

    public PostFeedAdapter(Context context, JsonArray loadedPosts, String selectedTopicName, String sourceType, PostCallbacks callbacks) {
        this.context = context;
        this.primaryList = loadedPosts;
        this.topicName = selectedTopicName;
        this.sourceType = sourceType;
        this.callbacks = callbacks;
        this.secondaryList = new JsonArray();
    }

    @Override
    public final long getItemId(int position) {
        // The id may be stored as a number or as a numeric string, and getAsLong reads both;
        // addPostFromMap stores it as a string.
        JsonObject object = getItem(position);
        return object.getAsJsonPrimitive("id").getAsLong();
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each bind reports not loading for positions 0–4 and loading from position 5 on, so the
        // reported state follows the position bound most recently.
        if (position < 5) {
            callbacks.onLoadingChanged(false);
        } else {
            callbacks.onLoadingChanged(true);
        }

        CommentCardView postCardView = (CommentCardView) holder.itemView;
        // The post type is set again at bind time because it is a public field that may change
        // after the card was created.
        postCardView.setPostType(postType);
        postCardView.setPostTopicObj(this.postTopic);
        postCardView.bind(getItem(position) , position);
        boolean showLine = true;
        // With 4 content items, only position 3 hides its divider.
        if (position == getContentItemCount() - 1) {
            showLine = false;
        }
        if (postCardView.bottomLine != null) {
            postCardView.bottomLine.setVisibility((showLine) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // The topic name and source type are fixed when the card is created and are not refreshed
        // on bind.
        CommentCardView postCardView = new CommentCardView(context, callbacks, topicName, sourceType);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        postCardView.setLayoutParams(params);
        postCardView.setPostType(postType);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the card.
        return new RecyclerView.ViewHolder(postCardView) {

        };
    }

    @Override
    public final int getContentItemCount() {
        return primaryList.size() + secondaryList.size();
    }

    public final boolean removeItem(int position) {
        // A position inside primaryList is removed there. Removal announces the row first, then
        // rebinds the new last item so that it drops its divider.
        if (primaryList != null && primaryList.size() > position) {
            notifyItemRemoved(getHeaderCount() + position);
            primaryList.remove(position);
            if (getContentItemCount() > 0) {
                notifyItemChanged(getHeaderCount() + getContentItemCount() - 1);
            }
            return true;
        } else if (secondaryList != null && getContentItemCount() >= position) {
            notifyItemRemoved(getHeaderCount() + position);
            secondaryList.remove(position - primaryList.size());
            if (getContentItemCount() > 0) {
                notifyItemChanged(getHeaderCount() + getContentItemCount() - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Converts a map-based post into the JSON shape the cards read. The author's id, popularity,
     * credits, age, remaining_credits and last_login_time must be present, since toString is
     * called on them. The post needs percentage_match, is_video, num_likes, liked_by_user, id and
     * percentage_match_in_topic for the same reason. Numeric values are stored as strings, and
     * fields that are cast must be Strings.
     */
    public final void addPostFromMap(HashMap item) {
        HashMap postAuthor = (HashMap) item.get("created_by");
        JsonObject created_by = new JsonObject();
        created_by.addProperty("id", postAuthor.get("id").toString());
        created_by.addProperty("popularity", postAuthor.get("popularity").toString());
        created_by.addProperty("profile_picture", (String) postAuthor.get("profile_picture"));
        created_by.addProperty("first_name", (String) postAuthor.get("first_name"));
        created_by.addProperty("last_name", (String) postAuthor.get("last_name"));
        created_by.addProperty("gender", (String) postAuthor.get("gender"));
        created_by.addProperty("profile_picture_large", (String) postAuthor.get("profile_picture_large"));
        created_by.addProperty("education_name", (String) postAuthor.get("education_name"));
        created_by.addProperty("credits", postAuthor.get("credits").toString());
        created_by.addProperty("work_name", (String) postAuthor.get("work_name"));
        created_by.addProperty("age", postAuthor.get("age").toString());
        created_by.addProperty("username", (String) postAuthor.get("username"));
        created_by.addProperty("location", (String) postAuthor.get("location"));
        created_by.addProperty("remaining_credits", postAuthor.get("remaining_credits").toString());
        created_by.addProperty("last_login_time", postAuthor.get("last_login_time").toString());
        created_by.addProperty("type", (String) postAuthor.get("type"));
        // is_admin is copied only when present, and it must be a Boolean to unbox.
        if (postAuthor.containsKey("is_admin")) {
            created_by.addProperty("is_admin", (boolean)postAuthor.get("is_admin"));
        }

        List postMentions = (List) item.get("user_mentions");
        JsonArray user_mentions = new JsonArray();
        // Mentions are optional; each mention's length, type, id and offset are stored as strings.
        if (postMentions != null) {
            Iterator<HashMap> postMentionsIterator = postMentions.iterator();
            while (postMentionsIterator.hasNext()) {
                HashMap postMention = postMentionsIterator.next();
                JsonObject user_mention = new JsonObject();
                user_mention.addProperty("length", postMention.get("length").toString());
                user_mention.addProperty("type", postMention.get("type").toString());
                user_mention.addProperty("id", postMention.get("id").toString());
                user_mention.addProperty("offset", postMention.get("offset").toString());
                user_mentions.add(user_mention);
            }
        }
        JsonObject post = new JsonObject();
        post.add("created_by", created_by);
        post.add("user_mentions", user_mentions);
        post.addProperty("preview_image", (String) item.get("preview_image"));
        post.addProperty("preview_source", (String) item.get("preview_source"));
        post.addProperty("percentage_match", item.get("percentage_match").toString());
        post.addProperty("timestamp", (String) item.get("timestamp"));
        post.addProperty("urlized_text", (String) item.get("urlized_text"));
        post.addProperty("is_video", item.get("is_video").toString());
        post.addProperty("num_likes", item.get("num_likes").toString());
        post.addProperty("liked_by_user", item.get("liked_by_user").toString());
        post.addProperty("id", item.get("id").toString());
        post.addProperty("text", (String) item.get("text"));
        post.addProperty("preview_title", (String) item.get("preview_title"));
        post.addProperty("preview_link", (String) item.get("preview_link"));
        post.addProperty("percentage_match_in_topic", item.get("percentage_match_in_topic").toString());
        appendPost(post);
    }

    public final void appendPost(JsonObject post) {
        // The current last item rebinds so that it shows its divider now that it will no longer be
        // last.
        if (getContentItemCount() > 0) {
            notifyItemChanged(getHeaderCount() + getContentItemCount() - 1);
        }
        this.secondaryList.add(post);
        // After the add, the new post is content position count − 1, shifted by the header count.
        notifyItemInserted(getHeaderCount() + getContentItemCount() - 1);
    }

    public final void replaceItem(JsonElement item, int position) {
        // The array is rebuilt with the item swapped in rather than edited in place, so
        // primaryList becomes a new object.
        if (primaryList != null && primaryList.size() > position) {
            List<JsonElement> toBeCopiedArray = new ArrayList<>();
            for (int i = 0; i < primaryList.size(); i++) {
                toBeCopiedArray.add(primaryList.get(i));
            }
            primaryList = new JsonArray();
            for (int i = 0; i < toBeCopiedArray.size(); i++) {
                if (position == i) {
                    primaryList.add(item);
                } else {
                    primaryList.add(toBeCopiedArray.get(i));
                }
            }
            notifyItemChanged(getHeaderCount() + position);
        } else if (secondaryList != null && getContentItemCount() >= position) {
            List<JsonElement> toBeCopiedArray = new ArrayList<>();
            for (int i = 0; i < secondaryList.size(); i++) {
                toBeCopiedArray.add(secondaryList.get(i));
            }
            secondaryList = new JsonArray();
            for (int i = 0; i < toBeCopiedArray.size(); i++) {
                // positions in the secondary list follow the primary list
                if (position - primaryList.size() == i) {
                    secondaryList.add(item);
                } else {
                    secondaryList.add(toBeCopiedArray.get(i));
                }
            }
            notifyItemChanged(getHeaderCount() + position);
        }
    }

    /**
     * The secondary list is dropped and nothing is notified; the caller must refresh the view.
     */
    public final void setPrimaryList(JsonArray list) {
        primaryList = list;
        secondaryList = new JsonArray();
    }

    /**
     * Returns null for any position at or past getContentItemCount().
     */
    public final JsonObject getItem(int position) {
        JsonElement item;
        if (position < this.primaryList.size()) {
            item = this.primaryList.get(position);
        } else if (position < this.getContentItemCount()) {
            item = this.secondaryList.get(position - this.primaryList.size());
        } else {
            item = null;
        }

        return item != null ? item.getAsJsonObject() : null;
    }

    /**
     * New items go in front of the existing primary posts, so [a, b] updated with [x] becomes [x,
     * a, b]. secondaryList is left unchanged, and the whole list is redrawn.
     */
    public final void updateList(JsonArray newItems) {

        List<JsonElement> toBeCopiedArray = new ArrayList<>();
        for (int i = 0; i < primaryList.size(); i++) {
            toBeCopiedArray.add(primaryList.get(i));
        }
        primaryList = new JsonArray();
        primaryList.addAll(newItems);
        for (JsonElement item : toBeCopiedArray) {
            primaryList.add(item);
        }
        notifyDataSetChanged();
    }

    public final void clearSecondaryList() {
        int count = secondaryList.size();
        // An empty secondary list causes no notification and no replacement.
        if (count > 0) {
            notifyItemRangeRemoved(getItemCount() - count - 1, count);
            secondaryList = new JsonArray();
        }
    }

    /**
     * The host receives user taps, post actions, mention and like changes, and the loading state
     * reported from each bind.
     */
    public interface PostCallbacks {
        void onUserClicked(User user);

        void onPostAction(String activity, int post, String comment);

        void onMentionsChanged(String postId, String text, JsonArray mentions, int pos);

        void onLikeChanged(String postId, boolean isLiked);

        void onLoadingChanged(boolean isLoading);

    }
}
