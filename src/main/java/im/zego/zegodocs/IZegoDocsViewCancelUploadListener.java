package im.zego.zegodocs;

/**
 *
 * Cancel upload file listener
 */
public interface IZegoDocsViewCancelUploadListener {
    /**
     * Reports the result of cancelUploadFile for the given task ID.
     */
    void onCancelUpload(int errorCode);
}
