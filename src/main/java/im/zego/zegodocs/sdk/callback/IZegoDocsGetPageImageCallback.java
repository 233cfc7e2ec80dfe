package im.zego.zegodocs.sdk.callback;

import androidx.annotation.Nullable;

import im.zego.zegodocs.sdk.model.ZegoDocsPageReply;

/**
 * @brief 获取页面图片回调
 */
public interface IZegoDocsGetPageImageCallback {

    /**
     * @param errorCode 错误码 0：成功 其它：失败
     * @param requestID 请求id
     * @param pageCount 页码总数
     * @param pageIndex 当前页码
     * @param pageReply 页面渲染视图，需要把这个视图放到视图树中 见 {@link ZegoDocsPageReply}
     * @param sendData  保留字段
     */
    void onGetPageImage(int errorCode, int requestID, int pageCount, int pageIndex,
                        @Nullable ZegoDocsPageReply pageReply,
                        @Nullable Object sendData);
}
