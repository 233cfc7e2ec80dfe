package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsFileInfo;

/**
 * @brief 查询文件信息回调
 */
public interface IZegoDocsQueryFileInfoCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     * @param fileInfo  文件信息结构体 见 {@link ZegoDocsFileInfo}
     */
    void onQueryFileInfo(int requestID, int errorCode,
                         @Nullable ZegoDocsFileInfo fileInfo);
}
