/*
 * Describes one source document: its type codes, byte size, page count, pixel dimensions and
 * nullable name, address and hash. All fields are mutable and filled by one constructor.
 */
package im.zego.zegodocs.sdk.model

/**
 * 描述：文档信息结构模型类
 */
class ZegoDocsFileInfo {

    var  fileType:  Long      // 源文件类型
    var  expectFileType:  Long // 期望的类型
    var  fileSize: Long
    var  pageCount: Int  // 页数
    /**
     * width and height are plain ints rather than a ZegoSize. They are copied without validation,
     * so zero or negative values pass through.
     */
    var  width: Int // 文档宽度
    var  height: Int // 文档高度
    var  fileName: String?// 文件的名字
    var  fileUrl: String?// 文件的地址
    var  fileHash: String? // 文件 Hash

    constructor(fileType: Long, expectFileType: Long, fileSize: Long, pageCount: Int, width: Int, height: Int, fileName: String?, fileUrl: String?, fileHash: String?) {
        this.fileType = fileType
        this.expectFileType = expectFileType
        this.fileSize = fileSize
        this.pageCount = pageCount
        this.width = width
        this.height = height
        this.fileName = fileName
        this.fileUrl = fileUrl
        this.fileHash = fileHash
    }
}
