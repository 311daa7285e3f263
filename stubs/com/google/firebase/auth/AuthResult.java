// Stand-in for Firebase Auth's AuthResult, written for this project (see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {
}
