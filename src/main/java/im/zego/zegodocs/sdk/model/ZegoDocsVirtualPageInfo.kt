/*
 * Pairs a virtual page number with its ZegoSize. Both fields are mutable and set by the
 * constructor.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

/**
 * 描述：文档子虚拟页信息结构模型
 */
class ZegoDocsVirtualPageInfo {

    var virtualPageNumber: Int// 子页码
    var size: ZegoSize         // 子页面的大小

    constructor(virtualPageNumber: Int, size: ZegoSize) {
        this.virtualPageNumber = virtualPageNumber
        this.size = size
    }

}
