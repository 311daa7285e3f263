/*
 * Shows a feed card: a message above a horizontally scrolling list whose rows are built from the
 * users JsonArray. The inner adapter reads users on every bind and count, so after users is
 * replaced usersAdapter must be notified for the list to redraw. Tapping a row opens
 * UserProfileActivity with that user's id under argUserID.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

/**
 * Feed card with a message and a horizontal row of users; a tap on a user opens their profile.
 * FeedAdapter sets users and then notifies usersAdapter.
 */
public final class UsersCardView extends LinearLayout {
    public TextView messageView;
    /**
     * Starts as an empty array, so the list shows no rows until it is replaced.
     */
    public JsonArray users = new JsonArray();
    public final RecyclerView.Adapter<UserHolder> usersAdapter = new RecyclerView.Adapter<UserHolder>() {
        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(getContext()).inflate(R.layout.cardview_feed_user_item, parent, false));
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            // Each user object is read for first_name, profile_picture and id.
            final JsonObject user = users.get(position).getAsJsonObject();
            holder.nameView.setText(user.get("first_name").getAsString());
            // The blank placeholder goes in before loading, so a recycled row does not keep the
            // previous user's picture while the new one arrives.
            holder.pictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            ImageLoader.loadImage(getContext(), user.get("profile_picture").getAsString(), holder.pictureView);
            // The listener captures the user bound here; rebinding the row replaces it.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", user.get("id").getAsString()));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows users directly.
            return users.size();
        }
    };

    public UsersCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_feed_users, this);
        messageView = (TextView) findViewById(R.id.users_message);
        RecyclerView list = (RecyclerView) findViewById(R.id.users_list);
        // Horizontal and not reversed, so users appear left to right in array order.
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(usersAdapter);
    }

    /**
     * Finds the picture and name views once per inflated row, so binding reuses them.
     */
    static final class UserHolder extends RecyclerView.ViewHolder {
        final ImageView pictureView;
        final TextView nameView;

        UserHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.user_picture);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
        }
    }
}
