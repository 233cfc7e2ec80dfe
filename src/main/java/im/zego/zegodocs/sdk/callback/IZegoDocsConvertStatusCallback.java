package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsConvertInfo;

/**
 * @brief 查询转码状态回调
 */
public interface IZegoDocsConvertStatusCallback {

    /**
     * @param requestID   请求id
     * @param errorCode   错误码 0：成功 其它：失败
     * @param convertInfo 转换信息
     */
    void onConvertStatus(int requestID, int errorCode,
                         @Nullable ZegoDocsConvertInfo convertInfo);
}
