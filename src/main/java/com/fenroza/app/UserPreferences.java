package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.AccessToken;
import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The signed-in user's stored session: cookie, user fields from the server, flags and counters.
 * Everything lives in one SharedPreferences file, so it survives a restart of the app. The
 * Application calls init before any screen runs.
 */
public final class UserPreferences {

    private static final String PREFS_NAME = "user_preferences";
    private static final String KEY_COOKIE = "KEY_COOKIE";
    private static final String KEY_LOGGED_IN = "KEY_IS_LOGGED_IN";
    private static final String KEY_SESSION_COUNT = "KEY_SESSION_COUNT";
    private static final String KEY_UUID = "KEY_UUID";

    private static Context context;
    private static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    /** The same file's editor, under the name ShareTopicSelection uses. */
    public static SharedPreferences.Editor userInfoFlagsEditor;

    private UserPreferences() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        userInfoFlagsEditor = editor;
    }

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    // ---- the user record sent by the server ----

    /**
     * Stores the "user" object of a login or user-data response: the whole JSON under
     * KEY_LOGGED_USER_JSON, and each plain field under its own name (first_name, is_onboarded_rove,
     * character_limit_post...) and as KEY_ plus its upper-case name (show_mcp as KEY_SHOW_MCP), the
     * two forms the screens read. Integral numbers are stored as ints, other numbers as floats.
     */
    public static void saveUserData(JsonElement response) {
        JsonObject user = response.getAsJsonObject().getAsJsonObject("user");
        if (user == null) {
            return;
        }
        editor.putString("KEY_LOGGED_USER_JSON", user.toString());
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                put(field.getKey(), field.getValue().getAsJsonPrimitive());
                put("KEY_" + field.getKey().toUpperCase(Locale.US), field.getValue().getAsJsonPrimitive());
            }
        }
        editor.commit();
    }

    private static void put(String key, JsonPrimitive value) {
        if (value.isBoolean()) {
            editor.putBoolean(key, value.getAsBoolean());
        } else if (value.isNumber()) {
            // Whole numbers as the server writes them ("12") are ints; "12.0" stays a float.
            double number = value.getAsDouble();
            if (value.getAsString().matches("-?\\d+") && Math.abs(number) <= Integer.MAX_VALUE) {
                editor.putInt(key, (int) number);
            } else {
                editor.putFloat(key, (float) number);
            }
        } else {
            editor.putString(key, value.getAsString());
        }
    }

    /** Every stored value by key; the user's fields are among them. */
    public static HashMap<String, Object> getUserInfo() {
        return new HashMap<String, Object>(preferences.getAll());
    }

    /** "0" when no user is stored. */
    public static String getUserId() {
        Object id = preferences.getAll().get("id");
        return id == null ? "0" : id.toString();
    }

    public static boolean isCurrentUserId(String userId) {
        return getUserId().equals(userId);
    }

    public static String getFullName() {
        return (preferences.getString("first_name", "") + " " + preferences.getString("last_name", "")).trim();
    }

    public static String getEmail() {
        return preferences.getString("email", "");
    }

    public static String getProfilePicture() {
        return preferences.getString("profile_picture", "");
    }

    public static boolean isOnboardedRove() {
        return preferences.getBoolean("is_onboarded_rove", false);
    }

    public static boolean isVerified() {
        return preferences.getBoolean("KEY_IS_VERIFIED", false);
    }

    public static boolean isPaidUser() {
        return preferences.getBoolean("KEY_SUBSCRIBED_USER", false);
    }

    public static boolean isBanned() {
        return preferences.getBoolean("KEY_IS_BANNED", false);
    }

    public static boolean isStudent() {
        return "STUDENT".equals(preferences.getString("college_relation", ""));
    }

    public static String getSocketIoToken() {
        return preferences.getString("socket_io_token", "");
    }

    public static String getBingSubscriptionKey() {
        return preferences.getString("bing_subscription_key", "");
    }

    public static String getDistanceUnit() {
        return preferences.getString("distance_unit", "km");
    }

    // ---- session ----

    public static String getCookie() {
        return preferences.getString(KEY_COOKIE, "");
    }

    /** Keeps the name=value part of a Set-Cookie header; a later cookie replaces an earlier one. */
    public static void saveCookie(String setCookie) {
        editor.putString(KEY_COOKIE, setCookie.split(";")[0].trim()).commit();
    }

    public static boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public static void markLoggedIn() {
        editor.putBoolean(KEY_LOGGED_IN, true).commit();
    }

    /** App sessions counted so far; FenrozaApp.startSession adds one under KEY_SESSION_COUNT. */
    public static Long getSessionCount() {
        return preferences.getLong(KEY_SESSION_COUNT, 0L);
    }

    public static void incrementMyFeedSessionCount() {
        editor.putInt("KEY_MY_FEED_SESSION_COUNT", preferences.getInt("KEY_MY_FEED_SESSION_COUNT", 0) + 1).commit();
    }

    /** A new login starts its session and daily counters from zero. */
    public static void resetSessionDefaults() {
        editor.remove(KEY_SESSION_COUNT).remove("KEY_MY_FEED_SESSION_COUNT")
                .remove("KEY_NUM_POSTS_TODAY").remove("KEY_SENT_REQUESTS_TODAY").commit();
    }

    /** Forgets the user and every stored value. The install's unique id stays. */
    public static void clearAll() {
        String uuid = preferences.getString(KEY_UUID, null);
        editor.clear();
        if (uuid != null) {
            editor.putString(KEY_UUID, uuid);
        }
        editor.commit();
        OnboardingState.reset();
    }

    /** Clears the session, closes the home screen (LogoutEvent) and opens the launcher. */
    public static void logout(Context from) {
        clearAll();
        FenrozaApp.eventBus.post(new LogoutEvent());
        Intent intent = from.getPackageManager().getLaunchIntentForPackage(from.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
    }

    /** One random id per install, made on first use. */
    public static String getUuid() {
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            editor.putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    public static void saveFacebookToken(AccessToken token) {
        AccessToken.setCurrentAccessToken(token);
    }

    public static AccessToken getFacebookToken() {
        return AccessToken.getCurrentAccessToken();
    }

    // ---- place ----

    public static boolean hasLocation() {
        return preferences.contains("latitude") && preferences.contains("longitude");
    }

    public static String getCityPlaceId() {
        return preferences.getString("KEY_CITY_PLACE_ID", "");
    }

    public static String getNextDestination() {
        return preferences.getString("KEY_NEXT_DESTINATION", "");
    }

    public static String getPreviousDestination() {
        return preferences.getString("KEY_PREVIOUS_DESTINATION", "");
    }

    /** null when the user is not checked in anywhere. */
    public static String getActiveCheckinPlaceId() {
        return preferences.getString("KEY_ACTIVE_CHECKIN_PLACE_ID", null);
    }

    public static void setActiveCheckin(String placeId) {
        editor.putString("KEY_ACTIVE_CHECKIN_PLACE_ID", placeId).commit();
    }

    public static void clearCheckin() {
        editor.remove("KEY_ACTIVE_CHECKIN_PLACE_ID").commit();
    }

    // ---- flags and counters ----

    public static boolean isShowOnlineStatus() {
        return !preferences.getBoolean("KEY_GO_OFFLINE", false);
    }

    public static boolean isShowMyFeed() {
        return preferences.getBoolean("KEY_SHOW_MY_FEED", false);
    }

    public static void setNotificationUnseenCount(int count) {
        editor.putInt("KEY_NOTIFICATION_UNSEEN_COUNT", count).commit();
    }

    public static void setMessageUnseenCount(int count) {
        editor.putInt("KEY_MESSAGE_UNSEEN_COUNT", count).commit();
    }

    public static int getNumPostsToday() {
        return getToday("KEY_NUM_POSTS_TODAY");
    }

    public static void incrementNumPostsToday() {
        incrementToday("KEY_NUM_POSTS_TODAY");
    }

    public static int getSentRequestsToday() {
        return getToday("KEY_SENT_REQUESTS_TODAY");
    }

    public static void incrementSentRequestsToday() {
        incrementToday("KEY_SENT_REQUESTS_TODAY");
    }

    /** A daily counter is stored with its date and reads 0 on another day. */
    private static int getToday(String key) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return today.equals(preferences.getString(key + "_DATE", "")) ? preferences.getInt(key, 0) : 0;
    }

    private static void incrementToday(String key) {
        int count = getToday(key) + 1;
        editor.putString(key + "_DATE", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        editor.putInt(key, count).commit();
    }

    /** The rated flag is the one the review card keeps in AppPreferences. */
    public static void markAppRated() {
        AppPreferences.put("KEY_IS_APP_RATED", true, "BOOLEAN");
    }

    public static HashMap<String, Object> getRateAppSettings() {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("key_is_app_rated", AppPreferences.get("KEY_IS_APP_RATED", "BOOLEAN"));
        settings.put("key_first_request_rate_app_session", preferences.getInt("key_first_request_rate_app_session", 0));
        settings.put("key_request_rate_app_frequency", preferences.getInt("key_request_rate_app_frequency", 0));
        return settings;
    }

    public static void saveFilterTopicIds(List<String> topicIds) {
        editor.putString("key_filter_topic_ids", android.text.TextUtils.join(",", topicIds)).commit();
    }

    /** A user with no people filter yet sees everyone. */
    public static void saveDefaultFeedFilters() {
        if (!preferences.contains("KEY_USER_FILTER")) {
            editor.putString("KEY_USER_FILTER", MatchFilterType.all).commit();
        }
    }

    public static void saveChatDraft(String roomId, String text) {
        editor.putString("KEY_CHAT_DRAFT_" + roomId, text).commit();
    }

    public static String getChatDraft(String roomId) {
        return preferences.getString("KEY_CHAT_DRAFT_" + roomId, null);
    }

    // ---- profile picture ----

    /**
     * Stores the picture's URL and downloads it in the background to a file whose path is kept
     * under KEY_PROFILE_PICTURE_LOCAL_PATH, where getProfileBitmap reads it.
     */
    public static void cacheProfilePicture(final String url) {
        editor.putString("profile_picture", url).commit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), "profile_picture");
                File partial = new File(context.getFilesDir(), "profile_picture.part");
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    return;
                }
                if (!partial.renameTo(file)) {
                    return;
                }
                if (url.equals(preferences.getString("profile_picture", ""))) {
                    editor.putString("KEY_PROFILE_PICTURE_LOCAL_PATH", file.getPath()).commit();
                }
            }
        }).start();
    }

    /** null when no picture has been downloaded. */
    public static Bitmap getProfileBitmap() {
        String path = preferences.getString("KEY_PROFILE_PICTURE_LOCAL_PATH", "");
        return path.isEmpty() ? null : BitmapFactory.decodeFile(path);
    }
}
