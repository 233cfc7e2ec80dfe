package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;

/**
 * @brief 加载文件回调
 */
public interface IZegoDocsLoadCallback {

    /**
     * @param requestID    请求id
     * @param errorCode    错误码 0：成功 其它：失败
     * @param docType      文件类型 见 {@link im.zego.zegodocs.ZegoDocsViewConstants}
     * @param fileName     文件的名字
     * @param subFiles     子文件列表 有可能是视频、音频等资源 并且需要提前下载好 见 {@link ZegoDocsSubFile}
     */
    void onLoad(int requestID, int errorCode, int docType,
                @Nullable String fileName,
                ZegoDocsSubFile[] subFiles);
}
