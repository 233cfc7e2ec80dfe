package im.zego.zegodocs.sdk.callback;

/**
 * @brief 初始化回调
 */
public interface IZegoDocsInitCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     */
    void onInit(int requestID, int errorCode);
}
