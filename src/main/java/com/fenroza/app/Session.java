/*
 * Holds one session's identity, timing, app info and recorded app events, and converts it to and
 * from JSON. The no-argument constructor starts a fresh session with a random UUID id, the current
 * time for sdk start and launch, STATE_STARTED, and app info read from the package manager. The
 * string constructor rebuilds a session from the keys that toFullJson writes. toJson gives the
 * core timing, state and events; toFullJson adds registration, user, custom, error and app info
 * fields.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session {
    public AppInfo appInfo = new AppInfo();
    public JSONArray appEvents = new JSONArray();
    public String acquisitionSource;
    public Double duration = Double.valueOf(0.0d);
    public ArrayList<SessionCallback> completionListeners = new ArrayList<>();
    public JSONObject customInfo = new JSONObject();
    public String customUserId;
    public String deviceRegistrationToken;
    /**
     * Null until a constructor sets it; both constructors take the shared IsoDateFormatter
     * instance.
     */
    public IsoDateFormatter dateFormatter = null;
    public ArrayList<SessionEventListener> eventListeners = new ArrayList<>();
    public String fatalError = null;
    public boolean firstSession = false;
    public String idSource;
    public int incidentsCount = 0;
    public String launchTime;
    public String launchType = null;
    public String processName = null;
    public String sdkStartTime;
    public SessionState sessionState = null;
    public String sessionId = null;
    public String userId;
    public int sdkVersion = 0;
    public Double startupTime;
    public Double tickTime = Double.valueOf(0.0d);

    /**
     * Scans every event and keeps the last match, so with two events named "x" the second one's
     * value is returned. Events lacking a name, additional_info or the key print a stack trace and
     * are skipped; null means nothing matched.
     */
    public final String getAppEventInfo(String eventName, String infoKey) {
        String info = null;
        for (int i = 0; i < this.appEvents.length(); i++) {
            try {
                JSONObject event = this.appEvents.getJSONObject(i);
                if (event.getString("name").equals(eventName)) {
                    info = event.getJSONObject("additional_info").getString(infoKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    public final void notifyEvent(double time, String eventName, HashMap<String, String> params) {
        // Listeners are called in registration order on the caller's thread.
        Iterator<SessionEventListener> it = this.eventListeners.iterator();
        while (it.hasNext()) {
            it.next().onEvent(time, eventName, params);
        }
    }

    public Session() {
        this.dateFormatter = IsoDateFormatter.getInstance();
        this.sessionId = UUID.randomUUID().toString();
        this.sdkStartTime = this.dateFormatter.format(new Date(System.currentTimeMillis()));
        this.tickTime = Double.valueOf(0.0d);
        this.launchTime = this.dateFormatter.format(new Date(System.currentTimeMillis()));
        this.startupTime = Double.valueOf(0.0d);
        this.duration = Double.valueOf(0.0d);
        this.sessionState = SessionState.STATE_STARTED;
        this.idSource = "android_id";
        AppInfo appInfo = this.appInfo;
        Context context = ApxController.getContext();
        // "?" remains the version when the package lookup throws.
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        appInfo.version = version;
        // Emulator checks come first, so an emulator is reported as such whatever its installer or
        // debuggable flag.
        boolean emulator = (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") || ((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT)));
        if (emulator) {
            appInfo.mode = "Emulator";
        } else if ("com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()))) {
            appInfo.mode = "Production";
        } else if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            appInfo.mode = "Beta";
        } else {
            appInfo.mode = "Dev-test";
        }
        appInfo.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        appInfo.bundleId = context.getPackageName();
        appInfo.useCustom = true;
    }

    public Session(String sessionJson) {
        // Required keys use getString and getDouble, so a missing one throws and the catch leaves
        // every later field at its default; for example, without tick_time, sessionId and
        // sdkStartTime are set but tickTime stays 0.0.
        try {
            JSONObject json = new JSONObject(sessionJson);
            this.dateFormatter = IsoDateFormatter.getInstance();
            this.sessionId = json.getString("session_id");
            this.sdkStartTime = json.getString("sdk_start_time");
            this.tickTime = Double.valueOf(json.getDouble("tick_time"));
            // A missing launch time falls back to the sdk start time.
            this.launchTime = json.optString("launch_time", this.sdkStartTime);
            this.startupTime = Double.valueOf(json.getDouble("startup_time"));
            this.duration = Double.valueOf(json.getDouble("duration"));
            // A missing key, or any value other than STATE_STARTED compared ignoring case, yields
            // STATE_ENDED.
            if (json.optString("session_state").equalsIgnoreCase("STATE_STARTED")) {
                this.sessionState = SessionState.STATE_STARTED;
            } else {
                this.sessionState = SessionState.STATE_ENDED;
            }
            this.idSource = "android_id";
            if (json.has("custom_info")) {
                this.customInfo = json.getJSONObject("custom_info");
            }
            if (json.has("app_events")) {
                this.appEvents = json.getJSONArray("app_events");
            }
            this.deviceRegistrationToken = json.optString("device_registration_token", null);
            // Keeps the current 0 when the key is missing, which toFullJson later replaces.
            this.sdkVersion = json.optInt("sdk_version", this.sdkVersion);
            this.acquisitionSource = json.optString("acquisition_source", null);
            this.customUserId = json.optString("custom_user_id", null);
            this.firstSession = json.optBoolean("is_first_session");
            this.fatalError = json.optString("fatal_error", null);
            this.processName = json.optString("process_name", null);
            this.launchType = json.optString("launch_type", null);
            AppInfo appInfo = this.appInfo;
            JSONObject appInfoJson = json.optJSONObject("app_info");
            if (appInfoJson != null) {
                appInfo.version = appInfoJson.optString("app_version");
                // App mode defaults to "unknown"; the other app info fields default to empty
                // strings.
                appInfo.mode = appInfoJson.optString("app_mode", "unknown");
                appInfo.appName = appInfoJson.optString("app_name");
                appInfo.bundleId = appInfoJson.optString("bundle_id");
                appInfo.useCustom = true;
            }
        } catch (JSONException e) {
        }
    }

    public final JSONArray getAppEventsJson() {
        // A null events array yields an empty result; entries that are not JSON objects are
        // skipped.
        int length = this.appEvents != null ? this.appEvents.length() : 0;
        JSONArray events = new JSONArray();
        for (int i = 0; i < length; i++) {
            try {
                events.put(this.appEvents.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
        return events;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tick_time", this.tickTime);
            json.put("session_id", this.sessionId);
            json.put("launch_time", this.launchTime);
            json.put("launch_type", this.launchType);
            json.put("startup_time", this.startupTime);
            json.put("sdk_start_time", this.sdkStartTime);
            json.put("duration", this.duration);
            // incidents_count is written here but is not read back by the string constructor.
            json.put("session_state", this.sessionState);
            json.put("incidents_count", this.incidentsCount);
            json.accumulate("app_events", getAppEventsJson());
            json.put("process_name", this.processName);
        } catch (JSONException e) {
        }
        return json;
    }

    public final JSONObject toFullJson() {
        JSONObject json = toJson();
        try {
            json.put("device_registration_token", this.deviceRegistrationToken);
            json.put("acquisition_source", this.acquisitionSource);
            // A zero version is replaced with a fixed value and stored in the field, so later
            // calls write the same number.
            if (this.sdkVersion == 0) {
                ApxController.getInstance();
                this.sdkVersion = 174;
            }
            json.put("sdk_version", this.sdkVersion);
            json.put("custom_user_id", this.customUserId);
            json.put("is_first_session", this.firstSession);
            json.put("custom_info", this.customInfo);
            json.put("fatal_error", this.fatalError);
            json.put("app_info", this.appInfo.toJson());
        } catch (JSONException e) {
        }
        return json;
    }

    public enum SessionState {
        STATE_STARTED,
        STATE_ENDED
    }

    public interface SessionCallback {
        void onComplete(JSONObject json);
    }

    public interface SessionEventListener {
        void onEvent(double time, String eventName, HashMap<String, String> params);
    }

    public static final class LaunchTypes {
        /**
         * Plain static strings; resetSession assigns RESTART to mark restarted sessions.
         */
        public static String NORMAL = "normal";
        public static String RESTART = "restart";
    }
}
