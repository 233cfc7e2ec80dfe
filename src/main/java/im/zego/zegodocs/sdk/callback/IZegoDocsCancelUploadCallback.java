package im.zego.zegodocs.sdk.callback;

/**
 * @brief 取消上传回调
 */
public interface IZegoDocsCancelUploadCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     */
    void onCancelUpload(int requestID, int errorCode);
}
