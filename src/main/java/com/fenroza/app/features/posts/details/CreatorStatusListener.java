/*
 * Shows the post creator's online state in the detail header, driven by a Firebase value listener.
 * A non-null value counts only if it comes from creatorStatusRef, and it lights the indicator only
 * when it is the string "Online". A null value or a cancelled listener clears the indicator.
 * postDetailHeader is checked each time, and nothing is drawn while it is null.
 */
package com.fenroza.app.features.posts.details;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

final class CreatorStatusListener implements ValueEventListener {
    final PostDetailActivity activity;

    CreatorStatusListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Only react to the status of the post's creator
            if (this.activity.creatorStatusRef.getRef().equals(dataSnapshot.getRef())) {
                // Any other stored value, for example "Away", shows the creator as offline.
                String onlineStatus = dataSnapshot.getValue().toString();
                if (this.activity.postDetailHeader != null) {
                    this.activity.postDetailHeader.setOnlieStatus("Online".equals(onlineStatus));
                }
            }
        } else if (this.activity.postDetailHeader != null) {
            this.activity.postDetailHeader.setOnlieStatus(false);
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        if (this.activity.postDetailHeader != null) {
            this.activity.postDetailHeader.setOnlieStatus(false);
        }
    }
}
