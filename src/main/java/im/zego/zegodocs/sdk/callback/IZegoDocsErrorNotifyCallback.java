package im.zego.zegodocs.sdk.callback;

/**
 * @brief 错误通知回调
 */
public interface IZegoDocsErrorNotifyCallback {

    /**
     * @param message   提示信息
     * @param errorCode 错误码
     */
    void onError(String message, int errorCode);
}
