/*
 * Firebase listener that shows a ChatRequestCard's onlineStatus view when the presence value reads
 * "Online" and hides it for any other value. Null values, or snapshots whose ref differs from
 * card.presenceRef, leave the view unchanged; cancellation is ignored.
 */
package com.fenroza.app;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

final class PresenceListener implements ValueEventListener {
	final ChatRequestCard card;

	PresenceListener(ChatRequestCard card) {
		this.card = card;
	}

	@Override
	public final void onDataChange(DataSnapshot snapshot) {
		if (snapshot.getValue() != null && card.presenceRef.getRef().equals(snapshot.getRef())) {
			String status = snapshot.getValue().toString();
			card.onlineStatus.setVisibility("Online".equals(status) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public final void onCancelled(DatabaseError dbError) {
	}
}
