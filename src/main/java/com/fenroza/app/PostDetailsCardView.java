/*
 * An abstract card that renders one post's details from a Gson JsonObject: title, text, poster
 * picture and name, likes, comment count, location, link preview, match details and the users
 * currently viewing the post. The constructor inflates the layout, finds its views and routes most
 * clicks to onClick, which dispatches on the view id. The public fields postData, postId,
 * postType, matchedUserId and postCategory must be set before calling the methods that read them,
 * or before their clicks fire. Several paths cast the context to LocationHeaderActivity, so the
 * card must be hosted by one.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.polls.PollsToImproveMatchActivity;
import com.fenroza.app.features.feed.cardview.FeedRateUsCardView;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.posts.details.ListUserViewingPostActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class PostDetailsCardView extends LinearLayout implements View.OnClickListener {

    public TextView detailText;
    public TextView titleText;
    public CircularImageView profilePic;
    public TextView opNameText;
    public TextView likesText;
    public TextView likeText;
    public View onlineUserLayout;
    ImageView onlineStatusIndicator;
    /**
     * The post's JSON. getMatchDetails, showNoPreview, showPostLocation, onClick and
     * openPosterProfile read it on demand rather than copying fields.
     */
    public JsonObject postData;
    public String postCategory;
    public boolean isLoaded;
    public String postId;
    public String postSource;
    /**
     * The user whose match against the viewer getMatchDetails loads. When this is the current
     * user, the card shows own-post text instead.
     */
    public String matchedUserId;
    public OverlappingQueueLayout onlineUsersQueue;
    public HashMap<String, User> usersById = new HashMap<>();
    /**
     * Carries the listener that opens the viewers list; the constructor assigns it.
     */
    public OnlineUserViewCache onlineUsersAdapter;
    public String postType;
    public boolean isNewPost;
    public String creatorGender;
    public Context context;
    TextView onlineUserCountText;
    /**
     * Inflated without a parent and given margin params here. setOnlineUserCount shows it only
     * above five viewers.
     */
    View moreArrow;
    private TextView commentsText;
    private View linkPreviewView, showPreviousCommentsView;
    private TextView matchDetailsText;
    private View rootView;

    public PostDetailsCardView(Context context) {
        super(context);

        this.context = context;

        // With this as root and attachment on, inflate returns the card itself, so rootView and
        // this are the same view and both lookups find the same children.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.cardview_post_details, this);

        detailText = (TextView) rootView.findViewById(R.id.textview_post_detail_text);
        titleText = (TextView) rootView.findViewById(R.id.textview_post_detail_title);
        titleText.setTypeface(null, Typeface.BOLD);

        matchDetailsText = (TextView) rootView.findViewById(R.id.activity_post_detail_op_match_details);
        // Styled only if the layout contains this view.
        if (matchDetailsText != null) {
            matchDetailsText.setTypeface(null, Typeface.BOLD);
        }

        profilePic = (CircularImageView) rootView.findViewById(R.id.activity_post_detail_user_profile_pic);
        opNameText = (TextView) findViewById(R.id.activity_post_detail_op_name);
        likesText = (TextView) rootView.findViewById(R.id.activity_post_detail_num_likes);
        commentsText = (TextView) rootView.findViewById(R.id.activity_post_detail_num_comments);
        linkPreviewView = rootView.findViewById(R.id.post_details_link_preview);
        showPreviousCommentsView = rootView.findViewById(R.id.show_previous_comments);
        likeText = (TextView) rootView.findViewById(R.id.textview_activity_postdetail_like);

        // These five views share onClick, which tells them apart by id.
        profilePic.setOnClickListener(this);
        linkPreviewView.setOnClickListener(this);
        likesText.setOnClickListener(this);
        showPreviousCommentsView.setOnClickListener(this);
        likeText.setOnClickListener(this);

        // The poster block opens the poster's profile directly instead of going through onClick's
        // switch.
        View profileLayout = findViewById(R.id.linearlayout_feed_post_match_layout);
        profileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPosterProfile();
            }
        });

        //show online status indicator
        onlineStatusIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar13);
        ViewUtils.styleProgressBar(context, progressBar);

        // Because it is inflated with no parent, its layout params are set by hand. The left
        // margin is a dimension resource in pixels, truncated to int.
        moreArrow = LayoutInflater.from(context).inflate(R.layout.more_arrow, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.more_arrow_margin);
        moreArrow.setLayoutParams(layoutParams);

        onlineUserLayout = rootView.findViewById(R.id.online_user_layout);
        onlineUserCountText = (TextView) rootView.findViewById(R.id.online_user_count);
        onlineUsersQueue = (OverlappingQueueLayout) rootView.findViewById(R.id.online_users_queue);
        // The queue is cleared and given a maximum item count of 6.
        onlineUsersQueue.removeAllViews();
        onlineUsersQueue.setMaxItemCount(6);

        onlineUsersAdapter = new OnlineUserViewCache();

        // Opens the list of users viewing this post. It reads postId at click time, so it follows
        // later changes to postId. It is shared by the view cache, the layout, the count and the
        // currently-viewing caption.
        OnClickListener ouOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailsCardView.this.context, ListUserViewingPostActivity.class);
                intent.putExtra("KEY_ARG_POST_ID", postId);
                ((LocationHeaderActivity) getContext()).startActivity(intent);
            }
        };
        onlineUsersAdapter.userClickListener = ouOnClickListener;
        rootView.findViewById(R.id.online_user_layout).setOnClickListener(ouOnClickListener);
        onlineUserCountText.setOnClickListener(ouOnClickListener);
        findViewById(R.id.text_currently_viewing).setOnClickListener(ouOnClickListener);
        // The previous-comments link starts hidden until setPreviousCommentsVisible(true) is
        // called.
        setPreviousCommentsVisible(false);
    }

    /**
     * Fills the poster's match ring and caption. For another user's post it resets the ring to 0,
     * makes the caption open the topic's polls and requests the topic match from the server. For
     * the viewer's own post it shows ring value 1 and an asked-by or recommended-by caption, with
     * no request.
     */
    public void getMatchDetails() {

        final TextView percentageText = (TextView) findViewById(R.id.pecentage_similar_tv);

        if (!UserPreferences.isCurrentUserId(matchedUserId)) {
            profilePic.setCircumferenceParameters(0);

            // postData must hold a topic object with an id, or this line throws.
            final String topicId = postData.getAsJsonObject("topic").get("id").getAsString() ;
            // The match opens the topic's polls, whose answers improve it.
            percentageText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), PollsToImproveMatchActivity.class)
                            .putExtra("argUserID", matchedUserId).putExtra("argTopicID", topicId).putExtra("argPostID", postId));
                }
            });

            // The result arrives asynchronously. A failure is ignored, which leaves the ring at 0
            // and the caption texts unchanged.
            ApiClient.getMainService().getTopicMatch(matchedUserId, topicId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement result, Response response) {
                    JsonObject responseJson = result.getAsJsonObject();
                    // The result is applied only if the status passes, and all four fields must
                    // then be present.
                    if(ApiClient.checkStatusPass(result, response)) {
                        float percentageMatch = responseJson.get("percentage_match").getAsFloat();
                        boolean fenroza_friend = responseJson.get("is_fenroza_friend").getAsBoolean();
                        int num_pref_common = responseJson.get("num_common_pref").getAsInt();
                        boolean notifyMeChecked = responseJson.get("notify_me").getAsBoolean();

                        profilePic.setCircumferenceParameters(percentageMatch);
                        // Captions are chosen in this order: friend, followed, a match of at least
                        // 0.5, common interests, otherwise blank. Example: 0.734 with neither flag
                        // set gives "73" and "% similar to you". 0.3 with 2 common preferences
                        // gives "2 common interests".
                        if (fenroza_friend) {
                            percentageText.setText(getResources().getString(R.string.text_your_fenroza_friend));
                            matchDetailsText.setText("");
                        } else if(notifyMeChecked) {
                            percentageText.setText("You follow");
                            matchDetailsText.setText("");
                        }else if (percentageMatch >= 0.5) {
                            String percentSimilar = "" + ((int) (percentageMatch * 100));
                            matchDetailsText.setText(percentSimilar);
                            percentageText.setText("% similar to you");
                        } else if (num_pref_common > 0) {
                            percentageText.setText(num_pref_common + " common interests");
                            matchDetailsText.setText("");
                        } else {
                            matchDetailsText.setText("");
                            percentageText.setText("");
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            matchDetailsText.setText("");
            // Own posts get a ring value of 1 in place of a server match.
            profilePic.setCircumferenceParameters(1);
            percentageText.setVisibility(View.VISIBLE);
            // current user viewing their own post
            if (PostType.recommend.equals(postType)) {
                percentageText.setText(R.string.recommended_by_you);
            } else {

                percentageText.setText(R.string.asked_by_you);
            }
        }

    }

    /**
     * If the layout has the no-preview block, it is shown with the post's preview_source. Tapping
     * it opens preview_link and tracks READ_FULL_ARTICLE. postData must contain preview_source,
     * and at tap time preview_link.
     */
    public final void showNoPreview() {
        View noImagePreviewLay = findViewById(R.id.linearlayout_no_preview_image_layout);
        if (noImagePreviewLay != null) {
            noImagePreviewLay.setVisibility(View.VISIBLE);

            TextView postSourceTxt = (TextView) findViewById(R.id.textview_no_preview_source);
            postSourceTxt.setText(postData.get("preview_source").getAsString());

            noImagePreviewLay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String previewLink = postData.get("preview_link").getAsString();
                    ViewUtils.openLink(
                            getContext(),
                            previewLink, postId);

                    FenrozaApp.trackEvent("POST_DETAILS", "READ_FULL_ARTICLE");

                }
            });
        }
    }

    /**
     * Shows "Posted in <city>" only for posts that are not in the BOOKS category, whose privacy is
     * not ALL, and whose CITY location id equals the viewer's saved city id. Every other case
     * leaves the block hidden and empty.
     */
    public final void showPostLocation() {

        View locationLayout = findViewById(R.id.linearlayout_post_details_location);
        TextView txtLocation = (TextView) findViewById(R.id.textview_feed_post_location);

        // The block is reset first, so a rebound card never keeps an earlier post's location,
        // including on the BOOKS path.
        locationLayout.setVisibility(View.GONE);
        txtLocation.setText("");

        if (!"BOOKS".equals(postCategory)) {

            JsonArray locationsArray = postData.getAsJsonArray("locations");
            String userCityId = UserPreferences.getCityPlaceId();

            String locationStr = "";
            String postCityId ="";

            // Only CITY entries change the result, and if there are several, the last one wins.
            for (int i = 0; i < locationsArray.size(); i++) {
                Place place = new Place((JsonObject) locationsArray.get(i));

                if ("AREA".equals(place.getType())) {
                    place.getName();
                }

                if ("CITY".equals(place.getType())) {
                    postCityId = place.getId();
                    locationStr = place.getName();
                }

                if ("COUNTRY".equals(place.getType())) {
                    place.getName();
                }

            }
            // Example: with privacy other than ALL and a post city id equal to the viewer's, the
            // block shows "Posted in" plus the city name. A different city id hides the block.
            if ("ALL".equals(postData.get("privacy").getAsString()) || !userCityId.equals(postCityId)) {
                locationLayout.setVisibility(View.GONE);
                txtLocation.setText("");

            } else {
                locationLayout.setVisibility(View.VISIBLE);
                txtLocation.setText("Posted in " + locationStr);
            }
        }
    }

    public void setOnlieStatus(boolean isOnline) {
        // INVISIBLE rather than GONE keeps the indicator's space, so nearby views do not shift.
        int visibility = (isOnline) ? VISIBLE : INVISIBLE;
        onlineStatusIndicator.setVisibility(visibility);
    }
    /**
     * Either view may be null and is then skipped. The arrow appears only for counts above five: 6
     * shows it and 5 hides it.
     */
    public void setOnlineUserCount(long count) {
        if (onlineUserCountText != null)
            onlineUserCountText.setText(String.valueOf(count));
        if (moreArrow != null) {
            moreArrow.setVisibility((count > 5) ? VISIBLE : GONE);
        }
    }

    /**
     * A count of zero hides the label, but its text is still set. Question posts say ANSWERS and
     * all others say COMMENTS; for example, 3 on a question gives "ANSWERS (3)".
     */
    public void setCommentsCount(int count) {
        if(count == 0) {
            commentsText.setVisibility(GONE);
        } else {
            commentsText.setVisibility(VISIBLE);
        }

        String commentText = null;
        if (PostType.question.equals(postType)) {
            commentText = "ANSWERS";
        } else {
            commentText = "COMMENTS";
        }
        commentsText.setText(commentText + " (" + count  + ")");
    }

    public void setNumberOfLikes(int NumOfLikes) {
        likesText.setText(Integer.toString(NumOfLikes));
    }

    /**
     * onClick calls this after showing the loading view, which stays visible until
     * setLoadingVisible(false) is called.
     */
    public abstract void loadPreviousComments();

    /**
     * Dispatches by view id. Like counts open the likers list for postId. The link preview opens
     * preview_link only when it is non-empty. The previous-comments link tracks the event, swaps
     * in the loading view and then calls loadPreviousComments.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_post_detail_user_profile_pic:
                openPosterProfile();
                break;

            case R.id.activity_post_detail_num_likes:
            case R.id.textview_activity_postdetail_like:
                Intent intent = new Intent(getContext(), ListUserFollowingPostActivity.class);
                intent.putExtra("launchedFromPostDetial", true);
                intent.putExtra("postId", postId);
                intent.putExtra("KEY_LIST_TYPE", "KEY_POST_LIKE");
                getContext().startActivity(intent);
                break;

            case R.id.post_details_link_preview:
                String previewLink = postData.get("preview_link").getAsString();
                if (previewLink.length() > 0) {
                    ViewUtils.openLink(
                            getContext(),
                            previewLink, postId);
                }
                break;

            case R.id.show_previous_comments:
                FenrozaApp.trackEvent("POST_DETAILS", "LOAD_PREVIOUS_COMMENTS");
                setLoadingVisible(true);
                loadPreviousComments();
                break;

            // Play icons log VIDEO_PLAY_ICON and then, with no break, fall through to open the
            // preview link in the same way as the image frames.
            case R.id.imageview_post_details_video_play_icon_large:
            case R.id.imageview_post_details_video_play_icon:
                FenrozaApp.trackEvent("POST_DETAILS", "VIDEO_PLAY_ICON");
            case R.id.framelayout_post_details_post_image_layout_large:
            case R.id.framelayout_post_details_psot_image_layout:
                String previewLink1 = postData.get("preview_link").getAsString();
                if (previewLink1.length() > 0) {
                    ViewUtils.openLink(
                            getContext(),
                            previewLink1, postId);
                }
                break;
        }
    }

    /**
     * Opens the viewer's own account screen when the post's created_by id is theirs, otherwise the
     * creator's profile with "argUserID". postData must contain created_by.id, and the context
     * must be a LocationHeaderActivity.
     */
    public final void openPosterProfile() {
        String postCreatorId = postData.getAsJsonObject("created_by").get("id").getAsString();
        LocationHeaderActivity locationHeaderActivity = (LocationHeaderActivity) getContext();
        // get user profile for the views current user
        if(UserPreferences.isCurrentUserId(postCreatorId)) {
            Intent intent = new Intent(context, UserAccountActivity.class);
            locationHeaderActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("argUserID", postCreatorId);
            locationHeaderActivity.startActivity(intent);
        }
    }

    /**
     * Showing the rate-us card also moves it to its rating step. Hiding it uses GONE, so it takes
     * no space.
     */
    public final void showRateUsCard(boolean isShow) {

        FeedRateUsCardView rateUsCardView = (FeedRateUsCardView) rootView.findViewById(R.id.feedrateuscardview_post_details);

        if (isShow) {
            rateUsCardView.setVisibility(VISIBLE);
            rateUsCardView.showRatingStep();

        }else {
            rateUsCardView.setVisibility(GONE);
        }
    }

    public final void setPreviousCommentsVisible(boolean isVisible) {
        if (showPreviousCommentsView != null) {
            if (isVisible) {
                showPreviousCommentsView.setVisibility(View.VISIBLE);
            } else {
                showPreviousCommentsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The loading view and the previous-comments link swap, so exactly one is visible, and nothing
     * happens unless both exist. Calling with false shows the link again, so a caller that wants
     * it hidden must call setPreviousCommentsVisible(false) afterwards.
     */
    public final void setLoadingVisible(boolean isVisible) {
        View loadingView = rootView.findViewById(R.id.loading);
        if (showPreviousCommentsView != null && loadingView != null) {
            if (isVisible) {
                loadingView.setVisibility(View.VISIBLE);
                showPreviousCommentsView.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                showPreviousCommentsView.setVisibility(View.VISIBLE);
            }
        }
    }
}
