package com.fenroza.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags of this install that outlive a logout (intro headers and rules already shown, the rated
 * flag, the last link offered for a post). A SharedPreferences file of its own, so
 * UserPreferences.clearAll leaves it. The Application calls init before any screen runs.
 */
public final class AppPreferences {

    /** Topic of the posts written on a destination card (Travel). */
    public static final String firstCode = "88";
    /** Interest id of travel destinations. */
    public static final String secondCode = "143";

    private static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    private AppPreferences() {
    }

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /** type is "BOOLEAN", "INT" or "STRING"; a missing key gives false, 0 or "". */
    public static Object get(String key, String type) {
        switch (type) {
            case "BOOLEAN":
                return preferences.getBoolean(key, false);
            case "INT":
                return preferences.getInt(key, 0);
            default:
                return preferences.getString(key, "");
        }
    }

    public static void put(String key, Object value, String type) {
        switch (type) {
            case "BOOLEAN":
                editor.putBoolean(key, (Boolean) value);
                break;
            case "INT":
                editor.putInt(key, (Integer) value);
                break;
            default:
                editor.putString(key, (String) value);
        }
        editor.commit();
    }
}
