package im.zego.zegodocs;

/**
 * This class defined some constant used in this sdk
 */
public class ZegoDocsViewConstants {

    /**
     * Zero always means success; every error code below is nonzero.
     */
    public static final int ZegoDocsViewSuccess = 0;

    /**
     * Error codes are grouped by their leading digits: 2000xxx general, 2010xxx file and upload,
     * 2020xxx conversion, and 2030xxx local and auth.
     */
    public static final int ZegoDocsViewErrorInternal = 2000001; /**< An internal error */
    public static final int ZegoDocsViewErrorParamInvalid = 2000002; /**< Parameter error */
    public static final int ZegoDocsViewErrorNetworkTimeout = 2000003; /**< Network request timeout */
    public static final int ZegoDocsViewErrorRequestFailure = 2000004; /**< Request Failed */

    public static final int ZegoDocsViewErrorFileNotExist = 2010001; /**< File does not exist */
    public static final int ZegoDocsViewErrorUploadFailed = 2010002; /**< Failed to upload the file */
    public static final int ZegoDocsViewErrorUnsupportRenderType = 2010003; /**< Unsupported render type */
    public static final int ZegoDocsViewErrorSignInvalid = 2010004; /**< Sign invalid */

    public static final int ZegoDocsViewErrorFileEncrypt = 2020001; /**< The file is encrypted */
    public static final int ZegoDocsViewErrorFileSizeLimit = 2020002; /**< The file size exceeds the limit */
    public static final int ZegoDocsViewErrorFileSheetLimit = 2020003; /**< The number of sheets in the file exceeds the limit */
    public static final int ZegoDocsViewErrorConvertFail = 2020004; /**< The file conversion failed */
    public static final int ZegoDocsViewErrorConvertCancel = 2020005; /**< File conversion canceled */
    public static final int ZegoDocsViewErrorFileContentEmpty = 2020006; /**< The file is empty */
    public static final int ZegoDocsViewErrorFileReadOnly = 2020007; /**< The file is read-only */
    public static final int ZegoDocsViewErrorConvertElementNotSupported = 2020008; /**< Conversion element not supported */
    public static final int ZegoDocsViewErrorConvertFileTypeInvalid = 2020009; /**< Conversion file type is invalid */
    public static final int ZegoDocsViewErrorConvertFileUnsafe = 2020010; /**< Conversion file is not safe */
    public static final int ZegoDocsViewErrorConvertElementNotExported = 2020011; /**< The conversion element exists, but it is not exported */

    public static final int ZegoDocsViewErrorAuthParamInvalid = 2030001; /**< Authentication parameter check error */
    public static final int ZegoDocsViewErrorFilePathNotAccess = 2030002; /**< Path is not accessible */
    public static final int ZegoDocsViewErrorInitFailed = 2030003; /**< Init failed */
    public static final int ZegoDocsViewErrorSizeInvalid = 2030004; /**< The size value is invalid */
    public static final int ZegoDocsViewErrorFreeSpaceLimit = 2030005; /**< Insufficient disk space */
    public static final int ZegoDocsViewErrorUploadNotSupported = 2030006; /**< Upload of this type of file is not supported */
    public static final int ZegoDocsViewErrorUploadDuplicated = 2030007; /**< Upload task already exists */
    public static final int ZegoDocsViewErrorEmptyDomain = 2030008; /**< No file upload address is set */
    public static final int ZegoDocsViewErrorServerFileNotExist = 2030010; /**< The server cannot find the corresponding file */
    public static final int ZegoDocsViewErrorLogFolderNotAccess = 2030011; /**< log directory Access failed */
    public static final int ZegoDocsViewErrorCacheFolderNotAccess = 2030012; /**< Cache directory  Access failed */
    public static final int ZegoDocsViewErrorDataFolderNotAccess = 2030013; /**< Data directory Access failed */
    public static final int ZegoDocsViewErrorCacheNotSupported = 2030014; /**< Caching not supported */

    public static final int ZegoDocsViewErrorCacheFailed = 2030015; /**< Caching failed */

    public static final int ZegoDocsViewErrorZipFileInvalid = 2030016; /**< The zip file is invalid */
    public static final int ZegoDocsViewErrorH5FileInvalid = 2030017; /**< The H5 file is invalid */
    public static final int ZegoDocsViewErrorFileCorruption = 2030018; /**< The file is corrupted */
    public static final int ZegoDocsViewErrorContentIncomplete = 2030019; /**< The file content is incomplete */
    public static final int ZegoDocsViewErrorTokenExpired = 2030020; /**< The token has expired */
    /**
     * This one does not follow the 20xxxxx grouping, so a range check on the codes would miss it.
     */
    public static final int ZegoDocsViewErrorCheckTokenFail = 60011; /**< check token fail */

    /**
     * File types are single-bit values (1, 2, 4, 8 and so on), so several can be combined in one
     * mask: for example, PPT | PDF = 9.
     */
    public static final int ZegoDocsViewFileTypeUnknown = 0; /**< Unknown */
    public static final int ZegoDocsViewFileTypePPT = 1; /**< PPT */
    public static final int ZegoDocsViewFileTypeDOC = 2; /**< DOC */
    public static final int ZegoDocsViewFileTypeELS = 4; /**< ELS */
    public static final int ZegoDocsViewFileTypePDF = 8; /**< PDF */
    public static final int ZegoDocsViewFileTypeIMG = 16; /**< IMG */
    public static final int ZegoDocsViewFileTypeTXT = 32; /**< TXT */
    public static final int ZegoDocsViewFileTypePDFAndImages = 256; /**< PDF and images */
    public static final int ZegoDocsViewFileTypeDynamicPPTH5 = 512; /**< Dynamic PPT (H5) */
    public static final int ZegoDocsViewFileTypeCustomH5 = 4096; /**< Custom H5 */

    /**
     * Render types are plain enumerated values rather than bit flags; for example, 3 happens to
     * equal 1 | 2 but is its own value.
     */
    public static final int ZegoDocsViewRenderTypeVector = 1; /**< Vector */
    public static final int ZegoDocsViewRenderTypeIMG = 2; /**< IMG */
    public static final int ZegoDocsViewRenderTypeVectorAndIMG = 3; /**< Vector and IMG */
    public static final int ZegoDocsViewRenderTypeDynamicPPTH5 = 6; /**< Dynamic PPT (H5)*/
    public static final int ZegoDocsViewRenderTypeCustomH5 = 7; /**< Custom H5 */

    /**
     * These are the state values passed to IZegoDocsViewUploadListener.onUpload.
     */
    public static final int ZegoDocsViewUploadStateUpload = 1; /**< Upload */
    public static final int ZegoDocsViewUploadStateConvert = 2; /**< Convert */

    /**
     * These are the state values passed to IZegoDocsViewCacheListener.onCache.
     */
    public static final int ZegoDocsViewCacheStateCaching = 1; /**< Caching */
    public static final int ZegoDocsViewCacheStateCached = 2;  /**< Cached */

    /**
     * Keys into the extendMessage map of the upload callback.
     */
    public static final String UPLOAD_PERCENT = "upload_percent";
    public static final String UPLOAD_FILEID = "upload_fileid";

    /**
     * Key into the extendMessage map of the cache callback.
     */
    public static final String CACHE_PERCENT = "cache_percent";

    public static final String REQUEST_SEQ = "request_seq";
    
}
