package app.obvilia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.obvilia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.21.0";
    public static final int VERSION_CODE = 12100;
}
