// Stand-in for Firebase Auth, written for this project; no sign-in service is rebuilt. Signing in
// with a custom token always succeeds, for a user whose uid is the system property
// "firebase.auth.uid" when it is set and otherwise the token that the caller passes.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        final FirebaseUser user = new FirebaseUser(System.getProperty("firebase.auth.uid", token));
        currentUser = user;
        return Tasks.forResult((AuthResult) () -> user);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
