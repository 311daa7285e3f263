package com.fenroza.app.features.posts.details;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Any value event marks the comments as synced without reading the snapshot. Database errors are ignored.
 */
final class PostDetailActivity$23 implements ValueEventListener {
    final PostDetailActivity activity;

    PostDetailActivity$23(PostDetailActivity activity) {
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
