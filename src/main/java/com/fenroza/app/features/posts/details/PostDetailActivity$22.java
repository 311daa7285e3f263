package com.fenroza.app.features.posts.details;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.UserPreferences;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

/**
 * Listens for comments added in the database for this post.
 */
final class PostDetailActivity$22 implements ChildEventListener {
    final PostDetailActivity activity;

    PostDetailActivity$22(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(DataSnapshot dataSnapshot) {
        // If there are comments and autoScrollEnabled is set, the event only turns
        // autoScrollEnabled off (see below).
        if (this.activity.commentsCount <= 0 || !this.activity.autoScrollEnabled) {
            // Nothing is added until viewersLoaded is set.
            if (!this.activity.viewersLoaded || dataSnapshot == null) {
                return;
            }

            HashMap commentmap = (HashMap) dataSnapshot.a();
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
                        PostDetailActivity postDetailActivity = this.activity;
                        postDetailActivity.newCommentsCount++;
                        // newCommentsCount is raised before access$8600 runs in both add paths.
                        PostDetailActivity.access$8600(this.activity);
                        return;
                    }
                    // Skip the comment if it is already the last one in the list
                    if (this.activity.commentsAdapter.getItem(this.activity.commentsAdapter.getItemCount() - 1).d("id").c().equals(commentmap.get("id").toString())) {
                        return;
                    }
                    this.activity.commentsAdapter.addPostFromMap(commentmap);
                    this.activity.newCommentsCount++;
                    PostDetailActivity.access$8600(this.activity);
                } catch (Exception e) {
                    // Exceptions from malformed entries are logged to Crashlytics rather than
                    // escaping the listener.
                    Crashlytics.logException(e);
                }
                return;
            }
            return;
        }
        // This is reached only when autoScrollEnabled is true, so XOR with true sets it to false.
        this.activity.autoScrollEnabled = true ^ this.activity.autoScrollEnabled;
    }

    @Override
    public final void b(DataSnapshot dataSnapshot) {
    }
}
