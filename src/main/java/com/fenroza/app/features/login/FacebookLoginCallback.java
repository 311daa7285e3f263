/*
 * Handles the server's reply to a Facebook login. A passing response signs in to Firebase, stores
 * cookies and user data, starts push registration when Play Services is present and hands off to
 * launchNextScreen, then marks the login, saves the Facebook token, sets online status,
 * reschedules the notification alarm and sends the initial-data and referral calls. A failing
 * response hides the loader and, for two known error codes, tells the user why. The activity
 * reference gives access to its loader, currentVersionCode and launchNextScreen.
 */
package com.fenroza.app.features.login;

import android.content.Intent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.FirebaseSignIn;
import com.fenroza.app.InsiderNotificationAlarm;
import com.google.gson.JsonObject;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

 final class FacebookLoginCallback implements Callback
 {
     final AppLauncherActivity activity;
     /**
      * The token the login was made with; saved only after the server accepts it.
      */
     final AccessToken currentToken;

     FacebookLoginCallback(AppLauncherActivity activity, AccessToken currentToken)
     {
         this.activity = activity;
         this.currentToken = currentToken;
     }

     @Override
     public final void failure(RetrofitError error)
     {
         // A network or HTTP failure only hides the loader; no message is shown.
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
             UserPreferences.saveFacebookToken(currentToken);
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
         } else
         {
             activity.setLoaderVisible(false);
             // The body may be null or not an object, so the error lookup is guarded; any other
             // error code leaves only the hidden loader.
             JsonObject jsonObject = apiResponse != null && apiResponse.isJsonObject() ? apiResponse.getAsJsonObject() : null;
             if(jsonObject != null && jsonObject.has("error"))
             {
                 String error = jsonObject.get("error").getAsString();
                 switch(error)
                 {
                 case "need_friends_permission":
                     Toast.makeText(activity.getApplicationContext(), R.string.login_need_friends_permission, Toast.LENGTH_LONG).show();
                     break;

                 // min_friends must be present, since its string value fills the message. This
                 // case also logs out of Facebook and clears saved preferences, so the next
                 // attempt starts fresh.
                 case "you_need_more_friends":
                     String minFriends = jsonObject.get("min_friends").getAsString();
                     Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.login_you_need_more_friends, minFriends), Toast.LENGTH_LONG).show();
                     LoginManager.getInstance().logOut();
                     UserPreferences.clearAll();
                     break;

                 default:
                     break;
                 }
             }
         }
     }
 }
