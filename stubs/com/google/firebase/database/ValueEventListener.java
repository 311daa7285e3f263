// Stand-in for Firebase Realtime Database's ValueEventListener, written for this project (see Tree).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
