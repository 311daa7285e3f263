// Stand-in for Google sign-in, written for this project; Google's sign-in is not rebuilt. The
// sign-in intent opens nothing of its own; whatever result comes back, the signed-in user is the
// one named by the system property "google.signin.idToken" (the token that the app sends to its
// own server). Without the token the result is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = System.getProperty("google.signin.idToken");
        if (idToken == null || idToken.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(idToken), new Status(0));
    }
}
