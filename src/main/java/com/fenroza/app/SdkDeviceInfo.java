/*
 * Collects device and app descriptors for upload payloads. The constructor classifies the run as
 * Emulator, Production, Beta or Dev-test and stores the screen size in density-scaled units.
 * getAppInfo and getDeviceInfo then build fresh JSON from those fields, package data and values
 * from ApxController's userInfo. The static helpers also read through ApxController, so the
 * controller and its context must exist before any method here is called. getTotalMemoryKb parses
 * /proc/meminfo and caches the result.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores device related information like dimensions.
 * Can be accessed through ApxController objects
 */
public final class SdkDeviceInfo {
    private DisplayMetrics displayMetrics = null;
    private JSONObject dimensions = null;
    private JSONObject cachedInfo = null;
    private String appMode = "Unknown";
    private String customUserId = null;
    private Double memoryKb = null;

    // creating Device Info Object with Dimensions & App Mode
    public SdkDeviceInfo() {
        // Emulator build properties are checked first. On a device, an install by the store
        // installer package named below is Production; otherwise the debuggable flag separates
        // Dev-test from Beta.
        try {
            if (Build.FINGERPRINT.startsWith("generic") || // Generic emulators like Android Studio
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") || // Default Android SDK emulators like Android Studio
                    Build.MODEL.contains("Emulator") || // Commonly used as part of model names
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") || // Genymotion emulators
                    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                    "google_sdk".equals(Build.PRODUCT)) { // Emulator product name
                this.appMode = "Emulator";
            } else {
                Context c = ApxController.getContext();
                String installerPackageName = c.getPackageManager().getInstallerPackageName(c.getPackageName());
                if ("com.android.vending".equals(installerPackageName)) {
                    this.appMode = "Production";
                } else {
                    boolean isDebuggable = (0 != (ApxController.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    if (!isDebuggable) {
                        this.appMode = "Beta";
                    } else {
                        this.appMode = "Dev-test";
                    }
                }
            }

            this.displayMetrics = ApxController.getContext().getResources().getDisplayMetrics();

            this.dimensions = new JSONObject();
            // Pixels are divided by scaledDensity and truncated, e.g. 1080 px at 2.625 gives 411;
            // scaledDensity includes the user's font scale, so larger text settings give smaller
            // values.
            this.dimensions.put("width", (int) (this.displayMetrics.widthPixels / this.displayMetrics.scaledDensity));
            this.dimensions.put("height", (int) (this.displayMetrics.heightPixels / this.displayMetrics.scaledDensity));
        } catch (JSONException e) {
        }
    }

    // static common info
    public static JSONObject getIdentityInfo() {
        // Shared identity block; session uploads add custom_user_id to it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("app_id", AppKeys.secretKey);
            obj.put("device_uuid", getDeviceUuid());
        } catch (JSONException e) {
        }
        return obj;
    }

    public final JSONObject getAppInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("platform", "android");
            // Falls back to "?" when the package info cannot be read.
            obj.put("app_version", getAppVersion());
            obj.put("app_mode", this.appMode);
            // The app name is resolved from the label resource id, or from the literal label when there is none.
            int resId = ApxController.getContext().getApplicationInfo().labelRes;
            String appName = resId == 0
                    ? ApxController.getContext().getApplicationInfo().loadLabel(ApxController.getContext().getPackageManager()).toString()
                    : ApxController.getContext().getString(resId);
            obj.put("app_name", appName);
            obj.put("bundle_id", ApxController.getContext().getPackageName());

        } catch (JSONException e) {
        }
        return obj;
    }

    public static String getInstallationDate() {
        final ApxController sdk = ApxController.getInstance();
        return sdk.userInfo.getInstallTime();
    }

    // device identity, model, dimensions, OS version and country
    public final JSONObject getDeviceInfo() {
        JSONObject o = new JSONObject();
        try {
            o.put("device_uuid", SdkDeviceInfo.getDeviceUuid());
            o.put("custom_user_id", this.customUserId);
            final ApxController sdkCore = ApxController.getInstance();
            o.put("hardware_model", sdkCore.userInfo.getDeviceModel());
            o.put("device_dimensions", this.dimensions);
            o.put("os_version", Build.VERSION.RELEASE);
            // Country is a display name in the default locale, not a code, e.g. a French locale
            // shown in English gives "France".
            o.put("country", ApxController.getContext().getResources().getConfiguration().locale.getDisplayCountry());
        } catch (JSONException e) {
        }
        return o;
    }

    public static String getDeviceUuid() {
        return ApxController.getInstance().userInfo.getAndroidId();
    }


    // get appversion
    private static String getAppVersion() {
        String appVersion = "?";
        Context context = ApxController.getContext();
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return appVersion;
    }

    // total memory in KB from the first line of /proc/meminfo, cached after the first read
    public final Double getTotalMemoryKb() {
        // Only a successful parse is cached; after an IOException the method returns 0 and reads
        // the file again on the next call.
        if (this.memoryKb != null) {
            return this.memoryKb;
        }
        double v = 0;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            final String load = reader.readLine();
            final Pattern p = Pattern.compile("(\\d+)");
            final Matcher m = p.matcher(load);
            String value = "";
            // The last digit run on the first line is kept, e.g. "MemTotal: 3844572 kB" yields
            // 3844572.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            v = Double.parseDouble(value);
            this.memoryKb = Double.valueOf(v);
        } catch (IOException e) {
        }
        return v;
    }

}
