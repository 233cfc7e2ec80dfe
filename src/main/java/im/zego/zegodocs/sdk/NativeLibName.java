package im.zego.zegodocs.sdk;

/**
 * Native library name for ZegoDocsSDK.
 */
final class NativeLibName {
    /**
     * Passed to System.loadLibrary, which maps it to the file name "libZegoDocsView.so".
     */
    final static String LIB_NAME = "ZegoDocsView";
}
