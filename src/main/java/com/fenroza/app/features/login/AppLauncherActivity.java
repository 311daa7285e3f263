/*
 * Runs the launch screen: an intro animation, then either a handoff to the next screen for a
 * stored login or a splash pager with Facebook, Instagram and Google sign-in. onCreate sets up
 * remote config, the sign-in clients and a topic sync, and on the logged-out path builds the
 * auto-scrolling splash pager. playIntro fades in the icon and starts a circle reveal whose
 * listener classes fade the intro away and call checkLoginState, which also starts checkAppVersion
 * and, for a stored login, launchNextScreen. Each sign-in path posts its token to the server with
 * the device fields and, on a passing response, saves the user and calls launchNextScreen.
 * loginSource records the last step reached and is reported in onStop.
 */
package com.fenroza.app.features.login;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenroza.app.ActivateAccountDialog;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.AuthPassEvent;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.fenroza.app.CircleRevealView;
import com.fenroza.app.DeviceInfo;
import com.fenroza.app.FirebaseSignIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenroza.app.InsiderNotificationAlarm;
import com.fenroza.app.InstagramLoginDialog;
import com.fenroza.app.InvalidSessionEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.MaintenanceCheckCallback;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.NewUpdateEvent;
import com.fenroza.app.OnboardingState;
import android.support.v4.view.PagerAdapter;
import com.fenroza.app.ReviewConfig;
import com.fenroza.app.ReviewConfigFetchListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.fenroza.app.SplashScreenPage;
import com.fenroza.app.TopicRepository;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ExceptionReporter;
import com.fenroza.app.UserDropManager;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewPagerScroller;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.service.RegistrationIntentService;
import com.fenroza.app.service.TopicsSyncService;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rove.travel.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppLauncherActivity extends LocationHeaderActivity {
    /**
     * Static, so it outlives this activity instance within the process; FadeEndListener sets it
     * true once a logged-out intro has finished, after which onCreate and onResume go straight to
     * checkLoginState instead of replaying the intro.
     */
    static boolean skipLoginScreen = false;
    InstagramLoginDialog instagramLogin;
    /**
     * Holds the Firebase Remote Config instance that onCreate activates and fetches; the fetch
     * completion goes to ReviewConfigFetchListener.
     */
    ReviewConfig remoteConfigHolder;
    GoogleApiClient googleApiClient;
    BillingProcessor subscription;
    private Tracker tracker;
    private Handler handler;
    /**
     * onActivityResult forwards every result to this manager when it is not null, which is how
     * Facebook login results reach the registered callback.
     */
    CallbackManager callbackManager;
    /**
     * Number of splash pages, background images and pagination dots; splashBackgrounds, the dots
     * array and the adapter's count are all indexed by it.
     */
    private final int pageCount = 5;
    /**
     * Milliseconds the pager waits after a scroll-state change before auto-advancing; the first
     * advance after setup waits twice this, 4000 ms.
     */
    private final int autoScrollDelay = 2000;
    /**
     * Index of the page whose dot shows as selected; changed only in onPageSelected and read by
     * the auto-scroll runnable.
     */
    private int currentPage = 0;
    private int[] splashBackgrounds = new int[]{
            R.drawable.splash_bg_1,
            R.drawable.splash_bg_2,
            R.drawable.splash_bg_3,
            R.drawable.splash_bg_4,
            R.drawable.splash_bg_5
    };
    /**
     * Last login step reached, such as CLICK_GOOGLE_LOGIN or FB_LOGIN_ERROR; null until a handler
     * sets it, and sent with the user-drop report in onStop and on Facebook success.
     */
    String loginSource;
    /**
     * Build number sent with getUserData and fetchInitialData, compared with the server's minimum
     * and latest versions in checkAppVersion, and used as the default for the stored latest
     * version.
     */
    int currentVersionCode = 176;
    /**
     * Index into splashBackgrounds for the zoom animation's current image, kept within 0 to
     * pageCount-1 by modulo.
     */
    private int imageIndex = 0;
    private boolean isAnimating = false;
    /**
     * Built on the first deactivated launch and reused by later calls to launchNextScreen.
     */
    private ActivateAccountDialog deactivatedDialog;
    // 0 = idle scroll state
    private int scrollState = 0;
    /**
     * These four values are passed with every login request: Facebook, Instagram and Google.
     */
    String deviceManufacturer = Build.MANUFACTURER;
    String deviceModel = Build.MODEL;
    String installId = DeviceInfo.getDebugInfo();
    String sessionId = DeviceInfo.getWifiMacAddress();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_launcher);
        tracker = ((FenrozaApp) getApplication()).getTracker();
        // Created on the main thread in onCreate and used only to post and cancel the pager's
        // auto-scroll runnable.
        handler = new Handler();
        final Bundle bundle = getIntent().getExtras();
        // bundle.get(...) != null only tests that the extra is present; the push-click event and
        // clearing KEY_HAS_ACTIVE_PUSH_NOTIF happen only when it is true, but backToHome is set
        // whenever the key exists, even when it is false.
        if (bundle != null && bundle.get("launched_from_notification") != null) {
            if (bundle.getBoolean("launched_from_notification")) {
                FenrozaApp.trackEvent("PUSH_NOTIF", "SIGNUP_PUSH_NOTIF_CLICK");
                UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false);
                UserPreferences.editor.commit();
            }
            backToHome = true;
        }
        remoteConfigHolder = new ReviewConfig();
        remoteConfigHolder.remoteConfig = FirebaseRemoteConfig.getInstance();
        // activateFetched applies values from an earlier fetch before the new fetch starts, so
        // this launch reads the last fetched config while the new one is still pending.
        remoteConfigHolder.remoteConfig.activateFetched();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.setDeveloperModeEnabled(false);
        FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
        remoteConfigHolder.remoteConfig.setConfigSettings(configSettings);
        // cache expiration in seconds
        long cacheExpiration = remoteConfigHolder.remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0L : 3600L;
        // Developer mode was turned off just above, so cacheExpiration is 3600 seconds and a fetch
        // within an hour of the last one is served from the cache.
        remoteConfigHolder.remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new ReviewConfigFetchListener(remoteConfigHolder));

        // True when launched with the notification or signedOut extra; on the logged-out path such
        // launches skip the intro and show the splash at once.
        boolean cleanLaunch = getIntent().getBooleanExtra("notification", false) || getIntent().getBooleanExtra("signedOut", false);

        // Everything in this branch, including callbackManager, googleApiClient and
        // instagramLogin, exists only for logged-out launches. Later code that uses these fields
        // has to allow for them being unset.
        if (!UserPreferences.isLoggedIn()) {
            // Builds the pager, dots, zooming backgrounds and auto-scroll; its first auto-advance
            // is posted 4000 ms later.
            setUpSplashPager();
            // The Facebook SDK is initialised before the callback manager and login manager below
            // are used; onStart and checkLoginState initialise it again.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            // Login results reach this callback only when onActivityResult passes them to
            // callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            loginSource = "FB_LOGIN_SUCCESS";
                            // The drop is reported at once with FB_LOGIN_SUCCESS, not only when
                            // the activity stops.
                            UserDropManager.submitUserDrop(getApplicationContext(), "LOGIN", loginSource);
                            setLoaderVisible(true);
                            // The current token is the one Facebook just granted;
                            // FacebookLoginCallback keeps it and saves it only after the server
                            // accepts the login.
                            final AccessToken currentToken = AccessToken.getCurrentAccessToken();
                            ApiClient.getMainService().loginFacebook(currentToken.getToken().toString(), deviceManufacturer, deviceModel, installId, sessionId, new FacebookLoginCallback(AppLauncherActivity.this, currentToken));
                            // The Signup event reports status true as soon as Facebook succeeds,
                            // before the server has answered.
                            HashMap<String, String> extraMap = new HashMap<>();
                            extraMap.put("channel", "Facebook");
                            extraMap.put("status", "true");
                            FenrozaApp.trackEvent("Signup", extraMap);
                        }


                        @Override
                        public void onCancel() {
                            // Cancelling records the step and shows a toast but sends no Signup
                            // event, unlike onError.
                            loginSource = "FB_LOGIN_CANCELLED";
                            Toast.makeText(getApplicationContext(), "Login Canceled",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            loginSource = "FB_LOGIN_ERROR";
                            Toast.makeText(getApplicationContext(), exception.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            HashMap<String, String> extraMap = new HashMap<>();
                            extraMap.put("channel", "Facebook");
                            extraMap.put("status", "false");
                            FenrozaApp.trackEvent("Signup", extraMap);
                        }
                    });
            // Opens ReportIssueActivity sliding up while this screen holds still, and logs the
            // tap.
            findViewById(R.id.alt_tv_facing_issues).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSource = "REPORT_ISSUE_SCREEN";
                    Intent reportIssueIntent = new Intent(AppLauncherActivity.this, ReportIssueActivity.class);
                    startActivity(reportIssueIntent);
                    overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
                    FenrozaApp.trackEvent("FacingIssues_Tap", new HashMap<>());
                }
            });
            findViewById(R.id.tv_already_member).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSource = "REPORT_ISSUE_SCREEN";
                    Intent reportIssueIntent = new Intent(AppLauncherActivity.this, ReportIssueActivity.class);
                    startActivity(reportIssueIntent);
                    overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
                    FenrozaApp.trackEvent("FacingIssues_Tap", new HashMap<>());
                }
            });
            // Both Facebook buttons start the same read-permission login; the outcome comes back
            // through onActivityResult to the callback registered above.
            findViewById(R.id.fb_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSource = "CLICK_FACEBOOK_LOGIN";
                    FenrozaApp.trackClick(getApplicationContext(), "Facebook Login");
                    LoginManager.getInstance().logInWithReadPermissions(
                            AppLauncherActivity.this, Arrays.asList("user_friends", "email", "public_profile", "user_birthday", "user_likes", "user_location"));
                }
            });
            findViewById(R.id.alt_fb_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSource = "CLICK_FACEBOOK_LOGIN";
                    FenrozaApp.trackClick(getApplicationContext(), "Facebook Login");
                    LoginManager.getInstance().logInWithReadPermissions(
                            AppLauncherActivity.this, Arrays.asList("user_friends", "email", "public_profile", "user_birthday", "user_likes", "user_location"));

                }
            });
            // response_type=token asks for the access token to be returned directly, and the same
            // redirect URI is given both inside the URL and as the dialog's second argument.
            String instaAuthUrl = "https://api.instagram.com/oauth/authorize/?client_id="
                    + getString(R.string.insta_client_id)
                    + "&redirect_uri=https://redirect.example/instagram_redirect_uri/&response_type=token";
            instagramLogin = new InstagramLoginDialog(this, instaAuthUrl, "https://redirect.example/instagram_redirect_uri/",
                    new InstagramLoginDialog.Listener() {
                        @Override
                        public void onLoginSuccess(String token) {
                            FenrozaApp.trackEvent("INSTA_LOGIN", "SUCCESS", "");
                            loginSource = "INSTA_LOGIN_SUCCESS";
                            // The loader stays up until InstagramLoginCallback hides it on failure
                            // or the next screen replaces this one.
                            setLoaderVisible(true);
                            ApiClient.getMainService().loginInstagram(token, deviceManufacturer, deviceModel, installId, sessionId, new InstagramLoginCallback(AppLauncherActivity.this));
                            HashMap<String, String> extraMap = new HashMap<>();
                            extraMap.put("channel", "Instagram");
                            // As with Facebook, Signup reports true once the token arrives,
                            // whatever the server later answers.
                            extraMap.put("status", "true");
                            FenrozaApp.trackEvent("Signup", extraMap);
                        }

                        @Override
                        public void onLoginCancel() {
                            FenrozaApp.trackEvent("INSTA_LOGIN", "CANCEL", "");
                            loginSource = "INSTA_LOGIN_CANCEL";
                        }

                        @Override
                        public void onLoginError() {
                            FenrozaApp.trackEvent("INSTA_LOGIN", "ERROR", "");
                            loginSource = "INSTA_LOGIN_ERROR";
                            HashMap<String, String> extraMap = new HashMap<>();
                            extraMap.put("channel", "Instagram");
                            extraMap.put("status", "false");
                            FenrozaApp.trackEvent("Signup", extraMap);
                        }
                    }
            );
            // The dialog is built once above and shown again on each tap.
            findViewById(R.id.alt_insta_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FenrozaApp.trackEvent("INSTA_LOGIN", "OPEN_LOGIN_WINDOW", "");
                    instagramLogin.show();
                    loginSource = "CLICK_INSTA_LOGIN";
                }
            });
            // Shared by both Google buttons; the loader is shown before the sign-in screen opens
            // and hidden in onActivityResult if sign-in fails. Request code 9001 must match the
            // check in onActivityResult.
            View.OnClickListener gmailLoginListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginSource = "CLICK_GOOGLE_LOGIN";
                    setLoaderVisible(true);
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(signInIntent, 9001);
                    FenrozaApp.trackEvent("GOOGLE_LOGIN", "CLICK_GOOGLE_LOGIN");
                }
            };
            findViewById(R.id.gmail_login_button).setOnClickListener(gmailLoginListener);
            findViewById(R.id.alt_gmail_login_button).setOnClickListener(gmailLoginListener);
            String servertClientId = getResources().getString(R.string.google_server_client_id);
            GoogleSignInOptions googleSignInOptions;
            // Requests an ID token and a server auth code for the same server client ID, plus the
            // profile and plus.login scopes and email; only the ID token is read in
            // onActivityResult.
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            optionsBuilder.requestIdToken(servertClientId);
            optionsBuilder.requestServerAuthCode(servertClientId, false);
            GoogleSignInOptions.Builder scopedBuilder = optionsBuilder.requestScopes(new Scope("profile"), new Scope("https://www.googleapis.com/auth/plus.login"));

            scopedBuilder.requestEmail();
            googleSignInOptions = scopedBuilder.build();

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    loginSource = "GOOGLE_LOGIN_CANCELLED";
                    FenrozaApp.showToast(getApplicationContext(), "Login Cancelled");
                }
            };
            // enableAutoManage ties the client's connect and disconnect to this activity's
            // lifecycle; a connection failure is treated as a cancelled login with a toast.
            builder.enableAutoManage(this, 0, connectionFailedListener);
            // googleApiClient is set only here, so the Google sign-in intent exists only on the
            // logged-out path.
            googleApiClient = builder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();

            // A normal launch plays the intro, whose end calls checkLoginState; a clean launch
            // hides the intro layer and shows the splash directly, without calling checkLoginState
            // here.
            if (!cleanLaunch) {
                playIntro();
            } else {
                findViewById(R.id.app_entry_content).setVisibility(View.GONE);
                findViewById(R.id.splash_content).setVisibility(View.VISIBLE);
            }
        } else {
            // skipLoginScreen is true only after a logged-out intro has finished in this process;
            // otherwise the intro plays and its reveal listener calls checkLoginState.
            if (!skipLoginScreen) {
                playIntro();
            } else {
                checkLoginState();
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Installed once per process. The current default handler is handed to the new one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
        }

        // Runs on every launch, logged in or not. The response must hold a topics array; each item
        // becomes a Topic. TopicsSyncService is started with action_add and the full list only
        // when the server has more topics than TopicRepository holds: 12 against 10 syncs, 10
        // against 10 does nothing. Failures are ignored.
        final ArrayList<Topic> topics = new ArrayList<Topic>();
        ApiClient.getMainService().getTopics(new Callback() {
            @Override
            public void success(Object resObj, Response response) {
                JsonElement apiResponse = (JsonElement) resObj;
                JsonArray items = apiResponse.getAsJsonObject().getAsJsonArray("topics");
                for (int i = 0; i < items.size(); i++) {
                    Topic topic = new Topic((JsonObject) items.get(i));
                    topics.add(topic);
                }
                int existingCount = TopicRepository.getInstance(AppLauncherActivity.this).getTopicCount();
                if (topics.size() > existingCount) {
                    Intent intent = new Intent(getApplicationContext(), TopicsSyncService.class);
                    intent.setAction("action_add");
                    intent.putParcelableArrayListExtra("topics_all", topics);
                    startService(intent);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Facebook SDK is initialised again each time the activity becomes visible.
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports loginSource each time the activity stops, including when it leaves for the next
        // screen; the value may still be null.
        UserDropManager.submitUserDrop(this, "LOGIN", loginSource);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes first to the Facebook callback manager when one exists; Google sign-in
        // is handled only for request code 9001, matching startActivityForResult in the Google
        // button listener.
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 9001) {
            boolean success = false;
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null result or a failing status counts as a failed sign-in and takes the else
            // branch.
            if (result != null && result.getStatus().isSuccess()) {
                success = true;
                loginSource = "GOOGLE_LOGIN_SUCCESS";
                // Only the ID token goes to the server; the server auth code requested in the
                // options is not read here.
                String idToken = result.getSignInAccount().getIdToken();
                setLoaderVisible(true);
                ApiClient.getMainService().loginGoogle(idToken, deviceManufacturer, deviceModel, installId, sessionId, new Callback() {
                    @Override
                    public void success(Object resObj, Response response) {
                        JsonElement apiResponse = (JsonElement) resObj;
                        // A response that fails checkStatusPass only logs and hides the loader;
                        // unlike the Facebook and Instagram callbacks, server error codes are not
                        // shown to the user.
                        if (!ApiClient.checkStatusPass(apiResponse, response)) {
                            FenrozaApp.trackEvent("GOOGLE_LOGIN", "REGISTER_TOKEN_FAIL", "");
                            setLoaderVisible(false);
                            return;
                        }
                        FenrozaApp.trackClick(AppLauncherActivity.this.getApplicationContext(), "Google Login");
                        FirebaseSignIn.signInToFirebase(apiResponse);
                        UserPreferences.resetSessionDefaults();
                        ApiClient.storeCookies(response);
                        boolean registered = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppLauncherActivity.this) == ConnectionResult.SUCCESS;
                        if (registered) {
                            Intent intent = new Intent(AppLauncherActivity.this, RegistrationIntentService.class);
                            startService(intent);
                        }
                        // saveUserData runs before launchNextScreen, which reads
                        // KEY_IS_DEACTIVATED and is_onboarded_rove from shared preferences as they
                        // stand after it.
                        UserPreferences.saveUserData(apiResponse);
                        // launchNextScreen finishes this activity for an active account, but
                        // finish() does not end this method, so the status, alarm, initial-data
                        // and referral steps below still run.
                        launchNextScreen();
                        UserPreferences.markLoggedIn();
                        // Skipped when KEY_GO_OFFLINE is true. "Offline" is handed to the onDisconnect()
                        // handle first, then "Online" is written to the user's status node.
                        if (!UserPreferences.getSharedPreferences().getBoolean("KEY_GO_OFFLINE", false)) {
                            DatabaseReference userStatus = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat-db.example/users/" + UserPreferences.getUserId() + "/status");
                            userStatus.onDisconnect().setValue("Offline");
                            userStatus.setValue("Online");
                        }
                        InsiderNotificationAlarm.reschedule(AppLauncherActivity.this);
                        // Both outcomes of fetchInitialData are ignored.
                        ApiClient.getMainService().fetchInitialData(currentVersionCode, new Callback() {
                            @Override
                            public void success(Object resObj, Response response) {

                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                            }
                        });
                        // The referral call is made when either field is present in the saved user
                        // info; the other is passed as null.
                        String refPost = (String) UserPreferences.getUserInfo().get("referred_from_post");
                        String refUser = (String) UserPreferences.getUserInfo().get("referred_from_user");
                        if (refPost != null || refUser != null) {
                            ApiClient.getMainService().sendReferral(refPost, refUser, new Callback() {
                                @Override
                                public void success(Object resObj, Response response) {
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                }
                            });
                        }
                        FenrozaApp.trackEvent("GOOGLE_LOGIN", "REGISTER_TOKEN_SUCCESS", "");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        FenrozaApp.showToast(getApplicationContext(), "Something went wrong! Try again.");
                        FenrozaApp.trackEvent("GOOGLE_LOGIN", "RETROFIT_FAIL", "");
                        setLoaderVisible(false);
                    }
                });
            } else {
                // Hides the loader shown by the button click; the status message is logged only
                // when a result exists.
                setLoaderVisible(false);
                loginSource = "GOOGLE_LOGIN_ERROR";
                if (result != null) {
                    FenrozaApp.trackEvent("GOOGLE_LOGIN", "FAIL", result.getStatus().getStatusMessage());
                } else {
                    FenrozaApp.trackEvent("GOOGLE_LOGIN", "FAIL");
                }
            }
            // Logged for both branches: status is true when Google returned a successful result,
            // even if the server login later fails.
            HashMap<String, String> extraMap = new HashMap<>();
            extraMap.put("channel", "Gmail");
            extraMap.put("status", success ? "true" : "false");
            FenrozaApp.trackEvent("Signup", extraMap);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps down one layer at a time: from login_screen back to the splash, from
        // alt_login_screen back to login_screen, and from the splash the task is moved to the
        // background instead of finishing.
        if (findViewById(R.id.login_screen).getVisibility() == View.VISIBLE) {
            slideLoginScreen(false);
        } else if (findViewById(R.id.alt_login_screen).getVisibility() == View.VISIBLE) {
            final View loginScreen = findViewById(R.id.login_screen);
            final float loginScreenHeight = loginScreen.getHeight();
            final View altLoginScreen = findViewById(R.id.alt_login_screen);
            final boolean showLogin = false;
            // showLogin is false, so the value runs from 1 to 0 over 500 ms. With a 1600 px login
            // screen, at 0.5 login_screen sits at -800 and alt_login_screen at 400; at the end
            // login_screen is at 0 and alt_login_screen, now at 800, is hidden.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(showLogin ? 0.0f : 1.0f, showLogin ? 1.0f : 0.0f).setDuration(500L);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (float) animator.getAnimatedValue();
                    loginScreen.setTranslationY((-value) * loginScreenHeight);
                    altLoginScreen.setTranslationY((1 - value) * loginScreenHeight / 2);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (showLogin) {
                        altLoginScreen.setVisibility(View.VISIBLE);
                    } else {
                        loginScreen.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (showLogin) {
                        loginScreen.setVisibility(View.GONE);
                    } else {
                        altLoginScreen.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            valueAnimator.start();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once skipLoginScreen is set, every resume rechecks the stored login and the server
        // version through checkLoginState.
        if (skipLoginScreen) {
            checkLoginState();
        }
    }

    @Override
    public final void checkAppVersion() {
        // Makes two calls: a maintenance check handled by MaintenanceCheckCallback, and
        // getUserData, whose response drives the update flags, forced updates and the session
        // check.
        ApiClient.getConfigService().checkMaintenance(new MaintenanceCheckCallback(this));
        ApiClient.getMainService().getUserData(currentVersionCode, new Callback() {
            @Override
            public void success(Object resObj, Response response) {
                JsonElement apiResponse = (JsonElement) resObj;
                JsonObject jsonObject = apiResponse.getAsJsonObject();
                // min_app_version, latest_app_version and signup_notif_timer must all be present,
                // because Gson's get returns null for a missing key and getAsInt on null throws.
                int majVersion = jsonObject.get("min_app_version").getAsInt();
                int latestVersion = jsonObject.get("latest_app_version").getAsInt();
                jsonObject.get("signup_notif_timer").getAsInt();
                // With nothing stored, the default is currentVersionCode, 176. If the server's
                // latest is 180, then 176 < 180 stores 180, raises KEY_HAS_NEW_UPDATE and posts a
                // sticky NewUpdateEvent; the next check compares 180 with 180 and posts nothing.
                int lastUserConfiguredVersion = UserPreferences.getSharedPreferences().getInt("KEY_LATEST_APP_VERSION", currentVersionCode);
                if (lastUserConfiguredVersion < latestVersion) {
                    UserPreferences.editor.putInt("KEY_LATEST_APP_VERSION", latestVersion);
                    UserPreferences.editor.putBoolean("KEY_HAS_NEW_UPDATE", true);
                    UserPreferences.editor.commit();
                    FenrozaApp.eventBus.postSticky(new NewUpdateEvent());
                }
                // A minimum above this build, for example 177 against 176, opens
                // ForceUpdateActivity and finishes this activity, and the session check below is
                // skipped.
                if (currentVersionCode < majVersion) {
                    startActivity(new Intent(AppLauncherActivity.this, ForceUpdateActivity.class));
                    finish();
                } else {
                    // A failing status posts a sticky InvalidSessionEvent; a passing one refreshes
                    // Firebase sign-in, push registration and saved user data, then posts
                    // AuthPassEvent.
                    if (!ApiClient.checkStatusPass(apiResponse, response)) {
                        FenrozaApp.eventBus.postSticky(new InvalidSessionEvent());

                    } else {
                        FirebaseSignIn.signInToFirebase(apiResponse);
                        boolean registered = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppLauncherActivity.this) == ConnectionResult.SUCCESS;
                        if (registered) {
                            Intent intent = new Intent(AppLauncherActivity.this, RegistrationIntentService.class);
                            startService(intent);
                        }
                        UserPreferences.saveUserData(apiResponse);
                        FenrozaApp.eventBus.postSticky(new AuthPassEvent());
                        // launchNextScreen is called here only when the user is not marked logged
                        // in; for a logged-in user checkLoginState has already called it.
                        if (!UserPreferences.isLoggedIn()) {
                            launchNextScreen();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failure while a network is available is ignored; only a missing connection
                // opens NoConnectionActivity, and this activity is not finished.
                if (!ApiClient.isNetworkAvailable(getApplicationContext())) {
                    startActivity(new Intent(AppLauncherActivity.this, NoConnectionActivity.class));
                }
            }
        });
    }

    /**
     * Fades the icon in over 1000 ms, then adds a filled CircleRevealView behind the intro content
     * and grows it; CircleRevealEndListener continues the flow when the growth ends.
     */
    private void playIntro() {
        final View gIcon = findViewById(R.id.g_icon);
        final View entryContent = findViewById(R.id.app_entry_content);
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                gIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final ViewGroup rootLayout = (ViewGroup) entryContent;
                final float circleY = rootLayout.getHeight();
                final float circleX = rootLayout.getWidth();
                final Paint maskPaint = new Paint();
                maskPaint.setAntiAlias(true);
                maskPaint.setStyle(Paint.Style.FILL);
                final CircleRevealView mRevealView = new CircleRevealView(AppLauncherActivity.this);
                maskPaint.setColor(Color.parseColor("#7e0cc4"));
                mRevealView.setPaint(maskPaint);
                // The starting radius is half the shorter side: 540 for a 1080 by 1920 layout.
                mRevealView.setRadius(Math.min(circleX, circleY) / 2);
                mRevealView.setVisibility(View.INVISIBLE);
                // Added at index 0, behind the existing children, and kept invisible until
                // CircleRevealEndListener.onAnimationStart, so nothing shows during the 200 ms
                // start delay.
                rootLayout.addView(mRevealView, 0);
                // maxRadius is a scale factor, not a radius: the diagonal over the shorter side.
                // For 1080 by 1920 the diagonal is about 2203, giving about 2.04, so the 540
                // radius grows to about 1101, half the diagonal.
                final float maxRadius = (float) Math.hypot(circleY, circleX) / Math.min(circleX, circleY);
                final ValueAnimator revealAnimator = ValueAnimator.ofFloat(0.0f, maxRadius).setDuration(500);
                revealAnimator.setStartDelay(200);
                revealAnimator.setInterpolator(new DecelerateInterpolator());
                revealAnimator.addUpdateListener(new CircleRevealUpdateListener(AppLauncherActivity.this, mRevealView));
                revealAnimator.addListener(new CircleRevealEndListener(AppLauncherActivity.this, mRevealView, rootLayout));
                revealAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        gIcon.startAnimation(animation);
    }

    /**
     * Wires the splash: a zoom loop on the background switcher, pre-built pager pages with
     * pagination dots, a timed auto-advance, the Get started button and a slower pager scroller.
     */
    private void setUpSplashPager() {
        final ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        ImageView[] dots = new ImageView[]{
                (ImageView) findViewById(R.id.screen_dot_0),
                (ImageView) findViewById(R.id.screen_dot_1),
                (ImageView) findViewById(R.id.screen_dot_2),
                (ImageView) findViewById(R.id.screen_dot_3),
                (ImageView) findViewById(R.id.screen_dot_4)
        };
        final ImageSwitcher imageSwitcher = (ImageSwitcher) findViewById(R.id.splash_image_switcher);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        imageSwitcher.setInAnimation(fadeIn);
        imageSwitcher.setOutAnimation(fadeOut);
        // Zooms from 1.0 to 1.15 about the centre over 6000 ms and reverses forever; each repeat,
        // every 6 seconds, moves to the next background.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        scaleAnimation.setDuration(6000);
        scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageSwitcher.setImageResource(splashBackgrounds[imageIndex]);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // imageIndex wraps by modulo pageCount: after index 4 comes 0.
                imageIndex++;
                imageIndex = imageIndex % pageCount;
                imageSwitcher.setImageResource(splashBackgrounds[imageIndex]);
            }
        });
        // Builds the full-screen, centre-cropped ImageViews the switcher alternates between;
        // setImageResource needs them, including the call before the adapter is set.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        imageSwitcher.setAnimation(scaleAnimation);

        // Page 0 is inflated from a layout and pages 1 to 4 are SplashScreenPage views built with
        // their index; all are created up front and held by the adapter.
        View[] views = new View[pageCount];
        View firstPage = LayoutInflater.from(this).inflate(R.layout.splash_screen_page_1, null);
        firstPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views[0] = firstPage;
        for (int x = 1; x < pageCount; x++) {
            SplashScreenPage page = new SplashScreenPage(this, x);
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views[x] = page;
        }
        // Advances one page only when not on the last page and the pager is idle (scrollState 0),
        // so it never interrupts a drag or a running scroll.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (currentPage < pageCount - 1 && scrollState == 0) {
                    pager.setCurrentItem(currentPage + 1, true);
                }
            }
        };
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly while the pager moves; each call cancels the
                // pending advance and reposts it 3000 ms later, so at most one advance is pending.
                handler.removeCallbacks(runnable);
                if (position < pageCount - 1) {
                    handler.postDelayed(runnable, 3000L);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the selected dot from the old page to the new one; currentPage starts at
                // 0, so dot 0 is the one first switched off.
                if (currentPage != position) {
                    dots[currentPage].setImageResource(R.drawable.pagination_dot_unselected);
                    dots[position].setImageResource(R.drawable.pagination_dot_selected);
                    currentPage = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Each state change records the state for the runnable and restarts the 2000 ms
                // timer unless on the last page, so auto-scroll stops at page 4.
                scrollState = state;
                handler.removeCallbacks(runnable);
                if (currentPage < pageCount - 1) {
                    handler.postDelayed(runnable, autoScrollDelay);
                }
            }
        });
        imageSwitcher.setImageResource(splashBackgrounds[0]);
        pager.setAdapter(new SplashPagerAdapter(views));
        // Records FB_LOGIN_SCREEN, slides the login screen up over the splash and logs which page
        // the user was on.
        findViewById(R.id.linearlayout_splash_get_glynking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"release".equals("staging")) {
                    loginSource = "FB_LOGIN_SCREEN";
                    slideLoginScreen(true);
                    FenrozaApp.trackClick(getApplicationContext(), "Splash Get Started");
                    HashMap<String, String> extraMap = new HashMap<>();
                    extraMap.put("Splash index", String.valueOf(pager.getCurrentItem()));
                    FenrozaApp.trackEvent("Get started", extraMap);
                }
            }
        });
        // Swaps ViewPager's scroller field "mScroller" for one with a 500 ms duration. If the lookup or
        // the set throws, the trace is printed and the default scroller stays.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(this, new DecelerateInterpolator());
            scroller.duration = 500;
            mScroller.set(pager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // First auto-advance after 4000 ms, twice autoScrollDelay.
        handler.postDelayed(runnable, autoScrollDelay * 2);
    }

    /**
     * With showLogin true the value runs from 0 to 1 over 500 ms: splash_content rises by its own
     * height while login_screen climbs from half that height to 0. With 1600 px, at 0.5 the splash
     * is at -800 and the login screen at 400. false runs the same path backwards.
     */
    private void slideLoginScreen(final boolean showLogin) {
        final View splashContent = findViewById(R.id.splash_content);
        final float splashHeight = splashContent.getHeight();
        final View loginScreen = findViewById(R.id.login_screen);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(showLogin ? 0.0f : 1.0f, showLogin ? 1.0f : 0.0f).setDuration(500L);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                splashContent.setTranslationY((-value) * splashHeight);
                loginScreen.setTranslationY((1 - value) * splashHeight / 2);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The incoming screen is made visible at the start and the outgoing one hidden
                // only at the end, so both show while they slide.
                if (showLogin) {
                    loginScreen.setVisibility(View.VISIBLE);
                } else {
                    splashContent.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (showLogin) {
                    splashContent.setVisibility(View.GONE);
                } else {
                    loginScreen.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Starts the version and session check, then either launches the next screen for a stored
     * login and returns true, or signs out of Firebase and Facebook, calls
     * UserPreferences.clearAll and returns false. Called after the intro, on resume once
     * skipLoginScreen is set, and after reactivation.
     */
    final boolean checkLoginState() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        // checkAppVersion only queues its requests, so their callbacks can arrive after this
        // method has already launched the next screen.
        checkAppVersion();
        if (UserPreferences.isLoggedIn()) {
            UserPreferences.saveDefaultFeedFilters();
            launchNextScreen();
            return true;
        }
        // loginSource becomes SPLASH_SCREEN only when the splash is showing; otherwise it keeps
        // its last value.
        if (findViewById(R.id.splash_content).getVisibility() == View.VISIBLE) {
            loginSource = "SPLASH_SCREEN";
        }
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        UserPreferences.clearAll();
        return false;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.release();
        }
        super.onDestroy();
    }

    /**
     * Starts the session, then sends an active account to PreferenceSelectionActivity until
     * is_onboarded_rove is set, or to the home intent, finishing this activity either way. A
     * deactivated account gets the reactivation dialog instead, unless the activity is finishing.
     */
    final void launchNextScreen() {
        FenrozaApp.startSession();

        // KEY_IS_DEACTIVATED defaults to false, so an account with no stored flag counts as
        // active.
        boolean isActivated = !UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DEACTIVATED", false);
        if (isActivated) {
            UserPreferences.getSharedPreferences().getInt("KEY_NUM_PEOPLE_TO_MEET_COUNT", 0);
            UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_MCP", false);
            UserPreferences.getSharedPreferences().getBoolean("KEY_IS_DOB_SET", false);
            UserPreferences.getSharedPreferences().getString("gender", "").length();
            UserPreferences.getUserInfo();
            boolean isOnboarded = UserPreferences.getSharedPreferences().getBoolean("is_onboarded_rove", false);
            Intent nextIntent;
            if (!isOnboarded) {
                nextIntent = new Intent(this, PreferenceSelectionActivity.class);
            } else {
                nextIntent = NavigationIntents.getHomeIntent(this);
                // markLoggedIn runs here only for onboarded users; the login callbacks also call
                // it after this method returns.
                UserPreferences.markLoggedIn();
            }
            nextIntent.putExtra("redirectedActivity", true);
            startActivity(nextIntent);
            finish();
            overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        } else {
            if (!isFinishing()) {
                if (deactivatedDialog == null) {
                    // Cancelling hides the loader, resets onboarding state, clears every
                    // preference through the editor and dismisses the dialog; reactivating reruns
                    // checkLoginState, which calls this method again if the login is still stored.
                    deactivatedDialog = new ActivateAccountDialog(this) {
                        @Override
                        public void onCancelled() {
                            setLoaderVisible(false);
                            OnboardingState.reset();
                            UserPreferences.editor.clear().commit();
                            deactivatedDialog.dismiss();
                        }

                        @Override
                        public void onReactivated() {
                            checkLoginState();
                        }
                    };
                }
                deactivatedDialog.show();
            }
        }
    }

    final void setLoaderVisible(boolean visible) {
        // Does nothing when the layout has no fenroza_loader_view.
        final View loaderHolder = findViewById(R.id.fenroza_loader_view);
        if (loaderHolder != null) {
            if (visible) {
                loaderHolder.setVisibility(View.VISIBLE);
            } else {
                loaderHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Serves the pre-built page views: a view is added to the container when the pager asks for
     * its position and removed when destroyed, and the view itself is the key, so isViewFromObject
     * compares identity. getCount returns pageCount, matching the length of the array built in
     * setUpSplashPager.
     */
    final class SplashPagerAdapter extends PagerAdapter {
        View views[];

        SplashPagerAdapter(View[] views) {
            this.views = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views[position];
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
