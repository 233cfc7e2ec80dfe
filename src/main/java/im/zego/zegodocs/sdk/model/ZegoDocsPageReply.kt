/*
 * Carries one rendered preview for a virtual page: its size, data length, format code, and image
 * bytes or a file path. Both of these are nullable, so a reply may hold either, both or neither.
 */
package im.zego.zegodocs.sdk.model

import im.zego.zegodocs.sdk.ZegoSize

/**
 * 描述：文档分页信息结构模型
 */
class ZegoDocsPageReply {

    var vPageNumber: Int     // 虚拟页号
    var size: ZegoSize       // 预览图的宽高
    /**
     * len is stored separately from imageData, and nothing here ties it to imageData.size.
     */
    var len: Int             // 预览图数据长度
    var format: Int          // 预览图格式
    var imageData: ByteArray? // 预览图数据
    var fileId: String?      // 文件 ID
    var imagePath: String?   // 预览图的路径

    constructor(vPageNumber: Int, size: ZegoSize, len: Int, format: Int,
                imageData: ByteArray?, fileId: String?, imagePath: String?) {
        this.vPageNumber = vPageNumber
        this.size = size
        this.len = len
        this.format = format
        this.imageData = imageData
        this.fileId = fileId
        this.imagePath = imagePath
    }

}
