package im.zego.zegodocs.layout

import android.content.Context
import android.content.pm.PackageInfo
import android.webkit.WebView

internal object AppInfoHelper {

    /**
     * The PackageInfo of the WebView provider, or null when it cannot be told.
     */
    fun getPackageInfo(context: Context): PackageInfo? {
        // Any exception from the lookup gives null instead of reaching the caller.
        return try {
            WebView.getCurrentWebViewPackage()
        } catch (e: Exception) {
            null
        }
    }
}
