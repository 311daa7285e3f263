package com.fenroza.app.features.meetups;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * The meetup's comment stream has delivered what it held: from now on its child events are new
 * comments, which the child listener adds to the list.
 */
final class MeetupDetailsActivity$18 implements ValueEventListener {
    final MeetupDetailsActivity activity;

    MeetupDetailsActivity$18(MeetupDetailsActivity activity) {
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
