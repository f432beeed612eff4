package com.calvetor.np2900w;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calvetor.np2900w";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "3.1.0";
    /** Whether the LibreOffice backend is included in this build. */
    public static final boolean HAS_LIBREOFFICE = true;
    /** True for the Play Store build. */
    public static final boolean PLAY_STORE = false;
}
