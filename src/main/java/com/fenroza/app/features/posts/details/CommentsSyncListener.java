package com.fenroza.app.features.posts.details;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Any value event marks the comments as synced without reading the snapshot. Database errors are ignored.
 */
final class CommentsSyncListener implements ValueEventListener {
    final PostDetailActivity activity;

    CommentsSyncListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        this.activity.commentsSynced = true;
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
