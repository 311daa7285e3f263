/*
 * Firebase listener that copies a user's presence value onto a card's online indicator; a
 * cancelled listen turns the indicator off.
 */
package com.fenroza.app;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public final class FeedOnlineStatusListener implements ValueEventListener {
	final FeedCardView card;

	public FeedOnlineStatusListener(FeedCardView card) {
		this.card = card;
	}

	@Override
	public final void onDataChange(DataSnapshot dataSnapshot) {
		// Ignores null values and snapshots from any location other than card.userRef. Only the
		// exact string Online passes true; any other value passes false.
		if (dataSnapshot.getValue() != null && card.userRef.getRef().equals(dataSnapshot.getRef())) {
			String status = dataSnapshot.getValue().toString();
			card.setOnlieStatus("Online".equals(status));
		}
	}

	@Override
	public final void onCancelled(DatabaseError databaseError) {
		card.setOnlieStatus(false);
	}
}
