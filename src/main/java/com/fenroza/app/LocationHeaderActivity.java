/*
 * Base activity that moves a header with scrolling, fetches a one-shot device location, keeps a
 * Firebase presence value and handles launches from notifications, deep links and shares. Scroll
 * callbacks from the view given to setupHeaderScroll shift the header by the drag distance and
 * animate it fully in or out when the scroll state changes. requestLocation goes through
 * setupLocation to a fused-location client or LocationManager's last known fix, with permission
 * and settings prompts returning through onRequestPermissionsResult and onActivityResult. Each fix
 * goes to updateLocationOnServer. Lifecycle methods write Online or Offline to the user's status
 * node, sharing the static isResumed flag.
 */
package com.fenroza.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.crashlytics.android.Crashlytics;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.fragment.HeaderFragment;
import com.fenroza.app.features.login.ForceUpdateActivity;
import com.fenroza.app.features.login.NoConnectionActivity;
import com.fenroza.app.service.GcmService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Subclasses must call setupHeaderScroll before scroll callbacks arrive, and may override
 * onHeaderVisibilityChanged and onHeaderOffsetChanged to react to header movement.
 */
@SuppressWarnings("deprecation")
public class LocationHeaderActivity extends ParentActivity implements ScrollCallbacks {

    public static String PRIORITY_MEDIUM = "MEDIUM";
    public static String PRIORITY_HIGH = "HIGH";
    /**
     * Static, so it is shared by every instance. When one screen pauses and another resumes within
     * onPause's one-second delay, the resumed one sets this back to true and the delayed Offline
     * write is skipped.
     */
    public static boolean isResumed = false;
    private View headerView;
    private ScrollableView scrollView;
    /**
     * Stays 0 until the post in setupHeaderScroll measures the header content after layout. Until
     * then, hiding translates the header by 0.
     */
    public int headerHeight;

    /**
     * Scroll position at the start of the current drag, used as the baseline for the header
     * offset. onScrollStateChanged resets it to 0.
     */
    private int lastScrollY = 0;
    /**
     * Only requestHighAccuracyLocation in this class changes it. Once it is HIGH, every later
     * updateLocationOnServer call uses the error-reporting endpoint.
     */
    public String locationPriority = PRIORITY_MEDIUM;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Null until the first fix. updateLocationOnServer calls toString on both, and every caller
     * assigns both just before calling it.
     */
    private Double latitude, longitude;
    /**
     * Only updateLocationOnServer sets this field. The same-named parameters of requestLocation
     * and setupLocation are separate locals and never write it.
     */
    boolean showLocationErrors = false;
    /**
     * Points at the user's status node. It stays null for user id "0" or when KEY_GO_OFFLINE is
     * set, and every write checks for null.
     */
    public DatabaseReference statusRef;
    public boolean backToHome = false;
    /**
     * Last visibility reported by observeKeyboardVisibility. It lets the listener fire only on a
     * change rather than on every layout pass.
     */
    public boolean keyboardVisible;
    public boolean launchedFromNotification;

    private DatabaseReference connectedRef;
    /**
     * Registered in onCreate and removed in onDestroy, so the listener does not outlive the
     * activity.
     */
    private ValueEventListener connectionListener;

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    // Receives location updates
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                updateLocationOnServer();
            } else {
                // A null location is reported as an unavailable location rather than ignored.
                notifyLocationUnavailable();
            }

            disconnectLocationClient();
        }
    };

    /**
     * Play Services is given only this wrapper. The activity keeps locationListener strongly in
     * its own field, so the weak reference stays valid for as long as the activity exists.
     */
    private WeakLocationListener weakLocationListener = new WeakLocationListener(locationListener);

    // Forwards location updates without holding a strong reference to the listener
    static final class WeakLocationListener implements LocationListener {

        private final WeakReference<LocationListener> listenerRef;

        WeakLocationListener(LocationListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Drops the update once the wrapped listener has been collected.
            if (listenerRef.get() == null) return;
            listenerRef.get().onLocationChanged(location);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.eventBus.register(this);

        AmplitudeClient amplitude = Amplitude.getInstance().initialize(this,
                getString(R.string.amplitude_key));
        Application application = this.getApplication();
        // The callbacks go on the Application and outlive this activity; enabling is skipped
        // when foreground tracking is already on.
        amplitude.enableForegroundTracking(application);

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Bundle extras = intent.getExtras();
        Uri data = getIntent().getData();

        // Sends deep-link campaign parameters to Analytics. Any exception is logged to Crashlytics
        // so it cannot interrupt onCreate.
        if (data != null) {
            try {
                String deeplinkUrl = data.toString();
                ((FenrozaApp) LocationHeaderActivity.this.getApplication()).getTracker()
                        .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(deeplinkUrl).build());

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // backToHome is set whenever this key is present, even when its value is false. Tracking,
        // notification cleanup and the version check run only when it is true.
        if (extras != null && extras.get("launched_from_notification") != null) {
            launchedFromNotification = extras.getBoolean("launched_from_notification");

            String pushNotifEventName = this.getClass().getName();
            String pushNotifEventLabel = "";
            if (extras.get("KEY_NOTIF_EVENT_NAME") != null) {
                pushNotifEventName = extras.getString("KEY_NOTIF_EVENT_NAME");
                // An event name such as "SALE" becomes "SALE_CLICK". An empty name is left empty,
                // and a missing key keeps the class name as the event name.
                if (pushNotifEventName.length() > 0) {
                    pushNotifEventName = pushNotifEventName + "_CLICK";
                }
            }
            if (extras.get("KEY_NOTIF_EVENT_LABEL") != null) {
                pushNotifEventLabel = extras.getString("KEY_NOTIF_EVENT_LABEL");
            }

            if (extras.get("KEY_NOTIF_CODE") != null) {
                extras.getInt("KEY_NOTIF_CODE");
            }

            if (launchedFromNotification) {
                FenrozaApp.trackEvent("PUSH_NOTIF", pushNotifEventName, pushNotifEventLabel);
                UserPreferences.editor.putBoolean("KEY_HAS_ACTIVE_PUSH_NOTIF", false);
                UserPreferences.editor.commit();
                GcmService.cancelPushNotif(this);
                checkAppVersion();
            }

            backToHome = true;
        } else if (data != null) {
            checkAppVersion();
            backToHome = true;
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            checkAppVersion();
            backToHome = true;
        }

        Window w = this.getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The onDisconnect write is registered before Online is written, so the server flips the
        // node to Offline if the connection drops.
        if (statusRef == null && !UserPreferences.getUserId().equals("0") && !UserPreferences.getSharedPreferences().getBoolean("KEY_GO_OFFLINE", false)) {
            statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://realtime-store.example/users/" + UserPreferences.getUserId() + "/status");
            statusRef.onDisconnect().setValue("Offline");
            statusRef.setValue((Object) "Online");
        }

        // .info/connected reports each reconnect. onDisconnect operations are consumed when they
        // fire, so they are registered again on every connect, and Online is rewritten only while
        // a screen is resumed.
        if (connectedRef == null) {
            connectedRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://realtime-store.example/.info/connected");
            connectionListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected && statusRef != null) {
                        statusRef.onDisconnect().setValue("Offline");
                        if (isResumed) {
                            statusRef.setValue((Object) "Online");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            };
            connectedRef.addValueEventListener(connectionListener);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics tracker = GoogleAnalytics.getInstance(this);
        tracker.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen cancels any pending one-shot location request and disconnects the
        // client.
        disconnectLocationClient();
        GoogleAnalytics tracker = GoogleAnalytics.getInstance(this);
        tracker.reportActivityStop(this);
    }

    // Activity onRequestPermissionResult callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 comes from the fused-client permission request in setupLocationClient. Code 0
        // comes from useLastKnownLocation. Only FINE is requested, so grantResults[0] is its
        // result.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // If the client disconnected while the dialog was open, for example after
                    // onStop, no request is made and no fix arrives.
                    if (googleApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, weakLocationListener);
                    }
                }
            }
        } else if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Create a criteria object to retrieve provider
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setCostAllowed(false);

                // With enabledOnly set to false, the chosen provider may be switched off, in which
                // case getLastKnownLocation can return null and the unavailable event is posted.
                String provider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    updateLocationOnServer();
                } else {
                    notifyLocationUnavailable();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FenrozaApp.eventBus.unregister(this);

        // connectedRef is always assigned in onCreate, so it is non-null here.
        connectedRef.removeEventListener(connectionListener);
        disconnectLocationClient();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The header follows the finger only while dragging. Fling movement is settled later by
        // onScrollStateChanged.
        if (dragging) {
            if (firstScroll) {
                float headerTranslationY = headerView.getTranslationY();
                // The baseline is reset only when the header is not fully hidden. If it is hidden,
                // lastScrollY stays 0, so with scrollY 500 the offset is -500, and the header
                // stays hidden until the content nears the top.
                if (-headerHeight < headerTranslationY) {
                    lastScrollY = scrollY;
                }
            }
            // With lastScrollY 200 and scrollY 250, the raw value is -50, and the header moves up
            // 50 px. Any running show or hide animation is cancelled first so it cannot override
            // the manual offset.
            float translationY = MathUtils.clamp(-(scrollY - lastScrollY), -headerHeight);
            headerView.animate().cancel();
            headerView.setTranslationY(translationY);
            onHeaderOffsetChanged(translationY);
        }
    }

    @Override
    public void onScrollStateChanged(int newState) {
        lastScrollY = 0;
        if (newState == ScrollState.DOWN) {
            showHeader();
        } else if (newState == ScrollState.UP) {
            // With headerHeight 120, a position of 80 shows the header and 150 hides it. The
            // header is never hidden while the content above it would leave a gap.
            int scrollY = scrollView.getCurrentScrollY();
            if (headerHeight <= scrollY) {
                hideHeader();
            } else {
                showHeader();
            }
        }
    }

    /**
     * Empty hook called before every show or hide, even when the header is already in that
     * position.
     */
    protected void onHeaderVisibilityChanged(boolean visible) {
    }

    protected void onHeaderOffsetChanged(float translationY) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            // Code 2 is the location-settings resolution started in setupLocationClient. OK builds
            // a fresh client and request, and CANCELED reports the location as unavailable.
            case 2:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Make sure the request was successful
                        setupLocationClient(LocationHeaderActivity.this);
                        break;
                    case Activity.RESULT_CANCELED:
                        notifyLocationUnavailable();
                        break;
                }
                break;

            // Code 1234 is the system location settings screen opened by setupLocation. On return,
            // GPS is checked again, and only if it is now enabled is the last known fix used.
            case 1234:
                if (DeviceInfo.isGpsEnabled(LocationHeaderActivity.this)) {
                    useLastKnownLocation();
                } else {
                    notifyLocationUnavailable();
                }
                break;
        }
        // Called after the switch, so other request codes still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already finished this screen. Launches from a notification, deep link or share
        // then open the home screen instead.
        if (backToHome) {
            startActivity(NavigationIntents.getHomeIntent(LocationHeaderActivity.this));
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;

        // Offline is written one second later, and only if no screen has resumed by then. Quick
        // switches between screens therefore never show the user offline.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isResumed) {
                    if (statusRef != null) {
                        statusRef.setValue((Object) "Offline");
                    }
                }
            }
        }, 1000);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent unless getIntent() will return the old one

        // Repeats the campaign tracking from onCreate for a reused instance. No version check or
        // backToHome change happens here.
        Uri data = getIntent().getData();

        if (data != null) {
            try {
                String deeplinkUrl = data.toString();
                ((FenrozaApp) LocationHeaderActivity.this.getApplication()).getTracker()
                        .send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(deeplinkUrl).build());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Set before the write so the pending onPause check and the connection listener both see
        // this screen as resumed.
        isResumed = true;

        if (statusRef != null) {
            try {
                statusRef.setValue((Object) "Online");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }


    /**
     * Must run before any scroll callback, since onScrollChanged and hideHeader use headerView and
     * scrollView without a null check.
     */
    protected final void setupHeaderScroll(ScrollableView scrollView, View headerView, final View headerContent) {
        lastScrollY = 0;
        this.scrollView = scrollView;
        this.headerView = headerView;
        // Height is read in a post because it is 0 before the first layout pass.
        headerContent.post(new Runnable() {
            @Override
            public void run() {
                headerHeight = headerContent.getHeight();
            }
        });
        this.scrollView.setScrollViewCallbacks(this);
    }

    protected void showHeader() {
        onHeaderVisibilityChanged(true);
        // Does nothing to the view before setupHeaderScroll has assigned headerView. The
        // visibility hook still fires.
        if (headerView != null && headerView.getTranslationY() != 0) {
            headerView.animate().cancel();
            headerView.animate().translationY(0).setDuration(200).start();
        }
    }

    protected void hideHeader() {
        onHeaderVisibilityChanged(false);
        if (headerView.getTranslationY() != -headerHeight) {
            headerView.animate().cancel();
            headerView.animate().translationY(-headerHeight)
                    .setDuration(200)
                    .start();
        }
    }

    protected final void refreshHeader() {
        // Only acts when a fragment sits in R.id.header, and it expects that fragment to be a
        // HeaderFragment.
        if (getFragmentManager().findFragmentById(R.id.header) != null) {
            ((HeaderFragment) getFragmentManager().findFragmentById(R.id.header)).setupHeader();
        }
    }

    protected final void observeKeyboardVisibility(final View view, final KeyboardVisibilityListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect proposedKeyboardArea = new Rect();
                view.getWindowVisibleDisplayFrame(proposedKeyboardArea);
                int screenHeight = ViewUtils.getScreenHeight(getBaseContext(), view);
                // Height covered by the keyboard, status bar included. For a 1920 px screen with a
                // visible frame from 72 to 1000, the result is 992.
                int keyboardHeight = screenHeight - (proposedKeyboardArea.bottom - proposedKeyboardArea.top);

                // Subtract the status bar height when it is known
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    // Subtracting a 72 px status bar gives 920 px in the example. With no
                    // keyboard, a frame from 72 to 1920 gives 72 − 72 = 0.
                    keyboardHeight = keyboardHeight - getResources().getDimensionPixelSize(resourceId);
                }

                // The 100 threshold is in raw pixels and separates small insets from an open
                // keyboard.
                if (keyboardHeight > 100) {
                    // Keyboard visible!
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        listener.onKeyboardVisibilityChanged(keyboardVisible);
                    }
                } else {
                    // Keyboard hidden!
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        listener.onKeyboardVisibilityChanged(keyboardVisible);
                    }
                }
            }
        });
    }

    // HELPER METHODS

    synchronized private void setupLocationClient(final Activity thisActivity) {
        // Create the LocationRequest object using locationRequest
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100); // high accuracy
        locationRequest.setNumUpdates(1); // Get location once now

        // Each call builds and connects a new client and stores it in googleApiClient. Any earlier
        // client that is still connected is released first.
        disconnectLocationClient();
        // Uses the application context for the client. Permission prompts still go through
        // thisActivity, since they need an activity.
        googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi((Api) LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int i) {
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        if (googleApiClient.isConnected()) {

                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, weakLocationListener);
                            } else {
                                // Requests only FINE, under code 1. The stored flag lets
                                // requestLocation skip later silent requests once the user has
                                // been asked.
                                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        1);
                                UserPreferences.editor.putBoolean("location_permission_request", true).commit();
                            }
                        }
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                }).build();

        googleApiClient.connect();
        // Setup check for Location Settings
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The field was assigned just above, so m is non-null here and the settings check covers
        // the high-accuracy request.
        LocationRequest m = this.locationRequest;
        if (m != null) {
            builder.addLocationRequest(m);
        }
        // Asks Play Services to show the resolution dialog without a "never" choice.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback() {

            @Override
            public final void onResult(Result result) {
                LocationSettingsResult settingsResult = (LocationSettingsResult) result;
                Status status = settingsResult.getStatus();
                LocationSettingsStates states = settingsResult.getLocationSettingsStates();
                // Only the status that carries a resolution is handled. Every other status code is
                // ignored here, and the fused request from onConnected goes ahead on its own.
                switch (status.getStatusCode()) {
                    case 6:
                        try {
                            // Show the resolution dialog; the result arrives in onActivityResult().
                            Activity activity = LocationHeaderActivity.this;
                            // Request code 2 is handled in onActivityResult.
                            status.startResolutionForResult(activity, 2);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });

        // Create the LocationRequest object using locationRequest
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(100); // high accuracy
        locationRequest.setNumUpdates(1); // Get location once now
    }

    private void disconnectLocationClient() {
        // Updates are removed before disconnecting because the removal needs a connected client. A
        // client that is still connecting is left as it is.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, weakLocationListener);
            googleApiClient.disconnect();
        }
    }

    private void useLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Create a criteria object to retrieve provider
        Criteria criteria = new Criteria();

        // Get the name of the best provider
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);
        // Chooses among all providers, enabled or not, matching the lookup in
        // onRequestPermissionsResult.
        String provider = locationManager.getBestProvider(criteria, false);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Get Current Location from gps
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                updateLocationOnServer();
            } else {
                notifyLocationUnavailable();
            }
        } else {
            // Code 0 brings the grant back to onRequestPermissionsResult, which repeats this
            // lookup. The shared flag records that the user has been asked.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
            UserPreferences.editor.putBoolean("location_permission_request", true).commit();
        }
    }

    private void updateLocationOnServer() {
        // Listeners get the position before and regardless of any server call.
        FenrozaApp.eventBus.post(new LatLngHolder(new LatLng(latitude, longitude)));

        if (locationPriority.equals(PRIORITY_HIGH)) {
            showLocationErrors = true;
        }

        // The error-reporting path calls updateLocation and parses the returned city. The quiet
        // path calls saveLocation and only stores the coordinates.
        if (showLocationErrors) {
            ApiClient.getMainService().updateLocation(
                    latitude.toString(),
                    longitude.toString(),
                    showLocationErrors,
                    new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            JsonObject content = apiResponse.getAsJsonObject();
                            if (ApiClient.checkStatusPass(apiResponse, response)) {

                                UserPreferences.editor.putBoolean("KEY_SHOW_MY_FEED", content.getAsJsonPrimitive("show_my_feed").getAsBoolean()).commit();
                                // Place ids before and after the update are compared so
                                // CityChangeEvent fires only on a real change. For example, ""
                                // before and "abc" after fires it, while a null place leaves both
                                // equal.
                                String placeIdBefore = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "");

                                if (!(content.get("place") instanceof JsonNull)) {
                                    JsonObject place = content.getAsJsonObject("place");
                                    String cityName = place.getAsJsonPrimitive("name").getAsString();
                                    String cityPlaceId = place.getAsJsonPrimitive("id").getAsString();
                                    UserPreferences.editor.putString("KEY_CITY_NAME", cityName);
                                    UserPreferences.editor.putString("KEY_CITY_PLACE_ID", cityPlaceId);
                                    UserPreferences.editor.putFloat("latitude", latitude.floatValue());
                                    UserPreferences.editor.putFloat("longitude", longitude.floatValue());
                                    UserPreferences.editor.commit();
                                    FenrozaApp.eventBus.post(new PlaceEvent());
                                }
                                String placeIdAfter = UserPreferences.getSharedPreferences().getString("KEY_CITY_PLACE_ID", "");

                                if (!placeIdBefore.equals(placeIdAfter)) {
                                    FenrozaApp.eventBus.post(new CityChangeEvent());
                                }

                            } else {
                                if (showLocationErrors) {
                                    // PlaceEvent is posted on failure as well as on success,
                                    // together with a toast.
                                    FenrozaApp.eventBus.post(new PlaceEvent());
                                    FenrozaApp.showToast(getApplicationContext(), "Failed to updated location.");
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (showLocationErrors) {
                                FenrozaApp.eventBus.post(new PlaceEvent());
                                FenrozaApp.showToast(getApplicationContext(), "Failed to updated location. Check network connection.");
                            }
                        }
                    }
            );
        } else {
            ApiClient.getMainService().saveLocation(
                    latitude.toString(),
                    longitude.toString(),
                    new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                // Coordinates are stored only when the status check passes.
                                // Failures on this path are silent.
                                UserPreferences.editor.putFloat("latitude", latitude.floatValue());
                                UserPreferences.editor.putFloat("longitude", longitude.floatValue());
                                UserPreferences.editor.commit();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    }
            );
        }
    }

    private static void notifyLocationUnavailable() {
        FenrozaApp.eventBus.post(new LocationUnavailableEvent());
    }

    /**
     * The value 176 is both sent and compared with min_app_version. A minimum of 180 opens
     * ForceUpdateActivity and finishes this screen, while 176 or lower passes.
     */
    public void checkAppVersion() {
        ApiClient.getMainService().getUserData(176, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    FirebaseSignIn.signInToFirebase(apiResponse);
                    UserPreferences.saveUserData(apiResponse);
                    FenrozaApp.eventBus.post(new AuthPassEvent());
                }
                // The version check runs even when the status check failed. Logout happens only
                // when the status fails and no forced update is needed.
                if (176 < apiResponse.getAsJsonObject().getAsJsonPrimitive("min_app_version").getAsInt()) {
                    Intent intent = new Intent(LocationHeaderActivity.this, ForceUpdateActivity.class);
                    startActivity(intent);
                    finish();
                } else if (!ApiClient.checkStatusPass(apiResponse, response)) {
                    UserPreferences.logout(LocationHeaderActivity.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // NoConnectionActivity opens only when the network is down. Other request errors
                // are ignored.
                if (!ApiClient.isNetworkAvailable(getApplicationContext())) {
                    Intent intent = new Intent(LocationHeaderActivity.this, NoConnectionActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    final public void showKeyboard(EditText editText) {
        editText.requestFocus();
        editText.setFocusableInTouchMode(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void setupBackButton() {
        View backButton = findViewById(R.id.back_button);
        // Layouts without a back_button view simply get no handler.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    public void goBack() {
        this.onBackPressed();
    }

    /**
     * Walks the tree depth-first, clearing background callbacks before removing each group's
     * children. The starting view itself stays attached to its parent.
     */
    public void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    final public void scrollToTop() {
        showHeader();
        if (scrollView != null && scrollView instanceof AbsListView) {
            // When more than five rows down, the list jumps to row 5 first, so the smooth scroll
            // only covers a few rows.
            if (((AbsListView) scrollView).getFirstVisiblePosition() > 5) {
                ((AbsListView) scrollView).setSelection(5);
            }
            ((AbsListView) scrollView).smoothScrollToPosition(0);
        }

        if (scrollView instanceof RecyclerView) {
            ((RecyclerView) scrollView).smoothScrollToPosition(0);
        }
    }

    /**
     * Passes true so the location setup runs even without permission and can show settings
     * prompts.
     */
    final public void requestHighAccuracyLocation() {
        locationPriority = PRIORITY_HIGH;
        requestLocation(true);
    }

    /**
     * Silent requests (false) go ahead when permission is held, or when it is not held and has
     * never been asked for. They return false after an earlier prompt. Requests with true always
     * go ahead.
     */
    final public boolean requestLocation(boolean showLocationErrors) {
        if (!showLocationErrors) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Continue only if the permission has not been requested before
                if (!UserPreferences.getSharedPreferences().getBoolean("location_permission_request", false)) {
                    return setupLocation(showLocationErrors);
                }
                return false;
            }
            return setupLocation(showLocationErrors);
        }
        return setupLocation(showLocationErrors);
    }

    /**
     * Returns true only when DeviceInfo reports GPS enabled. With GPS off, a silent request does
     * nothing. Otherwise the fused client's settings check or the system settings screen, code
     * 1234, is used.
     */
    private boolean setupLocation(boolean showLocationErrors) {
        boolean canSetupLocation;
        if (DeviceInfo.isGpsEnabled(LocationHeaderActivity.this)) {
            if (DeviceInfo.isGooglePlayAvailable(LocationHeaderActivity.this)) {
                setupLocationClient(LocationHeaderActivity.this);
            } else {
                useLastKnownLocation();
            }
            canSetupLocation = true;
        } else {
            if (showLocationErrors) {
                if (DeviceInfo.isGooglePlayAvailable(LocationHeaderActivity.this)) {
                    setupLocationClient(LocationHeaderActivity.this);
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1234);
                }
            }
            canSetupLocation = false;
        }
        return canSetupLocation;
    }

}
