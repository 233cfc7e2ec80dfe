package im.zego.zegodocs.sdk.callback;

/**
 * @brief 查询是否已经缓存
 */
public interface IZegoDocsQueryCacheExistCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     * @param isExist   是否已经缓存
     */
    void onQueryCacheExist(int requestID, int errorCode, boolean isExist);
}
