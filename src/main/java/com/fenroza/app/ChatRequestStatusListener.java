/*
 * A Firebase value listener bound to one chat request card; every change to the watched value
 * shows or hides the card's online indicator.
 */
package com.fenroza.app;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Shows a chat request card's online indicator while its sender's status is "Online".
 */
final class ChatRequestStatusListener implements ValueEventListener {
    final ChatRequestCard card;

    ChatRequestStatusListener(ChatRequestCard card) {
        this.card = card;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // Any value other than exactly "Online", including null for an absent node, hides the
        // indicator.
        card.onlineStatus.setVisibility("Online".equals(dataSnapshot.getValue()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
