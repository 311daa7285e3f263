// Stand-in for Firebase Auth's user, written for this project (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }
}
