package im.zego.zegodocs.sdk.callback;

/**
 * @brief 错误通知回调
 */
public interface IZegoDocsErrorNotifyCallback {

    /**
     * @param fileID    文件 ID
     * @param errorCode 错误码
     */
    void onError(String fileID, int errorCode);
}
