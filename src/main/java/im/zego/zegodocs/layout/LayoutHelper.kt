/*
 * Supplies device limits and the building blocks for laying out document pages. maxTextureSize is
 * queried once, on first use of the object, through a temporary offscreen EGL context, while
 * getMaxTileSize derives a square side from the platform's maximum bitmap byte count.
 * ItemDisplayInfo and its page, rect and fill subclasses describe each strip to be drawn, and the
 * two centering helpers pad a list of them with fill strips so content sits in the middle of the
 * show area. Screen size and dp conversion read the given Context's display metrics.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES10
import android.util.Size
import android.util.TypedValue
import im.zego.zegodocs.sdk.ZegoSize
import kotlin.math.sqrt

object LayoutHelper {

    private const val TYPE_UNKNOWN = 4

    const val STYLE_FILL_WIDTH = 1
    const val STYLE_FILL_WIDTH_FLIP = 2
    const val STYLE_FILL_HEIGHT_FLIP = 3
    const val STYLE_UNDEFINED = 4
    const val STYLE_DYNAMIC_H5 = 5

    const val TYPE_PAGE = 1
    const val TYPE_RECT = 2
    const val TYPE_FILL = 3
    var maxScaleFactor = 3f

    /**
     * Evaluated during object initialization, so the EGL work below runs on whichever thread first
     * touches LayoutHelper.
     */
    val maxTextureSize: Int = queryMaxTextureSize()

    /**
     * get maximum texture size of this device
     *
     * @return max texture size
     */
    private fun queryMaxTextureSize(): Int {
        // Stays 0 when no config matches, so callers get 0 instead of an exception.
        var maxSize = 0
        val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configAttribs = intArrayOf(
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        EGL14.eglChooseConfig(
            eglDisplay,
            configAttribs,
            0,
            configs,
            0,
            configs.size,
            configCount,
            0
        )
        if (configCount[0] > 0) { //创建一个虚拟的surface
            val config = configs[0]
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
            )
            // A tiny pbuffer surface is enough here: it exists only so a context can be made
            // current, which the GL query needs.
            val eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config, surfaceAttribs, 0)
            //创建一个EGL上下文
            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
            )
            val context = EGL14.eglCreateContext(
                eglDisplay,
                config,
                EGL14.EGL_NO_CONTEXT,
                contextAttribs,
                0
            )
            //绑定上下文
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, context)
            val maxSizeArray = IntArray(1)
            //查询最大纹理
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSizeArray, 0)
            maxSize = maxSizeArray[0]
            //取消上下文的绑定
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            // Unbinding first, then destroying surface and context, releases everything created
            // here before the display is terminated.
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglDestroyContext(eglDisplay, context)
        }
        EGL14.eglTerminate(eglDisplay)
        return maxSize
    }

    /**
     * 读取 DisplayListCanvas 的最大位图大小
     *
     * @return max bitmap size
     */
    private fun queryMaxBitmapSize(): Int {
        // Fallback byte count kept when the reflective lookup fails, since every exception below
        // is swallowed.
        var maxTileSize = 100 * 1024 * 1024 // in case access private error
        try {
            val clazz = Class.forName("android.view.DisplayListCanvas")
            val field = clazz.getDeclaredField("MAX_BITMAP_SIZE")
            if (field != null) {
                field.isAccessible = true
                maxTileSize = field.getInt(clazz)
            }
        } catch (e: Exception) {
        }
        return maxTileSize
    }

    fun getMaxTileSize(): Int {
        // Treats the byte limit as 4 bytes per pixel and takes the side of a square that fits;
        // with the fallback, 104857600 / 4 = 26214400 pixels gives a side of 5120.
        return sqrt(queryMaxBitmapSize() / 4.0).toInt()
    }

    fun getScreenSize(context: Context): Size {
        return Size(
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels
        )
    }

    fun dpToPx(context: Context, dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dpValue,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Base description of one laid-out strip; type is TYPE_PAGE, TYPE_RECT or TYPE_FILL, and
     * scaleRatio defaults to 1 for strips that do not map back to an original page.
     */
    open class ItemDisplayInfo(
        val type: Int,
        open var displaySize: ZegoSize,
        open val isAtPageBottom: Boolean,
        open val backgroundColor: Int
    ) {
        open val scaleRatio: Float
            get() = 1.0f

        var index = 0
    }

    class PageDisplayInfo(
        override var displaySize: ZegoSize,
        override val isAtPageBottom: Boolean,
        override val backgroundColor: Int,
        val virtualPageNumber: Int,
        val orgSize: ZegoSize
    ) : ItemDisplayInfo(TYPE_PAGE, displaySize, isAtPageBottom, backgroundColor) {

        /**
         * Display width over original width: a 2160-wide page shown 1080 wide gives 0.5; toFloat
         * keeps the division from truncating.
         */
        override val scaleRatio: Float
            get() = displaySize.width.toFloat() / orgSize.width
    }

    class RectDisplayInfo(
        override var displaySize: ZegoSize,
        override val isAtPageBottom: Boolean,
        override val backgroundColor: Int,
        val virtualPageNumber: Int,
        val rect: Rect
    ) : ItemDisplayInfo(TYPE_RECT, displaySize, isAtPageBottom, backgroundColor)

    class FillDisplayInfo(
        override var displaySize: ZegoSize,
        override val isAtPageBottom: Boolean,
        override val backgroundColor: Int
    ) : ItemDisplayInfo(TYPE_FILL, displaySize, isAtPageBottom, backgroundColor)

    fun createFillDisplayInfo(
        w: Int, displayHeight: Int,
        isBottom: Boolean,
        flipBackgroundColor: Int
    ): ItemDisplayInfo {
        return FillDisplayInfo(ZegoSize(w, displayHeight), isBottom, flipBackgroundColor)
    }

    /**
     * Adds black strips left and right of content displayWidth wide, inserting the left one at
     * index 0 and appending the right one so list order matches screen order. Odd space goes
     * right: showWidth 1000 and displayWidth 801 give 99 left and 100 right. The return always
     * equals showSize.width because rightSpace is the remainder; when content is wider, both
     * spaces are zero or negative and no strip is added.
     */
    fun addHorizontalCentering(
        itemDisplayInfos: ArrayList<ItemDisplayInfo>,
        displayWidth: Int, displayHeight: Int,
        showSize: ZegoSize, isBottom: Boolean
    ): Int {
        val showWidth = showSize.width
        val leftSpace = (showWidth - displayWidth) / 2
        val rightSpace = showWidth - leftSpace - displayWidth
        if (leftSpace > 0) {
            val leftFillDisplayInfo =
                createFillDisplayInfo(leftSpace, displayHeight, isBottom, Color.BLACK)
            itemDisplayInfos.add(0, leftFillDisplayInfo)
        }
        if (rightSpace > 0) {
            val rightFillDisplayInfo =
                createFillDisplayInfo(rightSpace, displayHeight, isBottom, Color.BLACK)
            itemDisplayInfos.add(rightFillDisplayInfo)
        }
        return displayWidth + (leftSpace + rightSpace)
    }

    /**
     * Vertical counterpart using white strips spanning the full show width; the top strip is never
     * marked as bottom and the bottom strip always is. The return equals showSize.height, and
     * showHeight 801 in a 1000-high area yields 99 above and 100 below.
     */
    fun addVerticalCentering(
        itemDisplayInfos: ArrayList<ItemDisplayInfo>, showHeight: Int, showSize: ZegoSize
    ): Int {
        val topSpace = (showSize.height - showHeight) / 2
        val bottomSpace = showSize.height - topSpace - showHeight

        if (topSpace > 0) {
            val topFillDisplayInfo =
                createFillDisplayInfo(showSize.width, topSpace, false, Color.WHITE)
            itemDisplayInfos.add(0, topFillDisplayInfo)
        }
        if (bottomSpace > 0) {
            val bottomFillDisplayInfo =
                createFillDisplayInfo(showSize.width, bottomSpace, true, Color.WHITE)
            itemDisplayInfos.add(bottomFillDisplayInfo)
        }
        return showHeight + (topSpace + bottomSpace)
    }
}
