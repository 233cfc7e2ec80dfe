package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsPageReply;

/**
 * @brief 获取页面图片回调
 */
public interface IZegoDocsGetPageImageCallback {

    /**
     * @param requestID 请求id
     * @param errorCode 错误码 0：成功 其它：失败
     * @param status    状态
     * @param source    图片来源 0：图片数据 1：原始图片文件 2：预览图片文件
     * @param pageReply 页面渲染视图，需要把这个视图放到视图树中 见 {@link ZegoDocsPageReply}
     * @param sendData  保留字段
     */
    void onGetPageImage(int requestID, int errorCode, int status, int source,
                        @Nullable ZegoDocsPageReply pageReply,
                        @Nullable Object sendData);
}
