/*
 * A profile row showing one topic with its name, match text and image. A tap on the row or on its
 * improve control opens UserTopicPollsActivity for that topic and user. UserTopicMatchView builds
 * these rows and sets topicId and userId before adding them.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.polls.UserTopicPollsActivity;
import com.rove.travel.app.R;

public final class UserInterestItemView extends LinearLayout implements View.OnClickListener {
    ImageView imageView;
    TextView matchView;
    TextView nameView;
    String topicId;
    String userId;

    @Override
    public final void onClick(View view) {
        // Both registered views lead to the same screen; taps from any other view id are ignored.
        switch (view.getId()) {
            case R.id.fragment_user_profile_interest_improve:
            case R.id.fragment_user_profile_interest_layout:
                Intent intent = new Intent(getContext(), UserTopicPollsActivity.class);
                // Both ids are read at click time, so they must be set before the row can be
                // tapped.
                intent.putExtra("argTopicID", this.topicId);
                intent.putExtra("argUserID", this.userId);
                getContext().startActivity(intent);
                return;
            default:
                return;
        }
    }

    public UserInterestItemView(Context context) {
        super(context);
        // Inflating with this as root adds the layout's views directly under this LinearLayout, so
        // the findViewById calls below search that layout.
        LayoutInflater.from(context).inflate(R.layout.view_user_profile_interest_layout, this);
        findViewById(R.id.fragment_user_profile_interest_layout).setOnClickListener(this);
        this.nameView = (TextView) findViewById(R.id.fragment_user_profile_interest_name);
        this.matchView = (TextView) findViewById(R.id.fragment_user_profile_interest_match);
        this.imageView = (ImageView) findViewById(R.id.fragment_user_profile_interest_image);
        findViewById(R.id.fragment_user_profile_interest_improve).setOnClickListener(this);
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }
}
