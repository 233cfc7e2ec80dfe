package im.zego.zegodocs.sdk.callback;

/**
 * @brief 取消缓存回调
 */
public interface IZegoDocsCancelCacheCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     */
    void onCancelCache(int requestID, int errorCode);
}
