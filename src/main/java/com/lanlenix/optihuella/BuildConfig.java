package com.lanlenix.optihuella;

/**
 * Automatic constants for the build variant (read directly as BuildConfig.DEBUG).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanlenix.optihuella";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.7.1";
}
