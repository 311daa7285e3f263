package com.fenroza.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rove.travel.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "travel";
    public static final int VERSION_CODE = 176;
    public static final String VERSION_NAME = "1.4.25";
    public static final boolean IS_TRAVEL_APP = true;
    public static final String APP_FLAVOUR = "travel";
    public static final String APP_SERVER_URL = "https://app.example/";
    public static final String FIREBASE_URL = "https://realtime.app.example";
    public static final String CHAT_SERVER_URL = "http://chat.app.example";
    public static final String OPS_SERVER_URL = "http://ops.app.example";
}
