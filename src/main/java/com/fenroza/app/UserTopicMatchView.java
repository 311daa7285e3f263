/*
 * Header section listing the topics the viewer and a given user match on, each with its
 * percentage. Its constructor starts the first request at once, and getTopicMatch can be called
 * again to reload. A passing reply rebuilds the list of UserInterestItemView rows and tells the
 * shared data-load listener.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class UserTopicMatchView extends LinearLayout {
    private UserProfileInterestFragment.OnDataLoadedListener dataLoadListener;
    private TextView headerText;
    private LinearLayout topicsList;
    private View matchContainer;
    private String userId;

    public UserTopicMatchView(Context context, String userId) {
        super(context);
        // With a root given, inflate returns that root, so matchContainer is this view itself and
        // the whole section stays hidden until a reply lists at least one topic.
        this.matchContainer = LayoutInflater.from(context).inflate(R.layout.view_user_profile_interest_match, this);
        this.matchContainer.setVisibility(View.GONE);
        this.userId = userId;
        this.headerText = (TextView) findViewById(R.id.textview_user_profile_interest_match_header_text);
        this.headerText.setTypeface(this.headerText.getTypeface(), Typeface.BOLD);
        this.headerText.setText("YOUR MATCH:");
        this.topicsList = (LinearLayout) findViewById(R.id.linearlayout_user_profile_interests_list);
        // The request starts before setDataLoadListener can run, so the listener is called only if
        // it is set before the reply arrives.
        getTopicMatch();
    }

    /**
     * A reply whose status passes replaces any rows added by earlier calls.
     */
    public final void getTopicMatch() {
        ApiClient.getMainService().getTopicMatch(this.userId, "None", new Callback() {
            @Override
            public final void success(Object result, Response response) {
                JsonElement apiResponse = (JsonElement) result;
                JsonObject data = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray topics = data.getAsJsonArray("topics");
                    UserTopicMatchView.this.topicsList.removeAllViews();
                    if (topics.size() > 0) {
                        // Visibility is only ever turned on here; a later empty reply leaves the
                        // section shown, with no rows.
                        UserTopicMatchView.this.matchContainer.setVisibility(View.VISIBLE);
                    }
                    if (UserTopicMatchView.this.dataLoadListener != null) {
                        // The listener is told before the rows are added, and only for a passing
                        // reply.
                        UserTopicMatchView.this.dataLoadListener.onDataLoaded();
                    }
                    for (int index = 0; index < topics.size(); index++) {
                        UserInterestItemView userInterestItemView = new UserInterestItemView(UserTopicMatchView.this.getContext());
                        userInterestItemView.setUserId(UserTopicMatchView.this.userId);
                        JsonObject topic = topics.get(index).getAsJsonObject();
                        userInterestItemView.topicId = topic.get("id").getAsString();
                        userInterestItemView.nameView.setText(topic.get("topic").getAsString());
                        // The match fraction is scaled to a percentage and rounded for display.
                        // For example, 0.734 becomes 73.4 and is shown as "73%".
                        float percentage = topic.get("percentage_match").getAsFloat() * 100.0f;
                        userInterestItemView.matchView.setText(Math.round(percentage) + "%");
                        ImageLoader.loadImage(userInterestItemView.getContext(), topic.get("image").getAsString(), userInterestItemView.imageView);
                        // The color code is given without "#", so one is prefixed before parsing.
                        userInterestItemView.imageView.setBackgroundColor(Color.parseColor("#" + topic.get("color_code").getAsString()));
                        UserTopicMatchView.this.topicsList.addView(userInterestItemView);
                    }
                }
            }

            @Override
            public final void failure(RetrofitError error) {
            }
        });
    }

    public final void setDataLoadListener(UserProfileInterestFragment.OnDataLoadedListener onDataLoadedListener) {
        this.dataLoadListener = onDataLoadedListener;
    }

    public final void setUserName(String userName) {
        // The name is upper-cased in the default locale. For example, "abc" gives "YOUR MATCH WITH
        // ABC".
        this.headerText.setText("YOUR MATCH WITH " + userName.toUpperCase());
    }
}
