/*
 * Checks that bitmap cache entries are weighed in whole megabytes, that the least recently used
 * ones go first when the limit is passed, that a key prefix removes a whole file's pages, and that
 * the memory-adaptive cache holds 72 MB and trims when the app is hidden.
 */
package im.zego.zegodocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import im.zego.zegodocs.cache.BitmapLruCache;
import im.zego.zegodocs.cache.MemoryAdaptiveCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    /**
     * Rows are chosen so the bitmap is exactly mb MiB: for mb 3 in RGB_565, 1536 rows of 1024
     * pixels at 2 bytes each.
     */
    static Bitmap megabytes(int mb, Bitmap.Config config) {
        int bytesPerPixel = config == Bitmap.Config.RGB_565 ? 2 : 4;
        return Bitmap.createBitmap(1024, 256 * mb * 4 / bytesPerPixel, config);
    }

    @Test
    public void entriesAreSizedInWholeMegabytes() {
        assertEquals(4f, BitmapLruCache.getBitmapSizeMb(megabytes(4, Bitmap.Config.ARGB_8888)), 0f);
        assertEquals(3f, BitmapLruCache.getBitmapSizeMb(megabytes(3, Bitmap.Config.RGB_565)), 0f);
        // Capacity 10 MB: the third 4 MB entry makes 12, so the oldest, a_1, goes; dropping the a_
        // prefix then leaves b_1, 4 MB.
        BitmapLruCache cache = new BitmapLruCache(10);
        cache.put("a_1", megabytes(4, Bitmap.Config.ARGB_8888));
        cache.put("a_2", megabytes(4, Bitmap.Config.ARGB_8888));
        cache.put("b_1", megabytes(4, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("a_1"));
        cache.removeWithPrefix("a_");
        assertEquals(4, cache.size());
    }

    @Test
    public void adaptiveCacheKeeps72MegabytesAndTrimsWhenHidden() {
        Application app = RuntimeEnvironment.getApplication();
        MemoryAdaptiveCache cache = new MemoryAdaptiveCache(app);
        // Twenty 4 MB bitmaps make 80 MB; keeping 72 drops the two oldest, f_0 and f_1, so f_2 is
        // the oldest left.
        for (int i = 0; i < 20; i++) {
            cache.putBitmap("f_" + i, megabytes(4, Bitmap.Config.ARGB_8888));
        }
        assertNull(cache.getBitmap("f_1"));
        assertNotNull(cache.getBitmap("f_2"));
        cache.putBitmap("g_0", megabytes(1, Bitmap.Config.ARGB_8888));
        // The hidden-UI trim is expected to drop f_19 while keeping g_0, the entry put last.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(cache.getBitmap("f_19"));
        assertNotNull(cache.getBitmap("g_0"));
    }
}
