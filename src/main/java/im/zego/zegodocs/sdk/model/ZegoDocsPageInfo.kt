/*
 * Describes one document page: its number, size, orientation, optional sub virtual pages, raw page
 * data string and thumbnail address, all set by the constructor.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

/**
 * 描述：文档分页信息结构模型
 */
class ZegoDocsPageInfo {

    var pageNumber: Int
    var size: ZegoSize       // 页面宽高
    var orientation: Int     // 页面方向
    /**
     * A null value and an empty array are kept as given; neither is converted into the other.
     */
    var virtualPageInfos: Array<ZegoDocsVirtualPageInfo>? // 子虚拟页信息
    var pageData: String
    var thumbnailUrl: String // 缩略图 url 地址


    /**
     * Stores the given ZegoSize reference directly. Its width and height are val, so they cannot
     * be altered through this reference.
     */
    constructor(pageNumber: Int, size: ZegoSize, orientation: Int,
                virtualPageInfos: Array<ZegoDocsVirtualPageInfo>?, pageData: String, thumbnailUrl: String) {
        this.pageNumber = pageNumber
        this.size = size
        this.orientation = orientation
        this.virtualPageInfos = virtualPageInfos
        this.pageData = pageData
        this.thumbnailUrl = thumbnailUrl
    }

}
