/*
 * Loads the likes this user shares with the user whose id is passed in, and shows each one as a
 * LikeChip inside a flow layout. The constructor hides everything and starts the request at once.
 * The outer card becomes visible only after a response passes the status check, and the inner
 * likes section only if the list is non-empty. A listener registered through setDataLoadListener
 * is told when the card appears, but it must be set before the response arrives to be notified.
 * Network failures leave the view hidden and report nothing.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.HorizontalFlowLayout;
import com.fenroza.app.datamodel.Like;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class CommonLikesView extends LinearLayout {
    HorizontalFlowLayout likesFlow;
    private View commonLikesLayout;
    private String userId;
    private UserProfileInterestFragment.OnDataLoadedListener loadListener;
    private View containerView;
    private TextView countText;

    public CommonLikesView(Context context, String userId) {
        super(context);
        this.userId = userId;
        containerView = LayoutInflater.from(context).inflate(R.layout.view_user_profile_common_likes, this);
        containerView.setVisibility(View.GONE);
        commonLikesLayout = findViewById(R.id.linearlayout_user_profile_common_likes);
        commonLikesLayout.setVisibility(View.GONE);
        likesFlow = (HorizontalFlowLayout) containerView.findViewById(R.id.flowlayout_user_profile_common_likes);
        countText = (TextView) findViewById(R.id.textview_user_prfile_common_interests_count);
        countText.setTypeface(countText.getTypeface(), Typeface.BOLD);
        // Fired from the constructor, so the request is already running when the caller gets the
        // object back.
        getCommonLikes();
    }
    /**
     * Chips are appended to whatever likesFlow already holds, and nothing is removed first.
     */
    public final void getCommonLikes() {
        ApiClient.getMainService().getCommonLikes(userId, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject json = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray commonLikesArray = json.getAsJsonArray("likes");
                    // The card is shown even when the list is empty, so a passed status always
                    // reveals it, and only the inner section stays hidden for zero likes.
                    containerView.setVisibility(View.VISIBLE);
                    if (loadListener != null) {
                        loadListener.onDataLoaded();
                    }
                    if (commonLikesArray.size() > 0) {
                        commonLikesLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < commonLikesArray.size(); i++) {
                            // Each element is cast straight to JsonObject and wrapped in a Like,
                            // and the chip shows only its name.
                            JsonObject likeJson = (JsonObject) commonLikesArray.get(i);
                            Like likeObj = new Like(likeJson);
                            LikeChip likeChip = new LikeChip(getContext());
                            likeChip.nameView.setText(likeObj.getName());
                            likesFlow.addView(likeChip);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public void setDataLoadListener(UserProfileInterestFragment.OnDataLoadedListener onDataLoaded) {
        loadListener = onDataLoaded;
    }
}
