package im.zego.zegodocs;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "im.zego.zegodocs";
    public static final String BUILD_TYPE = "release";
}
