package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;

/**
 * @brief 加载文件回调
 */
public interface IZegoDocsLoadCallback {

    /**
     * @param errorCode    错误码 0：成功 其它：失败
     * @param requestID    请求id
     * @param totalPageNum 页码总数
     * @param sendData     保留字段
     * @param subFiles     子文件列表 有可能是视频、音频等资源 并且需要提前下载好 见 {@link ZegoDocsSubFile}
     */
    void onLoad(int errorCode, int requestID, int totalPageNum,
                @Nullable String sendData,
                ZegoDocsSubFile[] subFiles);
}
