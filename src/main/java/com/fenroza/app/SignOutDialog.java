package com.fenroza.app;

import android.content.Context;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks before signing out. Yes tells the server that this device leaves, then ends the session
 * here whether or not the server answered.
 */
public class SignOutDialog extends YesNoDialog {

    public SignOutDialog(Context context) {
        super(context);
        setTitle("Sign out");
        setMessage("Are you sure you want to sign out?");
        setYesText("Sign out");
        setNoText("Cancel");
        hideIcon();
    }

    @Override
    public void onYesClicked() {
        final Context context = getContext();
        dismiss();
        ApiClient.getMainService().logoutApp(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement element, Response response) {
                UserPreferences.logout(context);
            }

            @Override
            public void failure(RetrofitError error) {
                UserPreferences.logout(context);
            }
        });
    }
}
