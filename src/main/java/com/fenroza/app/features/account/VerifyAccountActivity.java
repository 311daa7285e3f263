/*
 * Shows an account-verification screen in one of three modes chosen by the VIEW_TYPE extra, and
 * lets the user verify either by Facebook login or by writing an email to a support address.
 * onCreate picks which of three layouts is visible, fills in the texts and wires every click
 * listener. The Facebook buttons start a login whose result comes back through onActivityResult.
 * That result is forwarded to callbackManager, whose callback posts the token to the server
 * through ApiClient. A passing server response stores KEY_IS_VERIFIED in UserPreferences and
 * closes the screen, and every close path goes through finishWithResult.
 */
package com.fenroza.app.features.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifyAccountActivity extends LocationHeaderActivity {

    /**
     * Used both as the mailto target of the two email actions and as the text that becomes the
     * clickable span. The span offsets are computed from this value, so changing it needs no
     * manual index updates.
     */
    String supportEmail = "verify@mail.example";
    /**
     * Overwritten from the VIEW_TYPE extra, so this default applies only when the intent has no
     * extras at all. If extras exist without VIEW_TYPE, getString returns null, no mode branch
     * matches, and the three layouts keep their layout-file visibility.
     */
    String viewType = "VERIFY_ACCOUNT";
    /**
     * Created in onCreate and fed by onActivityResult; it routes the login activity's result to
     * the callback registered there.
     */
    CallbackManager callbackManager;
    /**
     * Stays empty when the USER_NAME extra is absent, which leaves the layout's default title in
     * place.
     */
    String userName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_account);

        // Adding FORCE_NOT_FULLSCREEN and clearing FULLSCREEN keeps the status bar visible even if
        // the theme asks for full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FenrozaApp.trackEvent("VERIFY_ACCOUNT", "OPEN_WINDOW");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            viewType = bundle.getString("VIEW_TYPE");

            if (bundle.containsKey("USER_NAME"))
                userName = bundle.getString("USER_NAME");

        }

        final View verifyLayout = findViewById(R.id.ll_verify_account);
        final View knowMorePopupLayout = findViewById(R.id.fl_know_more_popup);
        final View emailLayout = findViewById(R.id.ll_verify_account_email);


        // VERIFIED_ACCOUNT shows the main layout without the connect button, VERIFY_ACCOUNT shows
        // it with the button, and VERIFY_ACCOUNT_CHAT_REQUEST shows the smaller know-more popup
        // instead. The email layout starts hidden in all three modes and is revealed only by the
        // don't-use-Facebook links.
        if ("VERIFIED_ACCOUNT".equals(viewType)) {
            verifyLayout.setVisibility(View.VISIBLE);
            knowMorePopupLayout.setVisibility(View.GONE);
            findViewById(R.id.connect_fb).setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        } else if ("VERIFY_ACCOUNT".equals(viewType)) {
            verifyLayout.setVisibility(View.VISIBLE);
            knowMorePopupLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
        } else if ("VERIFY_ACCOUNT_CHAT_REQUEST".equals(viewType)) {
            verifyLayout.setVisibility(View.GONE);
            knowMorePopupLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
        }


        final TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // A non-empty name changes the title, but the VERIFIED_ACCOUNT block below runs later and
        // overwrites it again, so the order of these two steps decides the final title.
        if (userName.length() > 0)
            title.setText("This is a verified Linkly Account");

        TextView title2 = (TextView) findViewById(R.id.textview_title2);
        title2.setTypeface(title2.getTypeface(), Typeface.BOLD);

        TextView tvSendGovtId = (TextView) findViewById(R.id.tv_send_govt_id);
        tvSendGovtId.setTypeface(title.getTypeface(), Typeface.BOLD);

        TextView messageView = (TextView) findViewById(R.id.textview_message);
        // The name and a space come first: a name N gives N, a space, then the resource text. With
        // no name, the message starts with a lone space.
        String message = userName + " " + getString(R.string.verify_account_popup_chat_request_message);
        messageView.setText(message);

        final TextView point1TextView = (TextView) findViewById(R.id.tv_point1);
        final TextView point2TextView = (TextView) findViewById(R.id.tv_point2);
        final TextView point3TextView = (TextView) findViewById(R.id.tv_point3);
        final TextView point4TextView = (TextView) findViewById(R.id.tv_point4);

        point1TextView.setTypeface(point1TextView.getTypeface(), Typeface.BOLD);
        point2TextView.setTypeface(point2TextView.getTypeface(), Typeface.BOLD);
        point3TextView.setTypeface(point3TextView.getTypeface(), Typeface.BOLD);
        point4TextView.setTypeface(point4TextView.getTypeface(), Typeface.BOLD);

        TextView message1 = (TextView) findViewById(R.id.message);
        // Rewrites the texts for an already verified user. Only three points are set, so the
        // fourth keeps its layout text. The connect button, set GONE earlier, ends up INVISIBLE
        // here and so still takes up its space.
        if ("VERIFIED_ACCOUNT".equals(viewType)) {
            title.setText("You have a verified account");
            message1.setText("Your account is verified because you connected \nwith Facebook. You now have access to all features.");
            point1TextView.setText("- Send up to 25 requests every day");
            point2TextView.setText("- Your posts will reach a wider audience");
            point3TextView.setText("- Only verified profiles can add you as friend");
            findViewById(R.id.connect_fb).setVisibility(View.INVISIBLE);

        }

        ImageView connectFB = (ImageView) findViewById(R.id.connect_fb);
        connectFB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB");
                FenrozaApp.trackUserAction(getApplicationContext(), "CONNECT_FB");
                // Any current token is cleared first, so login starts with no session and the
                // token read in onSuccess is the one granted by this login.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                // The result is not returned here; it arrives later through onActivityResult,
                // which hands it to callbackManager and so to the registered callback.
                LoginManager.getInstance().logInWithReadPermissions(VerifyAccountActivity.this, Arrays.asList("user_friends", "email", "public_profile", "user_birthday", "user_likes", "user_location"));
            }
        });

        // Same login flow as connect_fb, started from the chat-request popup; only the tracked
        // event name differs.
        findViewById(R.id.connect_fb2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_CHAT_REQ");
                FenrozaApp.trackUserAction(getApplicationContext(), "CONNECT_FB");
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(VerifyAccountActivity.this, Arrays.asList("user_friends", "email", "public_profile", "user_birthday", "user_likes", "user_location"));
            }
        });


        findViewById(R.id.imageview_cross_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        findViewById(R.id.iv_close_popup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        // Both don't-use-Facebook links start hidden. A view keeps only the last click listener
        // set, so the handlers registered further down are the ones that run.
        findViewById(R.id.tv_dont_use_fb).setVisibility(View.GONE);
        findViewById(R.id.tv_dont_use_fb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "DONT_USE_FB");
                verifyLayout.setVisibility(View.GONE);
                knowMorePopupLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.tv_dont_use_fb2).setVisibility(View.GONE);
        findViewById(R.id.tv_dont_use_fb2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "DONT_USE_FB");
                verifyLayout.setVisibility(View.GONE);
                knowMorePopupLayout.setVisibility(View.GONE);
            }
        });

        /***** FB login *****/
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created before registerCallback. Logins start only from clicks, which happen after
        // onCreate returns, so the callback is in place before any result arrives.
        callbackManager = CallbackManager.Factory.create();
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_SUCCESS");
                final View loginProcessing = findViewById(R.id.login_processing);
                if (loginProcessing != null)
                    loginProcessing.setVisibility(View.VISIBLE);

                // The token and user id come from the SDK's current token, which the login has
                // just set. They are sent to the server, which decides whether this Facebook
                // account qualifies.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                String token = accessToken.getToken().toString();
                String userId = accessToken.getUserId().toString();

                ApiClient.getMainService().verifyFacebookToken(token, userId, new Callback<JsonElement>() {
                    @Override
                    public void success(final JsonElement apiResponse, final Response response) {
                        // The spinner is hidden in both success and failure, so a finished request
                        // never leaves it showing.
                        final View loginProcessing = findViewById(R.id.login_processing);
                        if (loginProcessing != null)
                            loginProcessing.setVisibility(View.GONE);


                        // On a pass, the flag is written before finishing, so whatever screen
                        // resumes next can read the verified state.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            FenrozaApp.trackUserAction(getApplicationContext(), "Connect Facebook");
                            FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_REGISTERED");
                            // commit writes the flag synchronously, so it is stored before
                            // finishWithResult finishes the activity.
                            UserPreferences.editor.putBoolean("KEY_IS_VERIFIED", true).commit();
                            FenrozaApp.showToast(getApplicationContext(), "Account verified successfully");
                            finishWithResult();
                        } else {
                            // On a non-passing status, the body's error field picks the message.
                            // you_need_more_friends also reads min_friends to state the threshold;
                            // for example, min_friends 50 gives "less than 50 friends".
                            // existing_account points the user to Facebook sign-in. A body without
                            // an error field gets the generic retry toast.
                            JsonObject jsonObject = apiResponse.getAsJsonObject();
                            if (jsonObject != null && jsonObject.has("error")) {
                                String errorMsg = jsonObject.get("error").getAsString();
                                if ("you_need_more_friends".equals(errorMsg)) {
                                    FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_NEED_FRIENDS");
                                    final String minFriends = jsonObject.get("min_friends").getAsString();
                                    Toast.makeText(getApplicationContext(), "Account verification Failed. You have less than " + minFriends + " friends in facebook", Toast.LENGTH_LONG).show();
                                } else if ("existing_account".equals(errorMsg)) {
                                    FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_EXISTING_ACCOUNT");
                                    Toast.makeText(getApplicationContext(), "A verified Linkly account already exists for this FB account. Sign in using your Facebook account", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_REG_FAILED");
                                Toast.makeText(getApplicationContext(), "Something went wrong. Try again!", Toast.LENGTH_LONG).show();
                            }

                        }

                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        final View loginProcessing = findViewById(R.id.login_processing);
                        if (loginProcessing != null)
                            loginProcessing.setVisibility(View.GONE);
                        // The network failure is recorded with Crashlytics, and the user sees the
                        // same generic toast as a body without an error field.
                        Crashlytics.logException(error);
                        Toast.makeText(getApplicationContext(), "Something went wrong. Try again!", Toast.LENGTH_LONG).show();
                    }
                });


            }

            @Override
            public void onCancel() {
                // Cancelling leaves the screen open, so the user can retry or close it.
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_CANCELED");
                Toast.makeText(VerifyAccountActivity.this, "Canceled", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_ERROR");
                // The toast shows the SDK's own exception message.
                Toast.makeText(VerifyAccountActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


        /***** Email verify *****/
        final String messageEmail = "If you don't have a Facebook account, email us at " + supportEmail + " with";
        // Tapping the address in the message opens a mail app with a prefilled subject and body.
        // The same email is built by the send-mail button below, so keep the two in step when
        // editing.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "SEND_EMAIL_CLICKED_EMAIL");
                try {
                    final String firstName = UserPreferences.getSharedPreferences().getString("first_name", "");
                    // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle
                    // mail. An ActivityNotFoundException is only logged and never shown to the
                    // user.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                    // first_name defaults to empty, which gives a subject that begins with "'s
                    // Verification Request".
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, firstName + "'s Verification Request");
                    String userDetail = "\n\nUser Name : " + UserPreferences.getFullName();
                    final String emailDetail = "\nRegistered email : " + UserPreferences.getEmail();
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Please verify my Linkly account. Here are my details:" + userDetail + emailDetail + "\n\n\nPlease find attached a copy of my Photo ID.");
                    startActivity(Intent.createChooser(emailIntent, ""));
                } catch (final ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }
            }

            @Override

            public void updateDrawState(TextPaint ds) {
                // super applies the default link colour and underline. Only the colour is then
                // overridden, so the underline stays.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#00b7d8"));
            }

        };
        SpannableStringBuilder ssb = new SpannableStringBuilder(messageEmail);

        // Offsets are derived from the text itself, so the span covers just the address. The
        // prefix before it is 50 characters, so for a 19-character address startIndex is 50 and
        // endIndex 69.
        final int startIndex = messageEmail.indexOf(supportEmail);
        final int endIndex = supportEmail.length() + startIndex;
        ssb.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final TextView textViewMessage = (TextView) findViewById(R.id.tv_verification_mail_msg);
        textViewMessage.setText(ssb);
        // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpan, and
        // the address would not respond.
        textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // Builds the same email as the span's onClick; only the tracked event name differs.
        findViewById(R.id.tv_send_mail_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "SEND_EMAIL_CLICKED_CTA");
                try {
                    final String firstName = UserPreferences.getSharedPreferences().getString("first_name", "");
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, firstName + "'s Verification Request");
                    String userDetail = "\n\nUser Name : " + UserPreferences.getFullName();
                    final String emailDetail = "\nRegistered email : " + UserPreferences.getEmail();
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Please verify my Linkly account. Here are my details:" + userDetail + emailDetail + "\n\n\nPlease find attached a copy of my Photo ID.");
                    startActivity(Intent.createChooser(emailIntent, ""));
                } catch (final ActivityNotFoundException e) {
                    Crashlytics.logException(e);
                }

            }
        });

        // Starts the same Facebook login from the email layout, so a user who chose email can
        // still switch back to Facebook.
        findViewById(R.id.connect_fb3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("VERIFY_ACCOUNT", "CONNECT_FB_SEND_MAIL");
                FenrozaApp.trackUserAction(getApplicationContext(), "CONNECT_FB");
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(VerifyAccountActivity.this, Arrays.asList("user_friends", "email", "public_profile", "user_birthday", "user_likes", "user_location"));
            }
        });

        // From the main layout, this shows the email layout with a back arrow whose handler
        // returns to the main layout.
        findViewById(R.id.tv_dont_use_fb).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyLayout.setVisibility(View.GONE);
                knowMorePopupLayout.setVisibility(View.GONE);

                emailLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.imageview_back_icon3).setVisibility(View.VISIBLE);
            }
        });

        // From the chat-request popup, the back arrow stays hidden. Its handler reopens the main
        // layout rather than this popup, so the way out here is imageview_cross_icon3 or the back
        // key.
        findViewById(R.id.tv_dont_use_fb2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyLayout.setVisibility(View.GONE);
                knowMorePopupLayout.setVisibility(View.GONE);

                emailLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.imageview_back_icon3).setVisibility(View.GONE);
            }
        });

        // Goes back to the main layout only; the know-more popup stays hidden whichever layout the
        // user came from.
        findViewById(R.id.imageview_back_icon3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyLayout.setVisibility(View.VISIBLE);
                knowMorePopupLayout.setVisibility(View.GONE);

                emailLayout.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.imageview_cross_icon3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This forwarding is the only path by which login results reach onSuccess, onCancel and
        // onError; without it, none of them would run.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // finishWithResult sets the result, finishes and disables the exit animation before super
        // handles the back press.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Always returns RESULT_OK with an empty intent, whether or not verification happened. The
     * result code does not tell the caller about success, which is recorded only in
     * KEY_IS_VERIFIED.
     */
    final void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        // Called right after finish, so the closing transition is replaced by no animation.
        overridePendingTransition(0, 0);
    }

}
