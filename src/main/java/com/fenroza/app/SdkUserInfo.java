/*
 * Keeps per-device user data for the SDK: free-form user properties plus lazily looked-up device
 * values. putUserProperties merges attributes into one JSONObject and pushes that same object to
 * registered listeners. The device getters fill their field on first call and return the cached
 * value afterwards. toJson flattens the acquisition source, the registration token and the user
 * properties into one object.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUserInfo {

    /**
     * Each string field stays null until set from outside or filled by its getter.
     */
    public String sessionId = null;
    public JSONObject userProperties = null;
    public String deviceRegistrationToken = null;
    public String androidId = null;
    public String deviceModel = null;
    public String installTime = null;
    public String acquisitionSource = null;


    /**
     * Each listener receives the live userProperties object, not a copy.
     */
    public ArrayList<UserPropertiesListener> listeners = new ArrayList<>();

    public interface UserPropertiesListener {
        void onUserPropertiesChanged(JSONObject userProperties);
    }


    //-------------------------USER-PROPERTIES-------------------------------------

    public final JSONObject getUserProperties() {
        // The empty object returned when no properties exist is not stored, so changes made to it
        // are lost.
        if (userProperties != null) return userProperties;
        return new JSONObject();
    }

    /**
     * A null map throws at entrySet. Values for an existing key overwrite the old value, and a put
     * that throws is skipped.
     */
    public final void putUserProperties(HashMap<String, String> attributes) {

        if (userProperties == null) {
            userProperties = new JSONObject();
        }

        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            try {
                userProperties.put(attribute.getKey(), attribute.getValue());
            } catch (JSONException e) {

            }
        }
        // Listeners are notified whenever the map is non-empty, even if every put was skipped.
        if (!attributes.isEmpty()) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (UserPropertiesListener listener : listeners) {
            listener.onUserPropertiesChanged(userProperties);
        }
    }
        //-------------------------ANDROID-ID-------------------------------------

    public final String getAndroidId() {

        if (androidId == null) {
            androidId = Settings.Secure.getString(ApxController.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A fixed fallback string is cached when the system returns no id, so later calls
            // return it too.
            if (null == androidId) {
                androidId = "5DE9639F-06A0-458U-9L34-TA3U4U50I5D5";
            }
        }

        return androidId;
    }

    //-------------------------DEVICE-MODEL-------------------------------------

    public final String getDeviceModel() {
        if (deviceModel == null) {
            deviceModel = Build.BRAND + " " + Build.MODEL;
        }
        return deviceModel;
    }
        //-------------------------INSTALL-TIME-------------------------------------

    private static String fetchInstallTime() {
        Context context = ApxController.getContext();
        // This epoch value is returned when the package lookup or the formatting throws.
        String value = "1970-01-01T00:00:00.000Z";
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            value = IsoDateFormatter.getInstance().formatMillis(packageInfo.firstInstallTime);
        } catch (Exception ignored) {
        }
        return value;
    }

    public final String getInstallTime() {
        if (installTime == null) {
            installTime = fetchInstallTime();
        }
        return installTime;
    }

    public final JSONObject toJson() {
        JSONObject toReturn = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so unset fields are left out of
            // the result.
            toReturn.put("acquisition_source", this.acquisitionSource);
            toReturn.put("device_registration_token", this.deviceRegistrationToken);
            if (userProperties != null) {
                for (Iterator<String> iter = userProperties.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // A user property named "acquisition_source" or "device_registration_token"
                    // overwrites the field written above.
                    toReturn.put(key, userProperties.getString(key));
                }
            }

        } catch (JSONException ignored) {
        }
        return toReturn;
    }
}
