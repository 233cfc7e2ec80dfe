package im.zego.zegodocs.sdk.callback;

/**
 * @brief 下载缓存回调
 */
public interface IZegoDocsDownloadCacheCallback {

    /**
     * @param errorCode 错误码 0：成功 其它：失败
     * @param requestID 请求id
     */
    void onDownloadCache(int errorCode, int requestID);
}
