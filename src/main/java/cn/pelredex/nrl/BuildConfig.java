package cn.pelredex.nrl;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final boolean PUBLIC_EDITION = false;
    public static final boolean HYTERA_EDITION = false;
    public static final boolean OVERSEAS_EDITION = true;
    public static final String APPLICATION_ID = "cn.pelredex.dmr.overseas";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "overseas";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1-OVERSEAS";
    public static final String APP_DISPLAY_TITLE = "ARCH\u6d77\u5916\u7248";
    public static final String APP_EDITION_LABEL = "\u6d77\u5916\u7248";
    public static final String DISPLAY_VERSION_LABEL = "1.0.1\uff08\u6d77\u5916\u7248\uff09";
    public static final String UPDATE_VERSION_URL = "https://ota.example/ota/overseas-version.json";
    public static final String UPDATE_FALLBACK_URL = "https://ota.example/ota/overseas-version.json";
}
