/*
 * Translates internal numeric error codes into the public ZegoDocsViewConstants error codes
 * through one fixed lookup table, built once when the object is first used. Callers choose how a
 * missing code is handled. mapCode passes an unknown code through unchanged. mapCodeOrDefault
 * replaces it with a code the caller supplies. Several internal codes share one public code, so
 * the mapping cannot be reversed.
 */
package im.zego.zegodocs.sdk

import im.zego.zegodocs.ZegoDocsViewConstants

/**
 * 文档 SDK 错误码映射工具
 * 将内部错误码（-135 到 60018）映射为对外错误码（2000002 到 2030020）
 */
internal object ErrorCodeMapper {

    // 映射表：内部错误码 -> 对外错误码
    private val codeMap = HashMap<Int, Int>().apply {
        // Keys must be unique, because a second put with the same key would replace the earlier
        // entry without warning. Several keys share one value on purpose: ConvertFail is reached
        // from 32, 2048, 4096 and 16384, and FileSizeLimit from -117 and 256.
        put(-2, ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
        put(-102, ZegoDocsViewConstants.ZegoDocsViewErrorNetworkTimeout)
        put(-105, ZegoDocsViewConstants.ZegoDocsViewErrorFileNotExist)
        put(-109, ZegoDocsViewConstants.ZegoDocsViewErrorUploadFailed)
        put(-120, ZegoDocsViewConstants.ZegoDocsViewErrorUnsupportRenderType)
        put(-121, ZegoDocsViewConstants.ZegoDocsViewErrorEmptyDomain)
        put(-124, ZegoDocsViewConstants.ZegoDocsViewErrorFilePathNotAccess)
        put(60018, ZegoDocsViewConstants.ZegoDocsViewErrorServerFileNotExist)
        put(-117, ZegoDocsViewConstants.ZegoDocsViewErrorFileSizeLimit)
        put(-118, ZegoDocsViewConstants.ZegoDocsViewErrorUploadNotSupported)
        put(-119, ZegoDocsViewConstants.ZegoDocsViewErrorUploadDuplicated)
        // Each key is matched as a whole value, so a code that is the sum of two of these keys,
        // such as 32 + 64 = 96, finds no entry and is not split apart.
        put(32, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFail)
        put(64, ZegoDocsViewConstants.ZegoDocsViewErrorConvertCancel)
        put(128, ZegoDocsViewConstants.ZegoDocsViewErrorFileEncrypt)
        put(256, ZegoDocsViewConstants.ZegoDocsViewErrorFileSizeLimit)
        put(512, ZegoDocsViewConstants.ZegoDocsViewErrorFileSheetLimit)
        put(1024, ZegoDocsViewConstants.ZegoDocsViewErrorFileContentEmpty)
        put(2048, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFail)
        put(4096, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFail)
        put(8192, ZegoDocsViewConstants.ZegoDocsViewErrorFileReadOnly)
        put(16384, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFail)
        put(-115, ZegoDocsViewConstants.ZegoDocsViewErrorFreeSpaceLimit)
        put(-116, ZegoDocsViewConstants.ZegoDocsViewErrorInitFailed)
        put(-123, ZegoDocsViewConstants.ZegoDocsViewErrorFileContentEmpty)
        put(-125, ZegoDocsViewConstants.ZegoDocsViewErrorCacheNotSupported)
        put(-114, ZegoDocsViewConstants.ZegoDocsViewErrorCacheFailed)
        put(-127, ZegoDocsViewConstants.ZegoDocsViewErrorZipFileInvalid)
        put(-128, ZegoDocsViewConstants.ZegoDocsViewErrorFileEncrypt)
        put(-129, ZegoDocsViewConstants.ZegoDocsViewErrorH5FileInvalid)
        put(-130, ZegoDocsViewConstants.ZegoDocsViewErrorConvertElementNotSupported)
        put(-131, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFileTypeInvalid)
        put(-132, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFileTypeInvalid)
        put(32770, ZegoDocsViewConstants.ZegoDocsViewErrorConvertFileUnsafe)
        put(32771, ZegoDocsViewConstants.ZegoDocsViewErrorConvertElementNotExported)
        put(-133, ZegoDocsViewConstants.ZegoDocsViewErrorFileCorruption)
        put(-134, ZegoDocsViewConstants.ZegoDocsViewErrorContentIncomplete)
        put(-135, ZegoDocsViewConstants.ZegoDocsViewErrorTokenExpired)
        put(60010, ZegoDocsViewConstants.ZegoDocsViewErrorSignInvalid)
    }

    /**
     * 映射内部错误码到对外错误码
     * @param internalCode 内部错误码
     * @return 对外错误码，如果没有映射则返回原错误码
     */
    @JvmStatic
    fun mapCode(internalCode: Int): Int {
        // The Elvis fallback applies only when the key is absent, since the stored values are
        // non-null. For example, mapCode(-2) returns ParamInvalid, while mapCode(7) returns 7.
        return codeMap[internalCode] ?: internalCode
    }

    /**
     * 映射内部错误码到对外错误码（带默认值）
     * @param internalCode 内部错误码
     * @param defaultCode 默认错误码（当无法映射时使用）
     * @return 对外错误码
     */
    @JvmStatic
    fun mapCodeOrDefault(internalCode: Int, defaultCode: Int): Int {
        // Returns defaultCode for any unknown code. For example, mapCodeOrDefault(60018, d)
        // returns ServerFileNotExist, and mapCodeOrDefault(0, d) returns d.
        return codeMap[internalCode] ?: defaultCode
    }
}
