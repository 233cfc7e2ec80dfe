/*
 * Wraps the documents SDK singleton behind a facade: it initialises the SDK, manages its cache
 * folder, uploads and converts files, downloads and queries document caches, and holds a document
 * zoom limit. init must run first; it checks the config, resolves the log, cache and data folders,
 * and registers the log and cache folders with the SDK before it starts authentication. init also
 * writes the resolved folder paths back into the stored config, which calculateCacheSize and
 * clearCacheFolder read later. Each asynchronous operation passes SDK callbacks whose raw error
 * codes go through ErrorCodeMapper before they reach the caller's listener.
 */
package im.zego.zegodocs

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.Keep
import androidx.documentfile.provider.DocumentFile
import im.zego.zegodocs.sdk.ErrorCodeMapper
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.callback.IZegoDocsConvertStatusCallback
import im.zego.zegodocs.sdk.callback.IZegoDocsUploadingCallback
import im.zego.zegodocs.sdk.util.DocsLogger
import java.io.File

/**
 * Holds the application and config captured by init and a zoom limit; all SDK work is delegated to
 * the shared ZegoDocsSDK instance.
 */
class ZegoDocsViewManagerImpl {
    private val logTag = "ZegoDocsViewManager"
    /**
     * The SDK object is a process-wide singleton, so every manager instance drives the same
     * underlying SDK state.
     */
    private val sdk = ZegoDocsSDK.getInstance()
    /**
     * Set on every init call, even one that fails validation, and later changed in place so its
     * folder fields hold the resolved absolute paths.
     */
    private var config: ZegoDocsViewConfig? = null
    private var application: Application? = null
    /**
     * Upper zoom bound for document views; stays within [1, 10] through setDocsViewMaxScaleFactor,
     * and uninit sets it back to 3.
     */
    private var maxScaleFactor = 3.0f

    /**
     * Takes the app ID path: with no room token, init requires a non-zero appID and either a token
     * or an appSign in the config.
     */
    fun init(
        application: Application?,
        config: ZegoDocsViewConfig?,
        listener: IZegoDocsViewInitListener?
    ) {
        init(application, config, null, listener)
    }

    /**
     * Runs the checks in order (listener, config, credentials, folders, SDK log folder, SDK cache
     * folder) and reports the first failure through listener.onInit before returning. Once these
     * pass, it starts exactly one SDK init, chosen by credential precedence, and the SDK callback
     * reports the result later.
     */
    fun init(
        application: Application?,
        config: ZegoDocsViewConfig?,
        roomkitToken: String?,
        listener: IZegoDocsViewInitListener?
    ) {
        // Both fields are assigned before any validation, so a rejected call still replaces the
        // previously stored application and config.
        this.application = application
        this.config = config
        // The log header combines the version from the companion constant with the build brand,
        // the API level and the device summary from buildDeviceInfo.
        sdk.setLogHeadinfo(
            "SDK Version: " + getVersion() + ", System info: " + Build.BRAND
                    + ' ' + Build.VERSION.SDK_INT + " \n " + buildDeviceInfo()
        )
        // The room token is logged only as a "***" mask when present and as null otherwise, so its
        // value never reaches the log.
        DocsLogger.debug(
            "KEY_MANAGER",
            "init()",
            65,
            "",
            "roomkitToken = ${roomkitToken?.let { "***" }}, externalFilesDir:${application?.getExternalFilesDir(null)},"
                    + "cacheFolder = ${config?.cacheFolder},"
                    + "logFolder:${config?.logFolder},"
                    + "dataFolder:${config?.dataFolder}" +
                    ",listener = $listener"
        )
        // Without a listener no result can be delivered, so the call returns after only logging
        // the error.
        if (listener == null) {
            DocsLogger.logError(logTag, "init() call failed, invalid parameter: listener")
            return
        }
        // A null application is tolerated, but resolveFolder then cannot supply default paths, so
        // each folder must be set explicitly in the config or the folder checks below fail.
        if (application == null) {
            DocsLogger.logError(logTag, "init() call warning, invalid parameter: application")
        }
        if (config == null) {
            DocsLogger.logError(logTag, "init() call failed, invalid parameter: config")
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        val appID = config.appID
        // With no room token, the app ID credentials are checked; a zero appID is rejected, and a
        // missing appSign and token are reported as an expired token rather than as a parameter
        // error.
        if (roomkitToken == null) {
            if (appID == 0L) {
                DocsLogger.logError(logTag, "init() call failed, invalid parameter: appID in config")
                listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
                return
            }
            if (config.appSign.isNullOrEmpty() && config.token.isNullOrEmpty()) {
                DocsLogger.logError(logTag, "init() call failed, token is invalid")
                listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorTokenExpired)
                return
            }
        } else {
            // A non-null but empty room token is rejected here instead of falling back to the app
            // ID path.
            if (roomkitToken.isEmpty()) {
                DocsLogger.logError(logTag, "init() call failed, invalid parameter: roomkitToken is empty")
                listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
                return
            }
        }
        val slash = File.separator
        // Example: with logFolder unset in the config and an external files dir of X, this yields
        // X + "/zegologs"; if the external dir is unavailable, the app's internal filesDir is used
        // as the base instead.
        val logFolder = resolveFolder(application, config.logFolder, slash + "zegologs")
        if (logFolder.isNullOrEmpty()) {
            DocsLogger.logError(logTag, "init() call failed, invalid parameter: logFolder in config")
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        val cacheFolder =
            resolveFolder(application, config.cacheFolder, slash + "zegodocs" + slash + "cache")
        if (cacheFolder.isNullOrEmpty()) {
            DocsLogger.logError(
                logTag,
                "init() call failed, invalid parameter: cacheFolder in config"
            )
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        val dataFolder =
            resolveFolder(application, config.dataFolder, slash + "zegodocs" + slash + "data")
        if (dataFolder.isNullOrEmpty()) {
            DocsLogger.logError(
                logTag,
                "init() call failed, invalid parameter: dataFolder in config"
            )
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }

        // cover config to folder for use folder which validated
        config.logFolder = logFolder
        // After this write-back, the stored config holds absolute paths, so the cache helpers
        // below work on the same folder the SDK was given.
        config.cacheFolder = cacheFolder
        config.dataFolder = dataFolder

        // 设置 SDK Log 文件夹
        // set SDK Log folder
        val level = if (DocsLogger.isEnabled()) 3 else 4
        // The level passed depends only on whether DocsLogger is enabled. Any non-zero result
        // aborts init with LogFolderNotAccess; a result of -124 just gets a different log message.
        val logResult = sdk.setLog(logFolder, level)
        if (logResult != 0) {
            if (logResult == -124) {
                DocsLogger.logError(logTag, "init() call failed, invalid parameter: create logFolder failed")
            } else {
                DocsLogger.logError(logTag, "init() call failed, invalid parameter: logFolder in config")
            }
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorLogFolderNotAccess)
            return
        }
        DocsLogger.debug("KEY_MANAGER", "init()", 95, "", "checkedLogFolder: $logFolder")
        DocsLogger.debug("KEY_MANAGER", "init()", 96, "", "checkedCacheFolder: $cacheFolder")
        DocsLogger.debug("KEY_MANAGER", "init()", 97, "", "checkedDataFolder: $dataFolder")
        // Registers the cache folder the same way as the log folder: any non-zero result gives
        // CacheFolderNotAccess, and -124 only changes the log text.
        val cacheResult = sdk.setCache(cacheFolder)
        if (cacheResult != 0) {
            if (cacheResult == -124) {
                DocsLogger.logError(
                    logTag,
                    "init() call failed, invalid parameter: create cacheFolder failed"
                )
            } else {
                DocsLogger.logError(
                    logTag,
                    "init() call failed, invalid parameter: cacheFolder in config"
                )
            }
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorCacheFolderNotAccess)
            return
        }

        //Set test env
        sdk.setTestEnv(config.isTestEnv)

        //Init
        var result = 0
        // Credential precedence: a non-empty room token wins, then config.token, then appSign. The
        // earlier checks guarantee at least one of these is present.
        if (!roomkitToken.isNullOrEmpty()) {
            // Roomkit init.
            result = sdk.initWithToken(roomkitToken, dataFolder) { seq, errorCode ->
                var errorCodeNew = errorCode
                // The SDK reports -122 for an init that is already done; it becomes 0 so that a
                // repeated init reaches the listener as success, with only a logged warning.
                if (errorCode == -122) {
                    // Repeated init is reported as success
                    errorCodeNew = 0
                    DocsLogger.logError(logTag, "Please avoid call init() repeated")
                }
                // The raw code is mapped first, but -124 overrides the mapped value with
                // DataFolderNotAccess. Any other non-zero code is logged and passed on as mapped.
                var finalRet = ErrorCodeMapper.mapCode(errorCodeNew)
                if (errorCodeNew == -124) {
                    DocsLogger.logError(logTag, "init() call failed, invalid parameter: create dataFolder failed")
                    finalRet = ZegoDocsViewConstants.ZegoDocsViewErrorDataFolderNotAccess
                } else if (errorCodeNew != 0) {
                    DocsLogger.logError(logTag, "init() call failed:$finalRet")
                }
                listener.onInit(finalRet)
            }
        } else {
            // Token init.
            if (!config.token.isNullOrEmpty()) {
                //normal init
                result = sdk.init2(
                    config.appID,
                    config.token,
                    config.userID,
                    dataFolder
                ) { seq, errorCode ->
                    var errorCodeNew = errorCode
                    // Same repeated-init handling as the room-token branch: -122 becomes success.
                    if (errorCode == -122) {
                        // Repeated init is reported as success
                        errorCodeNew = 0
                        DocsLogger.logError(logTag, "Please avoid call init() repeated")
                    }
                    var finalRet = ErrorCodeMapper.mapCode(errorCodeNew)
                    // As in the room-token branch, -124 is reported as DataFolderNotAccess.
                    if (errorCodeNew == -124) {
                        DocsLogger.logError(logTag, "init() call failed, invalid parameter: create dataFolder failed")
                        finalRet = ZegoDocsViewConstants.ZegoDocsViewErrorDataFolderNotAccess
                    } else if (errorCodeNew != 0) {
                        DocsLogger.logError(logTag, "init() call failed:$finalRet")
                    }
                    listener.onInit(finalRet)
                }
            } else if (!config.appSign.isNullOrEmpty()) {
                // The appSign string is converted to raw bytes before the SDK call; see
                // parseSignKey for the accepted formats.
                val signKey = parseSignKey(config.appSign)
                //normal init
                result =
                    sdk.init(config.appID, signKey, dataFolder) { seq, errorCode ->
                        var errorCodeNew = errorCode
                        // Same handling in the appSign branch: -122 becomes success and -124
                        // becomes DataFolderNotAccess.
                        if (errorCode == -122) {
                            // Repeated init is reported as success
                            errorCodeNew = 0
                            DocsLogger.logError(logTag, "Please avoid call init() repeated")
                        }
                        var finalRet = ErrorCodeMapper.mapCode(errorCodeNew)
                        if (errorCodeNew == -124) {
                            DocsLogger.logError(logTag, "init() call failed, invalid parameter: create dataFolder failed")
                            finalRet = ZegoDocsViewConstants.ZegoDocsViewErrorDataFolderNotAccess
                        } else if (errorCodeNew != 0) {
                            DocsLogger.logError(logTag, "init() call failed:$finalRet")
                        }
                        listener.onInit(finalRet)
                    }
            }
        }
        if (result == 0) {
            DocsLogger.error("KEY_ERROR", "init()", 145, "", "init result = $result")
            DocsLogger.logError(logTag, "init() call failed")
            listener.onInit(ZegoDocsViewConstants.ZegoDocsViewErrorAuthParamInvalid)
        }
    }

    /**
     * Passes the key and value to the SDK after logging them; the SDK decides whether the pair is
     * accepted.
     */
    fun setCustomizedConfig(key: String?, value: String?): Boolean {
        DocsLogger.debug("KEY_MANAGER", "setCustomizedConfig()", 101, "", "key = $key, value = $value")
        return sdk.setCustomizedConfig(key, value)
    }

    /**
     * Reads a value back from the SDK; nothing is cached here.
     */
    fun getCustomizedConfig(key: String?): String? {
        DocsLogger.debug("KEY_MANAGER", "getCustomizedConfig()", 111, "", "key = $key")
        return sdk.getCustomizedConfig(key)
    }

    /**
     * Only the SDK state and the zoom limit are reset. The stored config and application stay, so
     * the cache helpers keep pointing at the last resolved cache folder.
     */
    fun uninit() {
        DocsLogger.debug("KEY_MANAGER", "uninit()", 119, "", "")
        sdk.unInit()
        maxScaleFactor = 3.0f
    }

    /**
     * Returns 0 before any init call has stored a config. Afterwards, sizeOf throws
     * IllegalArgumentException if the cache folder does not exist on disk.
     */
    fun calculateCacheSize(): Long {
        DocsLogger.debug("KEY_MANAGER", "calculateCacheSize()", 128, "", "")

        // The lambda's return exits calculateCacheSize itself, so the fallback 0 below runs only
        // when config is null.
        config?.let { config ->
            return File(config.cacheFolder).sizeOf()
        }
        return 0
    }

    /**
     * Does nothing before init has stored a config.
     */
    fun clearCacheFolder() {
        DocsLogger.debug("KEY_MANAGER", "clearCacheFolder()", 137, "", "")

        config?.let { config ->
            val cacheFile = File(config.cacheFolder)
            // Deletion stops at the first entry that cannot be deleted, and its Boolean result is
            // ignored here.
            deleteDir(cacheFile)
            // Registers the same cache path with the SDK again after the folder has been removed;
            // the return code is not checked.
            sdk.setCache(config.cacheFolder)
        }
    }

    fun getVersion(): String {
        return sdkVersion
    }

    /**
     * The display name comes from the URI through DocumentFile. With no stored application, the
     * name is null and uploadFileInner rejects the call through the listener.
     */
    fun uploadFile(
        fileUri: Uri,
        renderType: Int,
        listener: IZegoDocsViewUploadListener?
    ): Int {
        val uriString = fileUri.toString()
        val fileName = resolveFileName(application, uriString)
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadFile()",
            354,
            "",
            "fileUri = $fileUri, uriString = $uriString, fileName = $fileName, renderType = $renderType, listener = $listener"
        )
        val config = UploadFileConfig(
            isUri = true, uriString = uriString, fileName = fileName
        )
        return uploadFileInner(config, renderType, listener)
    }

    /**
     * The path-based variant leaves uriString and fileName null; only filePath is validated
     * downstream.
     */
    fun uploadFile(
        filePath: String?,
        renderType: Int,
        listener: IZegoDocsViewUploadListener?
    ): Int {
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadFile()",
            359,
            "",
            "filePath = $filePath, renderType = $renderType, listener = $listener"
        )
        val config = UploadFileConfig(
            isUri = false, filePath = filePath
        )
        return uploadFileInner(config, renderType, listener)
    }

    /**
     * Same name resolution as the URI upload; width, height, page count and thumbnails are checked
     * in uploadH5FileInner.
     */
    fun uploadH5File(
        fileUri: Uri,
        h5Config: ZegoDocsViewCustomH5Config?,
        listener: IZegoDocsViewUploadListener?
    ): Int {
        val uriString = fileUri.toString()
        val fileName = resolveFileName(application, uriString)
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadH5File()",
            597,
            "",
            "fileUri = $fileUri, uriString = $uriString, fileName = $fileName, h5Config = $h5Config, listener = $listener"
        )
        val config = UploadFileConfig(
            isUri = true, uriString = uriString, fileName = fileName
        )
        return uploadH5FileInner(config, h5Config, listener)
    }

    /**
     * File-path variant of the H5 upload, validated the same way as the URI variant.
     */
    fun uploadH5File(
        filePath: String?,
        h5Config: ZegoDocsViewCustomH5Config?,
        listener: IZegoDocsViewUploadListener?
    ): Int {
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadH5File()",
            602,
            "",
            "filePath = $filePath, h5Config = $h5Config, listener = $listener"
        )
        val config = UploadFileConfig(
            isUri = false, filePath = filePath
        )
        return uploadH5FileInner(config, h5Config, listener)
    }

    /**
     * The listener may be null, in which case the outcome is dropped. The SDK code -2 is reported
     * as success before mapping.
     */
    fun cancelUploadFile(seq: Int, listener: IZegoDocsViewCancelUploadListener?) {
        DocsLogger.debug(
            "KEY_MANAGER",
            "cancelUploadFile()",
            407,
            "",
            "seq = $seq, listener = $listener"
        )
        // The lambda's seq parameter shadows the method argument; only errorCode is used.
        sdk.cancelUpload(seq) { seq, errorCode ->
            var errorCodeNew = errorCode
            if (errorCodeNew == -2) {
                // -2 is reported as success
                errorCodeNew = 0
            }
            listener?.onCancelUpload(ErrorCodeMapper.mapCode(errorCodeNew))
        }
    }

    /**
     * Returns the SDK's request value on success, or ZegoDocsViewErrorParamInvalid synchronously
     * when the listener or fileID is missing. With a missing fileID, the listener is also told, in
     * the caching state.
     */
    fun cacheFile(
        fileID: String?,
        listener: IZegoDocsViewCacheListener?
    ): Int {
        DocsLogger.debug("KEY_MANAGER", "cacheFile()", 420, fileID, "listener = $listener")
        val ret: Int
        // A single map is shared by the progress and result callbacks and is cleared on every
        // event, so a listener that keeps the map sees its contents replaced by later events.
        val args = HashMap<String, Any>()
        if (listener == null) {
            DocsLogger.logError(logTag, "cacheFile() call failed, invalid parameter: listener")
            return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
        }
        // event 1: caching progress, 2: caching result
        if (fileID.isNullOrEmpty()) {
            DocsLogger.logError(logTag, "cacheFile() call failed, invalid parameter: fileID")
            listener.onCache(
                ZegoDocsViewConstants.ZegoDocsViewCacheStateCaching,
                ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid, args
            )
            return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
        }
        // The first lambda receives progress events and the trailing lambda receives the final
        // result; both put the request seq into the map under REQUEST_SEQ.
        ret = sdk.downloadCache(
            fileID,
            "",
            { seq, errorCode, progress ->
                args.clear()
                args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
                // A progress event with an error, or with no progress object, is reported in the
                // caching state with a non-zero code; only a successful event adds CACHE_PERCENT.
                if (errorCode != 0) {
                    DocsLogger.error(
                        "KEY_ERROR",
                        "cacheFile()",
                        439,
                        "",
                        "caching error:$errorCode"
                    )
                    listener.onCache(
                        ZegoDocsViewConstants.ZegoDocsViewCacheStateCaching,
                        ErrorCodeMapper.mapCode(errorCode),
                        args
                    )
                } else if (progress == null) {
                    DocsLogger.verbose(
                        "KEY_ERROR",
                        "cacheFile()",
                        443,
                        "",
                        "caching error:progress null"
                    )
                    listener.onCache(
                        ZegoDocsViewConstants.ZegoDocsViewCacheStateCaching,
                        ZegoDocsViewConstants.ZegoDocsViewErrorInternal,
                        args
                    )
                } else {
                    args[ZegoDocsViewConstants.CACHE_PERCENT] = progress.rate
                    listener.onCache(
                        ZegoDocsViewConstants.ZegoDocsViewCacheStateCaching,
                        0,
                        args
                    )
                }
            }
        ) { seq, errorCode ->
            args.clear()
            args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
            // The final event always uses the cached state: code 0 on success, otherwise the
            // mapped SDK error.
            if (errorCode != 0) {
                DocsLogger.error(
                    "KEY_ERROR",
                    "cacheFile()",
                    456,
                    "",
                    "cache error:$errorCode"
                )
                listener.onCache(
                    ZegoDocsViewConstants.ZegoDocsViewCacheStateCached,
                    ErrorCodeMapper.mapCode(errorCode),
                    args
                )
            } else {
                listener.onCache(
                    ZegoDocsViewConstants.ZegoDocsViewCacheStateCached,
                    0,
                    args
                )
            }
        }
        return ret
    }

    /**
     * Same pattern as cancelUploadFile: -2 counts as success, and a null listener drops the
     * result.
     */
    fun cancelCacheFile(seq: Int, listener: IZegoDocsViewCancelCacheListener?) {
        DocsLogger.debug("KEY_MANAGER", "cancelCacheFile()", 473, seq.toString(), "listener = $listener")
        sdk.cancelCache(seq) { seq, errorCode ->
            var errorCodeNew = errorCode
            if (errorCodeNew == -2) {
                // -2 is reported as success
                errorCodeNew = 0
            }
            listener?.onCancelCache(ErrorCodeMapper.mapCode(errorCodeNew))
        }
    }

    /**
     * 查询文件是否已被缓存
     * Query whether the file has been cached
     */
    fun queryFileCached(
        fileID: String?, listener: IZegoDocsViewQueryCachedListener?
    ) {
        DocsLogger.debug(
            "KEY_MANAGER",
            "queryFileCached()",
            486,
            fileID,
            "listener = $listener"
        )
        // With no listener the query is skipped silently. An empty fileID reports ParamInvalid
        // with isCached false.
        if (listener == null) {
            DocsLogger.logError(logTag, "queryFileCached() call failed, invalid parameter: listener")
            return
        }
        if (fileID.isNullOrEmpty()) {
            DocsLogger.logError(logTag, "queryFileCached() call failed, invalid parameter: fileID")
            listener.onQueryCached(
                ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid, false
            )
            return
        }
        // The SDK's cached flag is passed through as is; only the error code is mapped.
        sdk.queryCacheExist(fileID, "") { seq, code, isCached ->
            listener.onQueryCached(
                ErrorCodeMapper.mapCode(code), isCached
            )
        }
    }

    /**
     * 更新 token
     * Update token
     *
     * @param token 新的 token //new token
     */
    fun renewToken(token: String?) {
        // An empty token is logged and ignored; no callback tells the caller.
        if (token.isNullOrEmpty()) {
            DocsLogger.logError(logTag, "renewToken() call failed, invalid parameter: token")
            return
        }
        sdk.renewToken(token)
    }

    /**
     * The listener goes straight to the SDK; this class does not keep a reference to it.
     */
    fun setTokenListener(listener: IZegoDocsViewSetTokenListener) {
        sdk.setTokenListener(listener)
    }

    /**
     * 设置文档支持的最大缩放倍数，范围：[1, 10]，默认 3。
     * Set the maximum scaling factor supported by the document, ranging from 1 to 10, with a
     * default value of 3.
     */
    fun setDocsViewMaxScaleFactor(scaleFactor: Float) {
        // Example: 0.5 becomes 1, 12 becomes 10, and 4.5 is stored unchanged.
        var scaleFactor = scaleFactor
        if (scaleFactor < 1f) {
            scaleFactor = 1f
        } else if (scaleFactor > 10f) {
            scaleFactor = 10f
        }
        maxScaleFactor = scaleFactor
    }

    fun getDocsViewMaxScaleFactor(): Float {
        return maxScaleFactor
    }

    /**
     * A non-empty configured folder is returned as given, unchanged and not checked. Otherwise the
     * append suffix is added to the external files dir, or to filesDir when that is null. The
     * result is null only when nothing is configured and application is null.
     */
    private fun resolveFolder(
        application: Application?, folderInConfig: String?, append: String
    ): String? {
        var folder: String? = null
        if (!folderInConfig.isNullOrEmpty()) {
            folder = folderInConfig
        } else if (application != null) {
            val externalFilesDir = application.getExternalFilesDir(null)
            if (externalFilesDir == null) {
                folder = application.filesDir.absolutePath + append
            } else {
                folder = externalFilesDir.absolutePath + append
            }
        }
        return folder
    }

    /**
     * Builds a one-line device summary for the SDK log header from android.os.Build fields.
     */
    private fun buildDeviceInfo(): String {
        val buffer = StringBuilder()
        buffer.append(" brand : " + Build.BRAND + ',')
        buffer.append(" android version: " + Build.VERSION.SDK_INT + ',')

        // BASE_OS is read only on API levels above M.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            buffer.append(" Base OS: " + Build.VERSION.BASE_OS + ',')
        }

        buffer.append(" manufacturer : " + Build.MANUFACTURER + ',')
        buffer.append(" model : " + Build.MODEL + ',')
        buffer.append(" product : " + Build.PRODUCT + ',')
        buffer.append(" device : " + Build.DEVICE + ',')
        buffer.append(" board : " + Build.BOARD + ',')

        // support abi
        for (abi in Build.SUPPORTED_ABIS) {
            buffer.append("support abi: $abi ")
        }
        buffer.append(" unknown : unknown" + ',')
        return buffer.toString()
    }

    /**
     * Delete a file, or a directory with its content; stops at the first failure
     */
    private fun deleteDir(root: File): Boolean {
        // Children are deleted depth-first, and the first failure stops the walk with false,
        // leaving later siblings and the parent in place. A directory whose listing returns null
        // is reported as true without being deleted.
        if (root.isDirectory) {
            val files = root.listFiles() ?: return true
            for (file in files) {
                if (!deleteDir(file)) {
                    return false
                }
            }
        }
        return root.delete()
    }

    /**
     * Accepts either a comma-separated list of "0x"-prefixed bytes, optionally with "(byte)"
     * casts, or a bare hex string that is first split into two-character groups. Example: "ab12"
     * becomes "0xab,0x12", which gives the bytes 0xAB (stored as -85) and 0x12. An odd length such
     * as "abc" gives 0xAB and 0x0C.
     */
    private fun parseSignKey(strSignKeyOrg: String): ByteArray {
        var strSignKey = strSignKeyOrg
        if (strSignKey.startsWith("0x")) {
            // do nothing
        } else {
            // sign with out '0x'
            val sb = StringBuilder()
            // add '0x' to hex string, like '34134d' => '0x34,0x13,0x4d'
            for ((i, c) in strSignKey.toCharArray().withIndex()) {
                // A group starts at every even index, so the string is cut into pairs from the
                // left and any final odd character forms its own group.
                if (i % 2 == 0) {
                    if (i == 0) {
                        sb.append("0x")
                    } else {
                        sb.append(",0x")
                    }
                }
                sb.append(c)
            }
            strSignKey = sb.toString()
        }

        // remove (byte)
        strSignKey = strSignKey.replace("\\(byte\\)".toRegex(), "")
        // split to array
        val strSignKeyList = strSignKey.split(",").toTypedArray()
        // The array has one slot per comma-separated token, so a token that fails to parse leaves
        // its slot at 0 instead of shortening the key.
        val signKeyBuffer = ByteArray(strSignKeyList.size)
        var i = 0
        for (s in strSignKeyList) {
            try {
                var start = 0
                var end = s.length - 1
                var leftHasCleared = false

                // Trims characters with code at or below space from both ends by moving start
                // forward and end backward. For an all-whitespace token, start ends past end and
                // the substring is empty.
                while (start <= end) {
                    if (!leftHasCleared) {
                        if (s[start].code <= ' '.code) {
                            ++start
                            continue
                        }

                        leftHasCleared = true
                    }

                    if (s[end].code <= ' '.code) {
                        --end
                        continue
                    }

                    break
                }
                // After "0x" is removed, the token is parsed as hex and narrowed to a byte, which
                // keeps the low 8 bits. An empty or non-hex token throws NumberFormatException,
                // and the catch below swallows it.
                signKeyBuffer[i] = (s.subSequence(start, end + 1).toString().replace("0x", "")
                    .toInt(16)).toByte()
            } catch (ex: NumberFormatException) {
            }
            // The slot index advances even when parsing failed, so later tokens stay at their own
            // positions.
            i++
        }

        return signKeyBuffer
    }

    /**
     * Unlike directorySize, this throws for a missing path instead of returning 0.
     */
    private fun File.sizeOf(): Long {
        if (!exists()) {
            throw IllegalArgumentException("$this does not exist")
        }
        return if (isDirectory) directorySize(this) else length()
    }

    /**
     * Sums the file lengths recursively through entrySize, which calls back into this method for
     * each subdirectory.
     */
    private fun directorySize(directory: File): Long {
        if (!directory.exists()) {
            throw IllegalArgumentException("$directory does not exist")
        }

        if (!directory.isDirectory) {
            throw IllegalArgumentException("$directory is not a directory")
        }

        var size: Long = 0

        // A null listing, such as one refused by the filesystem, counts as an empty directory.
        val files = directory.listFiles() ?: return 0L
        for (file in files) {
            try {
                // Usually a file, but can also be a directory, so we need to split this as well.
                size += file.entrySize()

                // A negative sum can only come from Long overflow, so the walk stops there and the
                // negative value is returned.
                if (size < 0) {
                    break
                }
            } catch (ignore: Exception) {
                // Unable to calculate directory size, move on to the next file!!!
            }
        }

        return size
    }

    /**
     * Return the size of a directory or file
     */
    private fun File.entrySize(): Long {
        // Dispatches between a recursive directory sum and a plain file length.
        return if (isDirectory) directorySize(this) else length()
    }

    /**
     * Carries one upload source: either isUri with uriString and fileName, or a filePath. The
     * inner upload methods validate only the fields of the chosen kind.
     */
    data class UploadFileConfig(
        var isUri: Boolean = false,
        var filePath: String? = null,
        var uriString: String? = null,
        var fileName: String? = null
    )

    /**
     * Resolve file uri to get a valid file name
     */
    private fun resolveFileName(ctx: Context?, uriString: String?): String? {
        /**
         * Returns the name DocumentFile reports for the URI, or null when ctx is null or no name
         * is available.
         */
        ctx?.apply {
            val doc = DocumentFile.fromSingleUri(ctx, Uri.parse(uriString))
            return doc?.name
        }
        return null
    }

    /**
     * Internal method for the real processing process of upload file
     *
     * @param uploadFileConfig  Upload file config
     * @param renderType The rendering mode of the uploaded file
     * @param listener  The result of upload interface is notified by IZegoDocsViewUploadListener//该接口结果由 IZegoDocsViewUploadListener 通知
     */
    private fun uploadFileInner(
        uploadFileConfig: UploadFileConfig, renderType: Int, listener: IZegoDocsViewUploadListener?
    ): Int {
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadFileInner()",
            364,
            "",
            "uploadFileConfig = $uploadFileConfig, renderType = $renderType, listener = $listener"
        )
        // A missing listener returns ParamInvalid with no callback. Every later validation failure
        // both calls onUpload in the upload state and returns ParamInvalid.
        if (listener == null) {
            DocsLogger.logError(
                logTag,
                "uploadFileInner() call failed, invalid parameter: listener"
            )
            return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
        }
        // One map is shared by both callbacks and cleared on each event, so listeners must copy
        // any values they need to keep.
        val args = HashMap<String, Any>()
        val uriString = uploadFileConfig.uriString
        val fileName = uploadFileConfig.fileName
        val filePath = uploadFileConfig.filePath
        // event 1: upload stage, 2: convert stage
        if (uploadFileConfig.isUri) {
            if (uriString.isNullOrEmpty() || fileName.isNullOrEmpty()) {
                DocsLogger.logError(logTag, "uploadFileInner() call failed, invalid parameter: uriString or fileName")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                    ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid,
                    args
                )
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
        } else {
            if (filePath.isNullOrEmpty()) {
                DocsLogger.logError(logTag, "uploadFileInner() call failed, invalid parameter: filePath")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                    ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid,
                    args
                )
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
        }
        // Upload-stage events: an error or a missing progress object gives a non-zero code with
        // only REQUEST_SEQ set; a normal event adds UPLOAD_PERCENT from progress.rate.
        val uploadingCallback =
            IZegoDocsUploadingCallback { seq, errorCode, filePath, progress ->
                args.clear()
                args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
                if (errorCode != 0) {
                    DocsLogger.error(
                        "KEY_ERROR",
                        "uploadFileInner()",
                        392,
                        "",
                        "upload seq:$seq error:$errorCode"
                    )
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                        ErrorCodeMapper.mapCode(errorCode),
                        args
                    )
                } else if (progress == null) {
                    DocsLogger.verbose(
                        "KEY_ERROR",
                        "uploadFileInner()",
                        396,
                        "",
                        "upload seq:$seq error:progress null"
                    )
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                        ZegoDocsViewConstants.ZegoDocsViewErrorInternal,
                        args
                    )
                } else {
                    args[ZegoDocsViewConstants.UPLOAD_PERCENT] = progress.rate
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                        0,
                        args
                    )
                }
            }
        // Convert-stage events: an SDK error is mapped, and a null info model is reported as an
        // internal error.
        val convertStatusCallback =
            IZegoDocsConvertStatusCallback { seq, errorCode, infoModel ->
                args.clear()
                args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
                if (errorCode != 0) {
                    DocsLogger.error(
                        "KEY_ERROR",
                        "uploadFileInner()",
                        413,
                        "",
                        "convert seq:$seq error:$errorCode"
                    )
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                        ErrorCodeMapper.mapCode(errorCode),
                        args
                    )
                } else if (infoModel == null) {
                    DocsLogger.verbose(
                        "KEY_ERROR",
                        "uploadFileInner()",
                        417,
                        "",
                        "convert seq:$seq error:infoModel == null"
                    )
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                        ZegoDocsViewConstants.ZegoDocsViewErrorInternal,
                        args
                    )
                } else {
                    // Status 16 is the only one reported as success, and it adds UPLOAD_FILEID
                    // with an empty string when fileId is null. Statuses 8, 4, 2 and 1 are only
                    // logged and do not call the listener.
                    if (infoModel.convertStatus == 16) {
                        args[ZegoDocsViewConstants.UPLOAD_FILEID] = infoModel.fileId?:""
                        listener.onUpload(
                            ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                            0,
                            args
                        )
                    } else if (infoModel.convertStatus == 8 || infoModel.convertStatus == 4 || infoModel.convertStatus == 2 || infoModel.convertStatus == 1
                    ) {
                        DocsLogger.verbose(
                            "KEY_ERROR",
                            "uploadFileInner()",
                            429,
                            "",
                            "seq:$seq errorCode:$errorCode convertStatus:" + infoModel.convertStatus
                        )
                    } else {
                        DocsLogger.verbose(
                            "KEY_ERROR",
                            "uploadFileInner()",
                            432,
                            "",
                            "seq:$seq errorCode:$errorCode convertStatus:" + infoModel.convertStatus
                        )
                        // Any other status is passed to mapCodeOrDefault, which falls back to
                        // ZegoDocsViewErrorInternal.
                        listener.onUpload(
                            ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                            ErrorCodeMapper.mapCodeOrDefault(
                                infoModel.convertStatus,
                                ZegoDocsViewConstants.ZegoDocsViewErrorInternal
                            ),
                            args
                        )
                    }
                }
            }
        // The URI route sends the resolved name with the URI string, while the path route sends
        // only the path. Both return the SDK's value directly.
        if (uploadFileConfig.isUri) {
            return sdk.uploadByUri(uriString, fileName, renderType, "", uploadingCallback, convertStatusCallback)
        }
        return sdk.upload(filePath, renderType, "", uploadingCallback, convertStatusCallback)
    }

    /**
     * Internal method for the real processing process of upload h5 file
     *
     * @param uploadFileConfig  Upload h5 file
     * @param h5Config h5 file config
     * @param listener  The result of upload interface is notified by IZegoDocsViewUploadListener//该接口结果由 IZegoDocsViewUploadListener 通知
     */
    private fun uploadH5FileInner(
        uploadFileConfig: UploadFileConfig,
        h5Config: ZegoDocsViewCustomH5Config?,
        listener: IZegoDocsViewUploadListener?
    ): Int {
        DocsLogger.debug(
            "KEY_MANAGER",
            "uploadH5FileInner()",
            444,
            "",
            "uploadFileConfig = $uploadFileConfig, h5Config = $h5Config, listener = $listener"
        )
        // Applies the same listener and source checks as uploadFileInner, then checks the H5
        // config before anything reaches the SDK.
        if (listener == null) {
            DocsLogger.logError(
                logTag,
                "uploadH5FileInner() call failed, invalid parameter: listener"
            )
            return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
        }
        val args = HashMap<String, Any>()
        val uriString = uploadFileConfig.uriString
        val fileName = uploadFileConfig.fileName
        val filePath = uploadFileConfig.filePath
        if (uploadFileConfig.isUri) {
            if (uriString.isNullOrEmpty() || fileName.isNullOrEmpty()) {
                DocsLogger.logError(logTag, "uploadH5FileInner() call failed, invalid parameter: uriString or fileName")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                    ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid,
                    args
                )
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
        } else {
            if (filePath.isNullOrEmpty()) {
                DocsLogger.logError(logTag, "uploadH5FileInner() call failed, invalid parameter: filePath")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                    ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid,
                    args
                )
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
        }
        // A null H5 config is rejected in the upload state, like the other parameter errors.
        if (h5Config == null) {
            DocsLogger.logError(logTag, "uploadH5File() call failed, invalid parameter: h5Config")
            listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload, ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid, args)
            return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
        } else {
            // Width, height and page count must all be positive; zero or a negative value in any
            // of them rejects the upload.
            if (h5Config.width <= 0 || h5Config.height <= 0 || h5Config.pageCount <= 0) {
                DocsLogger.logError(logTag, "uploadH5File() call failed, invalid parameter: h5Config field error")
                listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload, ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid, args)
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
            // A thumbnail list is optional, but a non-empty one must have one entry per page.
            // Example: a pageCount of 3 with 2 thumbnails is rejected, while an empty or null list
            // is accepted.
            if (h5Config.thumbnailList != null && h5Config.thumbnailList!!.isNotEmpty() && h5Config.thumbnailList!!.size != h5Config.pageCount) {
                DocsLogger.logError(logTag, "uploadH5File() call failed, invalid parameter: h5Config thumbnailList size error")
                listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload, ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid, args)
                return ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid
            }
        }
        // Handles upload progress the same way as uploadFileInner, using the same shared, cleared
        // map.
        val uploadingCallback = IZegoDocsUploadingCallback { seq, errorCode, filePath, progress ->
            args.clear()
            args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
            if (errorCode != 0) {
                DocsLogger.error("KEY_ERROR", "uploadFile()", 266, "", "upload error:$errorCode")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload,
                    ErrorCodeMapper.mapCode(errorCode),
                    args
                )
            } else if (progress == null) {
                DocsLogger.verbose("KEY_ERROR", "uploadFile()", 270, "", "upload error:progress null")
                listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload, ZegoDocsViewConstants.ZegoDocsViewErrorInternal, args)
            } else {
                args[ZegoDocsViewConstants.UPLOAD_PERCENT] = progress.rate
                listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateUpload, 0, args)
            }
        }
        // Applies the same convert-status rules as the regular upload: 16 is success with
        // UPLOAD_FILEID, 8, 4, 2 and 1 are only logged, and other values are mapped with an
        // internal-error fallback.
        val convertStatusCallback = IZegoDocsConvertStatusCallback { seq, errorCode, infoModel ->
            args.clear()
            args[ZegoDocsViewConstants.REQUEST_SEQ] = seq
            if (errorCode != 0) {
                DocsLogger.error("KEY_ERROR", "uploadFile()", 286, "", "convert error:$errorCode")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                    ErrorCodeMapper.mapCode(errorCode),
                    args
                )
            } else if (infoModel == null) {
                DocsLogger.verbose("KEY_ERROR", "uploadFile()", 290, "", "convert error:infoModel == null")
                listener.onUpload(
                    ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                    ZegoDocsViewConstants.ZegoDocsViewErrorInternal,
                    args
                )
            } else {
                if (infoModel.convertStatus == 16) {
                    args[ZegoDocsViewConstants.UPLOAD_FILEID] = infoModel.fileId?:""
                    listener.onUpload(ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert, 0, args)
                } else if (infoModel.convertStatus == 8 || infoModel.convertStatus == 4 || infoModel.convertStatus == 2 || infoModel.convertStatus == 1
                ) {
                    DocsLogger.verbose(
                        "KEY_ERROR",
                        "uploadFile()",
                        301,
                        "",
                        "errorCode:" + errorCode + " convertStatus:" + infoModel.convertStatus
                    )
                } else {
                    DocsLogger.verbose(
                        "KEY_ERROR",
                        "uploadFile()",
                        304,
                        "",
                        "errorCode:" + errorCode + " convertStatus:" + infoModel.convertStatus
                    )
                    listener.onUpload(
                        ZegoDocsViewConstants.ZegoDocsViewUploadStateConvert,
                        ErrorCodeMapper.mapCodeOrDefault(
                            infoModel.convertStatus,
                            ZegoDocsViewConstants.ZegoDocsViewErrorInternal
                        ),
                        args
                    )
                }
            }
        }
        // Sends the validated H5 config with the chosen source, and the SDK's value is returned to
        // the caller as is.
        if (uploadFileConfig.isUri) {
            return sdk.uploadH5FileByUri(
                uriString, fileName, h5Config, uploadingCallback, convertStatusCallback
            )
        }
        return sdk.uploadH5File(filePath, h5Config, uploadingCallback, convertStatusCallback)
    }

    @Keep
    companion object {
        private const val sdkVersion = "2.5.0.113"
        const val isFinalReleaseVersion: Boolean = true
    }
}
