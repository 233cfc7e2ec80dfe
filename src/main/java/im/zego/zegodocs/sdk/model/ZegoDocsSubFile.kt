/*
 * Groups an optional array of page descriptions with a required file name and an optional file
 * address.
 */
package im.zego.zegodocs.sdk.model

/**
 * 描述：文档子文件模型
 */
class ZegoDocsSubFile {

    var pages: Array<ZegoDocsPageInfo>? // 页信息
    var fileName: String                // 文件的名字
    var fileUrl: String?                // 文件的地址

    constructor(pageInfos: Array<ZegoDocsPageInfo>?, fileName: String, fileUrl: String?) {
        this.pages = pageInfos
        this.fileName = fileName
        this.fileUrl = fileUrl
    }

}
