/*
 * A value listener that MeetupChatAdapter attaches to a MatchedUserCard's status reference. Each
 * non-null snapshot from the card's current statusRef shows or hides the online dot. The listener
 * stays registered until the adapter removes it on the next bind with online status enabled.
 */
package com.fenroza.app;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

final class OnlineStatusListener implements ValueEventListener {
    final MatchedUserCard card;

    OnlineStatusListener(MatchedUserCard matchedUserCard) {
        this.card = matchedUserCard;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        // statusRef is replaced when the card is rebound, so snapshots from an earlier reference
        // are ignored.
        if (dataSnapshot.getValue() != null && this.card.statusRef.getRef().equals(dataSnapshot.getRef())) {
            // Only the exact value "Online" shows the dot; anything else uses INVISIBLE, which
            // keeps the dot's space.
            this.card.onlineIndicator.setVisibility(
                    "Online".equals(dataSnapshot.getValue().toString()) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
        // On cancellation the dot is hidden but still takes up its space.
        this.card.onlineIndicator.setVisibility(View.INVISIBLE);
    }
}
