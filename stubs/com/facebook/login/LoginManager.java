// Stand-in for Facebook login, written for this project; Facebook's sign-in is not rebuilt. The
// user comes from two system properties: "facebook.login.token" (the access token that the app
// sends to its own server) and "facebook.login.userId". With the token set, a login succeeds for
// that user; without it, the registered callback gets onError. Callbacks run on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public synchronized void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        if (callback == null) return;
        String token = System.getProperty("facebook.login.token");
        Handler main = new Handler(Looper.getMainLooper());
        if (token == null || token.isEmpty()) {
            main.post(() -> callback.onError(new FacebookException("Facebook login is not available here")));
            return;
        }
        AccessToken accessToken = new AccessToken(token, null, System.getProperty("facebook.login.userId", ""));
        AccessToken.setCurrentAccessToken(accessToken);
        final LoginResult result = new LoginResult();
        main.post(() -> callback.onSuccess(result));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
