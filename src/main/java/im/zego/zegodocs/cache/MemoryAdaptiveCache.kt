/*
 * Provides one process-wide bitmap cache whose megabyte cap can grow with bitmap size, and whose
 * contents shrink when the system reports the UI hidden or low memory. Each put logs device
 * memory, may raise the cap, and then stores the bitmap in the wrapped BitmapLruCache. Gets and
 * removals pass straight through. The trim callbacks are registered on the application context at
 * construction and stay registered. Companion helpers expose a shared instance and the heap
 * headroom left to the process.
 */
package im.zego.zegodocs.cache

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.content.Context
import android.graphics.Bitmap
import im.zego.zegodocs.pdfview.BaseDocsView
import im.zego.zegodocs.sdk.util.DocsLogger
import kotlin.math.pow

internal class MemoryAdaptiveCache(val context: Context) : BaseDocsView.BitmapCache {

    /**
     * The init block raises this cap at once: adjustMaxSize(8) computes 80, clamps it to 72 and
     * resizes to 72. The cap then already sits at maxSizeLimit, so later calls never change it.
     */
    private val initialSize = 8
    private val maxSizeLimit = 72
    private val lruCache = BitmapLruCache(initialSize)

    private var activityManager: ActivityManager? = null
    private val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()

    init {
        adjustMaxSize(initialSize)
        context.applicationContext.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only this trim level and onLowMemory act; every other trim level is ignored.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    trimOnBackground()
                }
            }

            override fun onLowMemory() {
                trimOnLowMemory()
            }

            override fun onConfigurationChanged(newConfig: Configuration) {
            }
        })
    }

    /**
     * Grows the cap to ten times the requested megabytes, clamped to maxSizeLimit, and never
     * shrinks it; a zero or negative request does nothing. Example: sizeNeed 3 gives 30, applied
     * only if the current cap is below 30.
     */
    private fun adjustMaxSize(sizeNeed: Int) {
        if (sizeNeed > 0) {
            var resize = sizeNeed * 10

            if (resize >= maxSizeLimit) {
                resize = maxSizeLimit
            }

            if (lruCache.maxSize() < resize) {
                lruCache.resize(resize)
            }

            DocsLogger.debug(
                "KEY_MEMORY",
                "adjustMaxSize()",
                105,
                "",
                "size:" + lruCache.size() + " M" + " / " + lruCache.maxSize() + " M"
            )
        }
    }

    override fun getBitmap(key: String): Bitmap? {
        return lruCache.get(key)
    }

    override fun putBitmap(key: String, bitmap: Bitmap) {
        // Size of the bitmap in whole megabytes
        val bitmapSize: Int = BitmapLruCache.getBitmapSizeMb(bitmap).toInt()

        DocsLogger.debug(
            "KEY_MEMORY",
            "putImage()",
            77,
            "",
            "key:" + key + "," + "bitmap = " + bitmap.width
                .toString() + ',' + bitmap.height + ","
                    + "put " + bitmapSize.toString() + " M done, "
                    + "cache use:" + lruCache.size() + " M" + " / " + lruCache.maxSize() + " M"
        )

        // checkDeviceMemory only logs. The cap is raised before put so that the new bitmap is
        // measured against the larger limit. A bitmap under 1 MB gives 0 and leaves the cap alone.
        checkDeviceMemory()
        adjustMaxSize(bitmapSize)

        lruCache.put(key, bitmap)
    }

    override fun removeBitmap(key: String) {
        lruCache.remove(key)
    }

    override fun removeBitmapsByPrefix(keyPrefix: String) {
        DocsLogger.debug(
            "KEY_MEMORY",
            "removeAllImageWithKeyPrefix()",
            91,
            "",
            "000 size:" + lruCache.size() + " M" + " / " + lruCache.maxSize() + " M"
        )
        lruCache.removeWithPrefix(keyPrefix)
        DocsLogger.debug(
            "KEY_MEMORY",
            "removeAllImageWithKeyPrefix()",
            93,
            "",
            "111 size:" + lruCache.size() + " M" + " / " + lruCache.maxSize() + " M"
        )
    }

    fun trimOnBackground() {
        // Evicts least recently used bitmaps until at most 5 MB remain. maxSize is unchanged, so
        // the cache can refill afterward.
        lruCache.trimToSize(5)
        DocsLogger.debug(
            "KEY_MEMORY",
            "appEnterBackground()",
            88,
            "",
            "trimTo:5M"
        )
    }

    fun trimOnLowMemory() {
        lruCache.trimToSize(5)
        DocsLogger.debug(
            "KEY_MEMORY",
            "onLowMemory()",
            95,
            "",
            "trimTo:5M"
        )
    }

    /**
     * Logs the device's available memory
     */
    fun checkDeviceMemory() {
        // The ActivityManager is fetched once and reused. If it is unavailable, memoryInfo keeps
        // the values it last held, and those are what get logged.
        if (activityManager == null) {
            activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        }
        activityManager?.getMemoryInfo(memoryInfo)
        // The byte counts are converted to megabytes by dividing by 2^20; nothing reads these
        // values except the log.
        val availableMems: Float = memoryInfo.availMem.toFloat() / 2.0.pow(20.0).toFloat()
        val totalMems: Float = memoryInfo.totalMem.toFloat() / 2.0.pow(20.0).toFloat()
        val percentAvail: Double = 100.0 * (availableMems / totalMems)
        val threshold: Float = memoryInfo.threshold.toFloat() / 2.0.pow(20.0).toFloat()
        val isLowMemory: Boolean = memoryInfo.lowMemory
        DocsLogger.debug(
            "KEY_MEMORY",
            "checkDeviceMemory()",
            70,
            "",
            "check device memory()," + "availableMems:" + availableMems +
                    ",totalMems = " + totalMems + ",percentAvail:" + percentAvail +
                    ",threshold:" + threshold + ",isLowMemory:" + isLowMemory
        )
    }

    companion object {

        private var instance: MemoryAdaptiveCache? = null

        @JvmStatic
        fun getOrCreate(context: Context): MemoryAdaptiveCache {
            // Creates the instance lazily; the context from the first call is kept and later
            // contexts are ignored.
            if (instance == null) instance = MemoryAdaptiveCache(context)
            return instance!!
        }

        @JvmStatic
        fun getMaxCacheSize(): Int {
            // Truncates the heap headroom to whole megabytes and reports 0 below 32. Example: 31.9
            // returns 0, and 40.5 returns 40.
            var size: Int = getProcessAvailableMemory().toInt()
            if (size < 32) {
                size = 0
            }
            return size
        }

        /**
         * Get the available memory of the current process
         *
         * @return Memory in Mb
         */
        fun getProcessAvailableMemory(): Float {
            val maxMbMemory: Float = Runtime.getRuntime().maxMemory().toFloat() / 2.0.pow(20.0)
                .toFloat()
            val totalMbMemory: Float =
                Runtime.getRuntime().totalMemory().toFloat() / 2.0.pow(20.0)
                    .toFloat()
            val freeMbMemory: Float =
                Runtime.getRuntime().freeMemory().toFloat() / 2.0.pow(20.0).toFloat()
            // Headroom is the heap limit minus the memory in use, which is allocated minus free.
            // Example: max 256, total 100 and free 40 give 256 - 60 = 196 MB.
            val realFreeMbMemory = maxMbMemory - (totalMbMemory - freeMbMemory)
            DocsLogger.debug(
                "KEY_MEMORY",
                "getProcessAvailableMemory()",
                47,
                "",
                "max = " + maxMbMemory.toString() + ", total = " +
                        totalMbMemory.toString() + "," +
                        "free:" + freeMbMemory + ",realFree:" + realFreeMbMemory
            )
            return realFreeMbMemory
        }
    }

}
