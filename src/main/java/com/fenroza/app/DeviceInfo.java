package com.fenroza.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.net.NetworkInterface;

/**
 * The device and build facts that feedback, error reports and the location code read. (The
 * in-app SDK's own device record is SdkDeviceInfo.)
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Whether the Play services app is installed, so its location client can be used. */
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** For example "14 (API 34)". */
    public static String getAndroidVersionInfo() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** One line per fact, sent with feedback and error reports. */
    public static String getDebugInfo() {
        return "App Version : " + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")\n"
                + "Device Name : " + getDeviceModel() + "\n"
                + "Android Version : " + getAndroidVersionInfo() + "\n"
                + "Unique Id : " + UserPreferences.getUuid();
    }

    /** The wlan0 hardware address, or Android's placeholder when it cannot be read. */
    public static String getWifiMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (Exception ignored) {
        }
        return "02:00:00:00:00:00";
    }
}
