package com.fenroza.app.features.meetups;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * The meetup's comment stream has delivered what it held: from now on its child events are new
 * comments, which the child listener adds to the list.
 */
final class CommentsLoadedListener implements ValueEventListener {
    final MeetupDetailsActivity activity;

    CommentsLoadedListener(MeetupDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        activity.initialCommentsLoaded = true;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
