/*
 * Holds the status, size, estimated time, identity and type codes of one document conversion as
 * mutable fields, all set together by a single constructor with no checks.
 */
package im.zego.zegodocs.sdk.model

/**
 * 描述：文档转码信息结构模型
 */
class ZegoDocsConvertInfo {

    var convertStatus: Int // 转码状态
    var fileSize: Long
    var estCvtTime: Double // 预计完成时间
    /**
     * fileName, fileId and fileHash may each be null, and callers must check them before use.
     */
    var fileName: String?  // 文件的名字
    var fileId: String? // 文件 ID
    var fileHash: String? // 文件 Hash
    var fileType: Long // 源文件类型
    var expectFileType: Long // 期望的类型

    constructor(convertStatus: Int, fileSize: Long, estCvtTime: Double, fileName: String?, fileId: String?, fileHash: String?, fileType: Long, expectFileType: Long) {
        this.convertStatus = convertStatus
        this.fileSize = fileSize
        this.estCvtTime = estCvtTime
        this.fileName = fileName
        this.fileId = fileId
        this.fileHash = fileHash
        this.fileType = fileType
        this.expectFileType = expectFileType
    }

}
