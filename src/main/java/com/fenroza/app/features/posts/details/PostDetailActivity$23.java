package com.fenroza.app.features.posts.details;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Any value event triggers access$3400 without reading the snapshot. Database errors are ignored.
 */
final class PostDetailActivity$23 implements ValueEventListener {
    final PostDetailActivity activity;

    PostDetailActivity$23(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(DataSnapshot dataSnapshot) {
        PostDetailActivity.access$3400(this.activity);
    }

    @Override
    public final void a(DatabaseError databaseError) {
    }
}
