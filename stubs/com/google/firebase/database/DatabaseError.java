// Stand-in for Firebase Realtime Database's DatabaseError, written for this project. The in-memory
// replacement (see Tree) has no permissions or network, so it never cancels a listener and makes
// none of these.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }

    public String getMessage() {
        return "";
    }
}
