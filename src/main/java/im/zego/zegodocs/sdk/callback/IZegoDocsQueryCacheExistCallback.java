package im.zego.zegodocs.sdk.callback;

/**
 * @brief 查询是否已经缓存
 */
public interface IZegoDocsQueryCacheExistCallback {

    /**
     * @param errorCode 错误码 0：成功 其它：失败
     * @param requestID 请求id
     * @param isExist   是否已经缓存
     */
    void onQueryCacheExist(int errorCode, int requestID, boolean isExist);
}
