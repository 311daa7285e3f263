/*
 * Signs into Firebase Auth with a custom token taken from the user object of a server response.
 * The call returns at once, sign-in completes asynchronously, and its result is not reported back
 * to the caller.
 */
package com.fenroza.app;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class FirebaseSignIn {
    /**
     * response must be a JSON object or getAsJsonObject throws. A missing "user" gives null and
     * skips sign-in.
     */
    public static void signInToFirebase(JsonElement response) {
        JsonObject data = response.getAsJsonObject();
        JsonObject user = data.getAsJsonObject("user");
        if (user != null){
            if (user.has("firebase_token") && !user.get("firebase_token").isJsonNull()){
                String firebaseToken = user.get("firebase_token").getAsString();
                // Blank tokens are skipped; for example "  " trims to length 0, so no sign-in is
                // attempted.
                if (firebaseToken != null && firebaseToken.trim().length() > 0){
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    mAuth.signInWithCustomToken(firebaseToken).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            String message = "Failed: "+e.getLocalizedMessage();
                        }
                    });
                }
            }
        }
    }
}
