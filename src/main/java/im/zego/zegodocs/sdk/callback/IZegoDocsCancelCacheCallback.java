package im.zego.zegodocs.sdk.callback;

/**
 * @brief 取消缓存回调
 */
public interface IZegoDocsCancelCacheCallback {

    /**
     * @param errorCode 错误码 0：成功 其它：失败
     * @param requestID 请求id
     */
    void onCancelCache(int errorCode, int requestID);
}
