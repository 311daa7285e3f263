/*
 * Keeps one inflated circular avatar view per user id, so repeat requests for the same user return
 * the same view instead of inflating again.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import java.util.HashMap;

public final class OnlineUserViewCache {
    HashMap<String, View> viewsByUserId = new HashMap<>();
    public View.OnClickListener userClickListener;

    /**
     * Removes and returns the user's view, or null if none is cached, so the next getOrCreateView
     * inflates a fresh one.
     */
    public final View detachView(User user) {
      return viewsByUserId.remove(user.id);
    }

    public final View getOrCreateView(Context context, User user) {
        if (viewsByUserId.containsKey(user.id)) {
            return viewsByUserId.get(user.id);
        } else {
            // The view is inflated without a parent, so the layout's root layout params are not
            // applied here.
            View v = LayoutInflater.from(context).inflate(R.layout.online_user_circle, null);
            CircularImageView view = (CircularImageView) v.findViewById(R.id.online_user_pic);
            view.setBorderWidth(2);
            // The listener is attached only when a view is created, so a listener set later does
            // not reach views already cached.
            if (userClickListener != null) {
                view.setOnClickListener(userClickListener);
            }
            ImageLoader.loadImage(context, user.profilePicture , view);
            viewsByUserId.put(user.id, v);
            return v;
        }
    }
}
