/*
 * Builds one page cell: a 14 dp loading indicator centred under a full-size, centre-cropped image,
 * plus the inherited split line. Both views are created in init, before the adapter reads them.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

internal class ImagePageView(context: Context) : SplitLineFrameLayout(context) {

    internal lateinit var loadingView: LoadingView

    internal lateinit var imageView: ImageView

    /**
     * Order matters in a FrameLayout: the image, added after the indicator, draws over it, and the
     * split line is attached last.
     */
    init {
        addLoadingView(context, this)
        addImageView(context, this)
        attachSplitLine(context, this)
    }

    private fun addLoadingView(context: Context, parent: ViewGroup) {
        loadingView = LoadingView(context)
        val params = FrameLayout.LayoutParams(LayoutHelper.dpToPx(context, 14f), LayoutHelper.dpToPx(context, 14f))
        params.gravity = Gravity.CENTER
        parent.addView(loadingView, params)
    }

    private fun addImageView(context: Context, parent: ViewGroup) {
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parent.addView(imageView, params)
    }
}
