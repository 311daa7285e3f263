/*
 * Keeps the activity's typingUsers map, keyed by user id, in step with the children under
 * typingRef. onDataChange fills the map from a full snapshot and refreshes the indicator. It then
 * stores an inner ChildEventListener in typingChildListener and registers it on typingRef. That
 * listener adds or removes one user per event and calls showTypingIndicator after each change.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.UserPreferences;
import com.fenroza.app.datamodel.User;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * Loads the current typing users once, then attaches a child listener for later changes.
 */
final class TypingUsersListener implements ValueEventListener {
    final PostDetailActivity activity;

    TypingUsersListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // A null snapshot leaves the map, the indicator and the child listener untouched.
        if (dataSnapshot != null) {
            // typingUsers is rebuilt from all children, so no entries from earlier loads remain.
            this.activity.typingUsers.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                User typingUser = new User();
                // Each child value is cast to HashMap and bound into a User. Its id is the map
                // key, so a repeated id overwrites the earlier entry.
                typingUser.bindHashMap((HashMap) child.getValue());
                // The current user is never listed as typing.
                if (!UserPreferences.isCurrentUserId(typingUser.id)) {
                    this.activity.typingUsers.put(typingUser.id, typingUser);
                }
            }
            // showTypingIndicator runs after every change to typingUsers.
            this.activity.showTypingIndicator();
            // The child listener is attached only after the initial snapshot has been processed.
            this.activity.typingChildListener = new ChildEventListener() {
                @Override
                public final void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null) {
                        User typingUser = new User();
                        typingUser.bindHashMap((HashMap) dataSnapshot.getValue());
                        // Added children go through the same current-user filter as the initial
                        // load.
                        if (!UserPreferences.isCurrentUserId(typingUser.id)) {
                            TypingUsersListener.this.activity.typingUsers.put(typingUser.id, typingUser);
                            // The refresh sits inside the filter, so the current user's own entry
                            // causes no redraw.
                            TypingUsersListener.this.activity.showTypingIndicator();
                        }
                    }
                }

                @Override
                public final void onChildRemoved(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        User typingUser = new User();
                        // The removed child's value is bound only to read its id. Removing an id
                        // that is not in the map leaves the map unchanged.
                        typingUser.bindHashMap((HashMap) dataSnapshot.getValue());
                        TypingUsersListener.this.activity.typingUsers.remove(typingUser.id);
                        TypingUsersListener.this.activity.showTypingIndicator();
                    }
                }

                // Changed and moved children do not touch typingUsers; only adds and removes do.
                @Override
                public final void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public final void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public final void onCancelled(DatabaseError databaseError) {
                }
            };
            this.activity.typingRef.addChildEventListener(this.activity.typingChildListener);
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
