package im.zego.zegodocs.sdk.callback;

import im.zego.zegodocs.sdk.model.ZegoProgress;

/**
 * @brief 下载进度回调
 */
public interface IZegoDocsDownloadingCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     * @param progress  下载进度信息 见 {@link ZegoProgress}
     */
    void onDownloading(int requestID, int errorCode, ZegoProgress progress);
}
