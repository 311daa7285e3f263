// Replacement for Firebase Realtime Database's FirebaseDatabase, written for this project: every
// instance reads and writes the one in-memory tree of this process (see Tree). A URL's host is
// ignored and its path names the node, so all of the app's database URLs share one tree.
package com.google.firebase.database;

import java.net.URI;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        String path = URI.create(url).getPath();
        return new DatabaseReference(Tree.normalize(path == null ? "" : path));
    }
}
