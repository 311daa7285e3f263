/*
 * Feeds a list of User objects to a RecyclerView through BaseRecyclerAdapter's content hooks.
 * getContentItemViewType returns 0 for every position, so each content row is a PeopleSmallCard
 * filled from the user at that position. If any other view type is requested,
 * onCreateItemViewHolder builds a ResultEndView carrying the "no more people" message instead.
 */
package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import java.util.ArrayList;

public final class UserListAdapter extends BaseRecyclerAdapter {
    protected Context context;
    public ArrayList<User> users;

    public UserListAdapter(Context context, ArrayList<User> userslist) {
        this.context = context;
        this.users = userslist;
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view;
        if (viewType == 0) {
            view = new PeopleSmallCard(this.context);
        } else {
            view = new ResultEndView(this.context);
            ((ResultEndView) view).setResultEndMessage(R.string.no_more_people);
        }

        // The cards are built in code with no parent, so they get full width and wrap-content
        // height here.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected final void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getContentItemViewType(position) == 0) {
            PeopleSmallCard cardView = (PeopleSmallCard) holder.itemView;
            User user = this.users.get(position);

            // A null entry skips binding and leaves the card as it was.
            if (user != null) {
                cardView.user = user;
                // A first name with an empty last name leaves a trailing space, and trim removes
                // it.
                String userName = cardView.user.firstName + " " + cardView.user.lastName;
                String picture = cardView.user.profilePicture;
                cardView.userNameText.setText(userName.trim());
                // The location is shown after a comma so it follows the name. A blank location
                // sets empty text so a recycled card drops the old place.
                if (cardView.user.location.trim().length() > 0) {
                    cardView.userPlaceText.setText(", " + cardView.user.location);
                } else {
                    cardView.userPlaceText.setText("");
                }
                // The placeholder is set before loading, so a recycled card does not show the
                // previous user's picture while the new one arrives.
                cardView.pictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
                ImageLoader.loadImage(cardView.getContext(), picture, cardView.pictureView);
                cardView.getFriendsRequestStatus();
            }
        }
    }

    @Override
    public final int getContentItemCount() {
        return this.users.size();
    }

    @Override
    protected final int getContentItemViewType(int position) {
        return 0;
    }
}
