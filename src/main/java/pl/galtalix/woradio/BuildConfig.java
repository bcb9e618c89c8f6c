package pl.galtalix.woradio;

/**
 * Build configuration constants generated during the build.
 */

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.galtalix.woradio";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.2.3";
}
