package im.zego.zegodocs.sdk.callback;

/**
 * @brief 下载缓存回调
 */
public interface IZegoDocsDownloadCacheCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     */
    void onDownloadCache(int requestID, int errorCode);
}
