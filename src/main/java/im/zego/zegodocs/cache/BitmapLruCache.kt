/*
 * An LRU cache of bitmaps keyed by string, with capacity counted in whole megabytes of estimated
 * pixel memory and bulk removal of every key that shares a prefix.
 */
package im.zego.zegodocs.cache

import android.graphics.Bitmap
import androidx.collection.LruCache
import kotlin.math.ceil
import kotlin.math.pow

internal class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    /**
     * Truncates to whole megabytes, so a bitmap under 1 MB weighs 0 and does not count against
     * maxSize. A 1000x1000 ARGB bitmap weighs 3.
     */
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        return getBitmapSizeMb(bitmap).toInt()
    }

    fun removeWithPrefix(prefix: String) {
        // Walks a copy of the entries, so removing keys does not change the collection being
        // iterated.
        val keys = this.snapshot().keys
        for (key in keys) {
            if (key.startsWith(prefix)) {
                this.remove(key)
            }
        }
    }

    companion object {

        private val TAG = "VPLruCache"

        /**
         * @param bitmap The bitmap
         * @return size in Mb
         */
        @JvmStatic
        fun getBitmapSizeMb(bitmap: Bitmap): Float {
            // The memory size of 4 bytes per pixel, 2 for RGB_565
            var bp = 4
            // Every config other than RGB_565 is counted at 4 bytes per pixel.
            if (bitmap.config == Bitmap.Config.RGB_565) bp = 2
            return ceil(bitmap.width.toFloat() * bitmap.height * bp) / 2.0.pow(20.0).toFloat()
        }

    }

}
