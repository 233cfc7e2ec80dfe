/*
 * Wraps a BitmapLruCache fixed at 30 MB and forwards each BitmapCache call to it directly, with no
 * resizing, memory callbacks or logging.
 */
package im.zego.zegodocs.cache

import android.graphics.Bitmap
import im.zego.zegodocs.pdfview.BaseDocsView

internal class SimpleImageCache : BaseDocsView.BitmapCache {

    private var cache = BitmapLruCache(30)

    override fun getBitmap(key: String): Bitmap? {
        return cache.get(key)
    }

    override fun putBitmap(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    override fun removeBitmap(key: String) {
        cache.remove(key)
    }

    override fun removeBitmapsByPrefix(keyPrefix: String) {
        cache.removeWithPrefix(keyPrefix)
    }
}
