package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoProgress;

/**
 * @brief 上传进度回调
 */
public interface IZegoDocsUploadingCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     * @param fileID    文件id
     * @param progress  上传进度信息 见 {@link ZegoProgress}
     */
    void onUploading(int requestID, int errorCode, @Nullable String fileID,
                     @Nullable ZegoProgress progress);
}
