/*
 * Handles the server's reply to an Instagram login, mirroring the Facebook flow with analytics
 * events added. A passing response signs in to Firebase, stores cookies and user data, starts push
 * registration when Play Services is present and hands off to launchNextScreen, then marks the
 * login, sets online status, reschedules the notification alarm, sends the initial-data and
 * referral calls and logs REGISTER_TOKEN_SUCCESS. A failing response logs REGISTER_TOKEN_FAIL,
 * hides the loader and explains two known error codes. No Instagram token is saved here.
 */
package com.fenroza.app.features.login;

import android.content.Intent;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.FirebaseSignIn;
import com.fenroza.app.InsiderNotificationAlarm;
import com.google.gson.JsonObject;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

 final class InstagramLoginCallback implements Callback
 {
     final AppLauncherActivity activity;

     InstagramLoginCallback(AppLauncherActivity activity)
     {
         this.activity = activity;
     }

     @Override
     public final void failure(RetrofitError error)
     {
         // Unlike the Facebook callback, a network or HTTP failure shows a retry message and logs
         // RETROFIT_FAIL before hiding the loader.
         FenrozaApp.showToast(activity.getApplicationContext(), "Something went wrong! Try again.");
         FenrozaApp.trackEvent("INSTA_LOGIN", "RETROFIT_FAIL", "");
         activity.setLoaderVisible(false);
     }

     @Override
     public final void success(Object result, Response response)
     {
         JsonElement apiResponse = (JsonElement) result;
         // checkStatusPass looks at both the body and the response to choose between the signed-in
         // path and the error path.
         if(ApiClient.checkStatusPass(apiResponse, response))
         {
             FenrozaApp.trackClick(activity.getApplicationContext(), "Instagram Login");
             FirebaseSignIn.signInToFirebase(apiResponse);
             UserPreferences.resetSessionDefaults();
             ApiClient.storeCookies(response);
             // Push registration needs Play Services.
             if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
                 activity.startService(new Intent(activity, RegistrationIntentService.class));
             UserPreferences.saveUserData(apiResponse);
             // launchNextScreen may finish the activity, but the steps below still run using the
             // activity reference held here.
             activity.launchNextScreen();
             UserPreferences.markLoggedIn();
             // Skipped when KEY_GO_OFFLINE is true. "Offline" is handed to the onDisconnect() handle, then
             // "Online" is written.
             if(!UserPreferences.getSharedPreferences().getBoolean("KEY_GO_OFFLINE", false))
             {
                 DatabaseReference userStatus = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/users/" + UserPreferences.getUserId() + "/status");
                 userStatus.onDisconnect().setValue("Offline");
                 userStatus.setValue("Online");
             }
             InsiderNotificationAlarm.reschedule(activity);
             // Both outcomes of this call and the referral call below are ignored.
             ApiClient.getMainService().fetchInitialData(activity.currentVersionCode, new Callback() {

                 @Override
                 public void failure(RetrofitError error){

                 }

                 @Override
                 public void success(Object result, Response response){
                 }
             });
             String referredPost = (String)UserPreferences.getUserInfo().get("referred_from_post");
             String referredUser = (String)UserPreferences.getUserInfo().get("referred_from_user");
             // Sent when either referral field is set; the other is passed as null.
             if(referredPost != null || referredUser != null)
                 ApiClient.getMainService().sendReferral(referredPost, referredUser, new Callback() {

                     @Override
                     public void failure(RetrofitError error){

                     }

                     @Override
                     public void success(Object result, Response response){
                     }
                 });
             // Logged only after the status write, the alarm and the background calls have been
             // started.
             FenrozaApp.trackEvent("INSTA_LOGIN", "REGISTER_TOKEN_SUCCESS", "");
         } else
         {
             // Logged for every failing response, with or without an error code in the body.
             FenrozaApp.trackEvent("INSTA_LOGIN", "REGISTER_TOKEN_FAIL", "");
             activity.setLoaderVisible(false);
             // The body may be null or not an object, so the error lookup is guarded; any other
             // error code shows nothing.
             JsonObject jsonObject = apiResponse != null && apiResponse.isJsonObject() ? apiResponse.getAsJsonObject() : null;
             if(jsonObject != null && jsonObject.has("error"))
             {
                 String error = jsonObject.get("error").getAsString();
                 switch(error)
                 {
                 case "need_friends_permission":
                     Toast.makeText(activity.getApplicationContext(), R.string.login_need_friends_permission, Toast.LENGTH_LONG).show();
                     break;

                 case "you_need_more_friends":
                     // Uses the same error code as the Facebook path but the followers message,
                     // filled from min_friends, which must be present; it also logs out of
                     // Facebook and clears saved preferences.
                     String minFriends = jsonObject.get("min_friends").getAsString();
                     Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.login_you_need_more_followers, minFriends), Toast.LENGTH_LONG).show();
                     LoginManager.getInstance().logOut();
                     UserPreferences.clearAll();
                     break;

                 default:
                     break;
                 }
             }
             activity.setLoaderVisible(false);
         }
     }
 }
