package com.elvotia.air;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elvotia.air";
    public static final String BUILD_TYPE = "release";
    public static final String DA_API_URL_ASIA = "https://api-asia.service.example";
    public static final String DA_API_URL_EUROPE = "https://api.service.example";
    public static final String DA_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String DA_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4725;
    public static final String VERSION_NAME = "20.0.9";
}
