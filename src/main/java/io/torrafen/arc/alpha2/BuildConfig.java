package io.torrafen.arc.alpha2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.torrafen.arc.alpha2";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "phone";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "BETA 1";
    public static final String DOOR_HOST = "";
    public static final int DOOR_PORT = 0;
}
