/*
 * Shows a popup of the people who liked a post, filled from the first page of likers returned by
 * the API. The constructor inflates the layout, configures the window, wires the click handlers
 * and then starts the request. When the request succeeds, the callback calls one of the two
 * abstract hooks, fills up to five user slots and shows a "+N" count for the remaining likers.
 * Tapping a user or the count dismisses the popup and opens another activity.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Subclasses supply only the two layout hooks below; both run inside the network callback and
 * before the slots are filled, so anything a hook does to the slot views can be overwritten by the
 * filling code.
 */
public abstract class PostLikersPopup extends PopupWindow {
    Context context;
    View contentView;
    /**
     * One listener is shared by every row and picture; it reads the User from the clicked view's
     * tag, so each view must be tagged before it gets this listener.
     */
    View.OnClickListener userClickListener;
    TextView likeCountView;
    ImageView closeIcon;
    /**
     * Used both for the likers request and as the extra passed to the full likers list.
     */
    String postId;

    /**
     * Called when the first page holds at most one user; the count is taken before the current
     * user is filtered out.
     */
    public abstract void showSingleLiker();

    /**
     * Called when the first page holds more than one user. For example, the current user plus one
     * other gives a size of 2, so this hook runs even though only one slot gets filled.
     */
    public abstract void showMultipleLikers();

    public PostLikersPopup(final Context context, String postId) {
        super();
        this.postId = postId;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.people_liking_post_popup, null);
        setContentView(contentView);
        // This null is replaced by the transparent drawable set a few lines below; on older
        // Android versions a PopupWindow only dismisses on outside touches when it has a
        // background.
        setBackgroundDrawable(null);

        // setElevation exists only from API 21, so earlier devices get no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(4.0f);
        }
        // Focusable plus outside-touchable lets Back and taps outside the popup close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.GrowBottomUpLeft);

        closeIcon = (ImageView) contentView.findViewById(R.id.imageview_close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        likeCountView = (TextView) contentView.findViewById(R.id.tv_total_liked_user_count);
        likeCountView.setTypeface(likeCountView.getTypeface(), Typeface.BOLD);
        // The count acts as a link to the full list, which is opened with this post's id and the
        // like-list type.
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(PostLikersPopup.this.context, ListUserFollowingPostActivity.class);
                intent.putExtra("postId", PostLikersPopup.this.postId);
                intent.putExtra("KEY_LIST_TYPE", "KEY_POST_LIKE");
                PostLikersPopup.this.context.startActivity(intent);
            }
        });
        userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The tag is the User set on the row or picture when the slot was filled.
                User user = (User) v.getTag();
                Intent intent = new Intent(PostLikersPopup.this.context, UserProfileActivity.class);
                intent.putExtra("argUserID", user.id);
                PostLikersPopup.this.context.startActivity(intent);
            }
        };
        // Requests page 1 only, so the slots and the single-or-multiple choice reflect that page,
        // while the "+N" count uses the server's total. The views change only when this callback
        // runs, so the popup can appear before the data arrives.
        ApiClient.getMainService().getPostLikers(this.postId, 1, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject jsonObject = apiResponse.getAsJsonObject();
                // If the status check fails, nothing in the popup is changed.
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray usersJson = jsonObject.getAsJsonArray("users");


                    if (usersJson.size() > 1) {
                        showMultipleLikers();
                    } else {
                        showSingleLiker();
                    }

                    ArrayList<User> likedUserList = new ArrayList<User>();
                    for (int i = 0; i < usersJson.size(); i++) {
                        User user = new User(usersJson.get(i).getAsJsonObject());
                        // Keeps at most five users and skips the signed-in user. For example, if
                        // the page holds the current user and six others, the first five of the
                        // others are kept.
                        if (likedUserList.size() < 5 && !UserPreferences.isCurrentUserId(user.id)) {
                            likedUserList.add(user);
                        }
                    }

                    // The remainder is the server total minus the users actually shown. With a
                    // total of 12 and 5 shown, the label reads "+7". If the current user is the
                    // only liker, the total is 1 and none are shown, so the label reads "+1".
                    long otherCount = jsonObject.get("total_users").getAsLong() - (long) likedUserList.size();
                    PostLikersPopup.this.likeCountView.setText("+" + otherCount);
                    // With nobody left over, the count is hidden instead of showing "+0".
                    PostLikersPopup.this.likeCountView.setVisibility(otherCount == 0 ? View.GONE : View.VISIBLE);

                    View layoutUserListItem;
                    User user;
                    ImageView imageViewUserPic;
                    TextView textViewUserName;
                    View imageViewOnlineIcon;

                    // The five blocks below fill fixed slots 1 to 5 in list order. Slots past the
                    // list size are left untouched, so they keep whatever state the layout gives
                    // them.
                    if (likedUserList.size() > 0) {
                        user = likedUserList.get(0);

                        layoutUserListItem = contentView.findViewById(R.id.ll_post_liker1);

                        imageViewOnlineIcon = contentView.findViewById(R.id.iv_post_liker_online1);
                        // The online dot is shown or removed for each slot on its own, based on
                        // that user's flag.
                        imageViewOnlineIcon.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);
                        imageViewUserPic = (ImageView) contentView.findViewById(R.id.iv_post_liker_pic1);
                        textViewUserName = (TextView) contentView.findViewById(R.id.tv_post_liker_name1);

                        layoutUserListItem.setVisibility(View.VISIBLE);

                        ImageLoader.loadImage(PostLikersPopup.this.context, user.profilePicture, imageViewUserPic);
                        textViewUserName.setText(user.firstName);

                        // Both the row and its picture carry the user and the listener, so a tap
                        // on either opens that profile.
                        layoutUserListItem.setTag(user);
                        layoutUserListItem.setOnClickListener(userClickListener);
                        imageViewUserPic.setTag(user);
                        imageViewUserPic.setOnClickListener(userClickListener);
                    }
                    // The second slot repeats the first slot's steps with the second user.
                    if (likedUserList.size() > 1) {
                        user = likedUserList.get(1);
                        layoutUserListItem = contentView.findViewById(R.id.ll_post_liker2);

                        imageViewOnlineIcon = contentView.findViewById(R.id.iv_post_liker_online2);
                        imageViewOnlineIcon.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);

                        imageViewUserPic = (ImageView) contentView.findViewById(R.id.iv_post_liker_pic2);
                        textViewUserName = (TextView) contentView.findViewById(R.id.tv_post_liker_name2);
                        layoutUserListItem.setVisibility(View.VISIBLE);

                        ImageLoader.loadImage(PostLikersPopup.this.context, user.profilePicture, imageViewUserPic);
                        textViewUserName.setText(user.firstName);

                        layoutUserListItem.setTag(user);
                        layoutUserListItem.setOnClickListener(userClickListener);
                        imageViewUserPic.setTag(user);
                        imageViewUserPic.setOnClickListener(userClickListener);
                    }
                    // The third slot is filled only when at least three users other than the
                    // current one were kept.
                    if (likedUserList.size() > 2) {
                        user = likedUserList.get(2);

                        layoutUserListItem = contentView.findViewById(R.id.ll_post_liker3);
                        imageViewOnlineIcon = contentView.findViewById(R.id.iv_post_liker_online3);
                        imageViewOnlineIcon.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);

                        imageViewUserPic = (ImageView) contentView.findViewById(R.id.iv_post_liker_pic3);
                        textViewUserName = (TextView) contentView.findViewById(R.id.tv_post_liker_name3);

                        layoutUserListItem.setVisibility(View.VISIBLE);

                        ImageLoader.loadImage(PostLikersPopup.this.context, user.profilePicture, imageViewUserPic);
                        textViewUserName.setText(user.firstName);

                        layoutUserListItem.setTag(user);
                        layoutUserListItem.setOnClickListener(userClickListener);
                        imageViewUserPic.setTag(user);
                        imageViewUserPic.setOnClickListener(userClickListener);
                    }

                    // The fourth slot follows the same pattern.
                    if (likedUserList.size() > 3) {
                        user = likedUserList.get(3);

                        layoutUserListItem = contentView.findViewById(R.id.ll_post_liker4);

                        imageViewOnlineIcon = contentView.findViewById(R.id.iv_post_liker_online4);
                        imageViewOnlineIcon.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);

                        imageViewUserPic = (ImageView) contentView.findViewById(R.id.iv_post_liker_pic4);
                        textViewUserName = (TextView) contentView.findViewById(R.id.tv_post_liker_name4);

                        layoutUserListItem.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(PostLikersPopup.this.context, user.profilePicture, imageViewUserPic);
                        textViewUserName.setText(user.firstName);

                        layoutUserListItem.setTag(user);
                        layoutUserListItem.setOnClickListener(userClickListener);
                        imageViewUserPic.setTag(user);
                        imageViewUserPic.setOnClickListener(userClickListener);
                    }

                    // The fifth slot is the last one, matching the cap of five in the filtering
                    // loop above.
                    if (likedUserList.size() > 4) {
                        user = likedUserList.get(4);

                        layoutUserListItem = contentView.findViewById(R.id.ll_post_liker5);

                        imageViewOnlineIcon = contentView.findViewById(R.id.iv_post_liker_online5);
                        imageViewOnlineIcon.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);

                        imageViewUserPic = (ImageView) contentView.findViewById(R.id.iv_post_liker_pic5);
                        textViewUserName = (TextView) contentView.findViewById(R.id.tv_post_liker_name5);

                        layoutUserListItem.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(PostLikersPopup.this.context, user.profilePicture, imageViewUserPic);
                        textViewUserName.setText(user.firstName);

                        layoutUserListItem.setTag(user);
                        layoutUserListItem.setOnClickListener(userClickListener);
                        imageViewUserPic.setTag(user);
                        imageViewUserPic.setOnClickListener(userClickListener);
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }
}
