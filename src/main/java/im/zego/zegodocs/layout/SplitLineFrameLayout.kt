/*
 * Frame layout that can add a black, 1 dp high, full-width line pinned to the bottom of a
 * container.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

open class SplitLineFrameLayout(context: Context): FrameLayout(context) {
    /**
     * lateinit, so reading it before attachSplitLine throws; each call adds another line and keeps
     * only the newest here.
     */
    lateinit var splitLine: View
    fun attachSplitLine(context: Context, container: ViewGroup) {
        splitLine = View(context)
        splitLine.setBackgroundColor(Color.BLACK)
        val lp = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx(context, 1.0f)
        )
        lp.gravity = Gravity.BOTTOM
        container.addView(splitLine, lp)
    }
}
