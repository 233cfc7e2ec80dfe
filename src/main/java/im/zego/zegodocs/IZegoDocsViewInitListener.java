package im.zego.zegodocs;

/**
 * DocsView init listener
 */
public interface IZegoDocsViewInitListener {
    /**
     * Zero (ZegoDocsViewSuccess) means init succeeded; any other value is an error code from
     * ZegoDocsViewConstants.
     */
    void onInit(int errorCode);
}
