package im.zego.zegodocs.sdk.callback;

/**
 * @brief 初始化回调
 */
public interface IZegoDocsInitCallback {

    /**
     * @param errorCode 错误码 0：成功 其它：失败
     * @param requestID 请求id
     */
    void onInit(int errorCode, int requestID);
}
