package com.fenroza.app;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/** The host's status in the realtime database: the dot shows while it is "Online". */
public final class MeetupHeaderView$7 implements ValueEventListener {
    final MeetupHeaderView header;

    public MeetupHeaderView$7(MeetupHeaderView header) {
        this.header = header;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Object status = dataSnapshot.getValue();
        header.onlineStatusView.setVisibility(status != null && "Online".equals(status.toString()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        header.onlineStatusView.setVisibility(View.GONE);
    }
}
