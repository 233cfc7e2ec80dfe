/*
 * Builds log lines that carry the method name, line, subsystem key and file id, then hands them to
 * the ZegoDocsSDK singleton's writeLog along with a priority. The constants are the keys callers
 * pass to tag each subsystem. logError differs from the other methods: it also prints to Logcat
 * and sends a shorter line.
 */
package im.zego.zegodocs.sdk.util

import android.util.Log
import im.zego.zegodocs.sdk.ZegoDocsSDK

class DocsLogger {

    companion object LoggerCompanion {
        const val TAG: String = "TAG_DOCSSDK"
        const val MANAGER_KEY: String = "KEY_MANAGER"
        const val DOCSVIEW_KEY: String = "KEY_DOCSVIEW"
        const val MEMORY_KEY: String = "KEY_MEMORY"
        const val ERROR_KEY: String = "KEY_ERROR"

        private var enabled: Boolean = false

        fun isEnabled(): Boolean {
            return enabled
        }

        @JvmStatic
        fun info(key: String, methodName: String, line: Int, fileID: String?, msg: String) {
            // The singleton is fetched on every call, so logging relies on
            // ZegoDocsSDK.getInstance() being usable at that moment.
            val logMsg = formatMessage(key, methodName, line, fileID, msg)
            ZegoDocsSDK.getInstance().writeLog(Log.INFO, logMsg)
        }

        @JvmStatic
        fun debug(key: String, methodName: String, line: Int, fileID: String?, msg: String) {
            val logMsg = formatMessage(key, methodName, line, fileID, msg)
            ZegoDocsSDK.getInstance().writeLog(Log.DEBUG, logMsg)
        }

        @JvmStatic
        fun verbose(key: String, methodName: String, line: Int, fileID: String?, msg: String) {
            val logMsg = formatMessage(key, methodName, line, fileID, msg)
            ZegoDocsSDK.getInstance().writeLog(Log.VERBOSE, logMsg)
        }

        @JvmStatic
        fun error(key: String, methodName: String, line: Int, fileID: String?, msg: String) {
            val logMsg = formatMessage(key, methodName, line, fileID, msg)
            ZegoDocsSDK.getInstance().writeLog(1, logMsg)
        }

        @JvmStatic
        fun logError(key: String, msg: String) {
            // Uses the caller's key as the Logcat tag. The forwarded line has only the [KEY_ERROR]
            // prefix and no method, line or file id fields.
            Log.e(key, msg)
            val logMsg = "[${ERROR_KEY}],${msg}"
            ZegoDocsSDK.getInstance().writeLog(1, logMsg)
        }

        private fun formatMessage(key: String, methodName: String, line: Int, fileID: String?, msg: String): String {
            // For example, formatMessage("KEY_MANAGER", "load", 42, null, "ok") gives
            // "[load][42][KEY_MANAGER]:[null],ok", because a null fileID is printed as "null" by
            // the string template.
            return "[${methodName}][${line}][${key}]:[${fileID}],${msg}"
        }
    }

}
