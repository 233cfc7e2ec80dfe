/*
 * Grid layout manager whose span size for each position is that item's display width, so a row
 * holds items whose widths sum to at most spanCount. Vertical scrolling can be switched off.
 */
package im.zego.zegodocs.layout

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

internal class VPLayoutManager(
    context: Context, spanCount: Int,
    private val itemDisplayInfos: List<LayoutHelper.ItemDisplayInfo>, private val displayStyle: Int
) : GridLayoutManager(context, spanCount) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions index itemDisplayInfos directly, so the list must match the adapter's
                // order and count.
                return getItems()[position].displaySize.width
            }
        }
    }

    fun getItems(): List<LayoutHelper.ItemDisplayInfo> {
        return itemDisplayInfos
    }

    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        this.scrollEnabled = enabled
    }

    override fun canScrollVertically(): Boolean {
        if (!scrollEnabled) return false
        return super.canScrollVertically()
    }
}
