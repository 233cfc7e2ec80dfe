/*
 * Binds a precomputed list of display items to RecyclerView cells. Page and rect items get an
 * ImagePageView whose bitmap comes from the ImageProvider listener, and every other type gets a
 * BottomSplitLineLayout placeholder. A full bind sizes the cell, loads its image and sets its
 * split line. A bind with payloads only reloads the image. Calling setValid(false) turns loading
 * off so that bound page cells are blanked instead.
 */
package im.zego.zegodocs.layout

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import im.zego.zegodocs.sdk.util.DocsLogger

internal class PageItemAdapter(
    val itemDisplayList: List<LayoutHelper.ItemDisplayInfo>,
    val needsDisplaySplitLine: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val tag = "VPAdapter"

    // When false, bound pages get their bitmaps cleared instead of loaded
    private var valid = true

    interface ImageProvider {

        /**
         * Returns null when no bitmap is ready yet; the cell then shows its loading indicator
         * until a later bind supplies one.
         */
        fun getPageBitmap(position: Int, vPageNumber: Int, rate: Float): Bitmap?

        fun onImageShown()
    }

    var listener: ImageProvider? = null

    internal class ImagePageViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    internal class PlaceholderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return itemDisplayList.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemDisplayList[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Page and rect types share one view class, and any other type value falls through to
            // the placeholder.
            LayoutHelper.TYPE_PAGE, LayoutHelper.TYPE_RECT -> {
                val page = ImagePageView(parent.context)
                page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                ImagePageViewHolder(page)
            }

            else -> {
                val page = BottomSplitLineLayout(parent.context)
                page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                PlaceholderViewHolder(page)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        applySize(holder, position, item)
        updateImage(holder, position, item)
        updateSplitLine(holder, position, item)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Empty payloads mean a full rebind. Any payload, whatever its content, only refreshes the
        // image, so size and split line stay as last bound.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val item = getItem(position)
            updateImage(holder, position, item)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        val view = holder.itemView
        if (view is ImagePageView) {
            // Stops a reused cell from showing the previous page's image before its next bind.
            view.imageView.setImageBitmap(null)
        }
    }

    private fun updateSplitLine(holder: RecyclerView.ViewHolder, position: Int, item: LayoutHelper.ItemDisplayInfo) {
        val splitLine = (holder.itemView as SplitLineFrameLayout).splitLine
        // The line is visible only when the adapter enables it and the item sits at a page bottom.
        // INVISIBLE keeps the line's space in the layout.
        if (needsDisplaySplitLine && item.isAtPageBottom) {
            splitLine.visibility = View.VISIBLE
        } else {
            splitLine.visibility = View.INVISIBLE
        }
    }

    fun getItem(position: Int): LayoutHelper.ItemDisplayInfo {
        return itemDisplayList[position]
    }

    private fun applySize(holder: RecyclerView.ViewHolder, position: Int, item: LayoutHelper.ItemDisplayInfo) {
        val params = holder.itemView.layoutParams
        params.width = item.displaySize.width
        params.height = item.displaySize.height
        // Reassigning the params makes the view request a new layout at the item's pixel size.
        holder.itemView.layoutParams = params
    }

    private fun updateImage(holder: RecyclerView.ViewHolder, position: Int, item: LayoutHelper.ItemDisplayInfo) {
        val type = item.type
        if (valid) {
            if (type == LayoutHelper.TYPE_PAGE || type == LayoutHelper.TYPE_RECT) {
                // The cast is chosen by type, so an item whose type disagrees with its class
                // throws ClassCastException.
                val vPageNumber = if (type == LayoutHelper.TYPE_PAGE) (item as LayoutHelper.PageDisplayInfo).virtualPageNumber else (item as LayoutHelper.RectDisplayInfo).virtualPageNumber
                val itemView = holder.itemView as ImagePageView
                // With no listener the bitmap is null, so the cell stays in its loading state.
                val bitmap = listener?.getPageBitmap(position, vPageNumber, item.scaleRatio)

                DocsLogger.debug(
                    "KEY_DOCSVIEW", "updateImage()", 110, "",
                    "updateImage position = $position, vPageNumber = $vPageNumber,bitmap:$bitmap"
                )
                if (bitmap != null) {
                    itemView.imageView.setImageBitmap(bitmap)
                    itemView.loadingView.visibility = View.INVISIBLE
                    // Fires on every bind that finds a bitmap, including payload-only rebinds.
                    listener?.onImageShown()
                } else {
                    // The image view keeps whatever it already holds, which after recycling is
                    // nothing.
                    itemView.loadingView.visibility = View.VISIBLE
                }
            }
        } else {
            if (type == LayoutHelper.TYPE_PAGE || type == LayoutHelper.TYPE_RECT) {
                val itemView = holder.itemView as ImagePageView
                itemView.imageView.setImageBitmap(null)
            }
        }
    }

    /**
     * Affects only later binds; shown cells keep their bitmaps until they are rebound.
     */
    fun setValid(valid: Boolean) {
        this.valid = valid
    }
}
