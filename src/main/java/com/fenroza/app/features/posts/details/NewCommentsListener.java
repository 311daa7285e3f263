package com.fenroza.app.features.posts.details;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.UserPreferences;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.HashMap;

/**
 * Listens for comments added in the database for this post.
 */
final class NewCommentsListener implements ChildEventListener {
    final PostDetailActivity activity;

    NewCommentsListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChildAdded(DataSnapshot dataSnapshot, String s) {
        // If there are comments and isFirstLoad is set, the event only turns
        // isFirstLoad off (see below).
        if (this.activity.commentsCount <= 0 || !this.activity.isFirstLoad) {
            // Nothing is added until commentsSynced is set.
            if (!this.activity.commentsSynced || dataSnapshot == null) {
                return;
            }

            HashMap commentmap = (HashMap) dataSnapshot.getValue();
            if (commentmap == null) {
                return;
            }

            // Comments written by the current user are already shown
            if (UserPreferences.isCurrentUserId(((HashMap) commentmap.get("created_by")).get("id").toString())) {
                return;
            }

            if (this.activity.commentsAdapter != null) {
                try {
                    // An empty list has no last item to compare, so the comment is added directly.
                    if (this.activity.commentsAdapter.getItemCount() == 0) {
                        this.activity.commentsAdapter.addPostFromMap(commentmap);
                        this.activity.newCommentsCount++;
                        // newCommentsCount is raised before showNewCommentsIndicator runs in both add paths.
                        this.activity.showNewCommentsIndicator();
                        return;
                    }
                    // Skip the comment if it is already the last one in the list
                    if (this.activity.commentsAdapter.getItem(this.activity.commentsAdapter.getItemCount() - 1).get("id").getAsString().equals(commentmap.get("id").toString())) {
                        return;
                    }
                    this.activity.commentsAdapter.addPostFromMap(commentmap);
                    this.activity.newCommentsCount++;
                    this.activity.showNewCommentsIndicator();
                } catch (Exception e) {
                    // Exceptions from malformed entries are logged to Crashlytics rather than
                    // escaping the listener.
                    Crashlytics.logException(e);
                }
                return;
            }
            return;
        }
        // This is reached only when isFirstLoad is true, so XOR with true sets it to false.
        this.activity.isFirstLoad = true ^ this.activity.isFirstLoad;
    }

    @Override
    public final void onChildRemoved(DataSnapshot dataSnapshot) {
    }

    @Override
    public final void onChildChanged(DataSnapshot dataSnapshot, String s) {
    }

    @Override
    public final void onChildMoved(DataSnapshot dataSnapshot, String s) {
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
