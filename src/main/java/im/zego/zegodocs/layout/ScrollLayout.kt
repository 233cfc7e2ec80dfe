/*
 * Shows one sub-file's pages and keeps its own scroll position by summing the dx and dy that each
 * onScrolled reports, once initialize has added that listener. scrollToOffset clamps a target to
 * the content, defers it until the next layout when there is none yet, and otherwise scrolls at
 * once or smoothly. An instant scroll is reported before the call returns; a smooth one is
 * reported from onScrollStateChanged when the view goes idle. Each result goes to the per-call
 * listener and then to scrollCompleteListener, while docScrollDefaultCallback hears when movement
 * starts and stops.
 */
package im.zego.zegodocs.layout

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The RecyclerView that shows the pages of one sub-file. It keeps how far its content is
 * scrolled, in the pixels of the SubFileLayout's page offsets and content size.
 */
class ScrollLayout(context: Context) : RecyclerView(context) {

    /**
     * Told true when a drag or smooth scroll starts moving and false once scrolling settles or an
     * instant scroll ends.
     */
    interface ScrollCallback {
        fun onScroll(isScrollFinish: Boolean)
    }

    /**
     * Running sums of every dy and dx since initialize; scrollToOffset works out its delta from
     * the vertical one.
     */
    var mVerticalScrollOffset = 0f
    var mHorizontalScrollOffset = 0f
    var layoutSubFile: SubFileLayout? = null
    var docScrollDefaultCallback: ScrollCallback? = null
    var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null

    /** A scroll asked for before the content was laid out, run after the next layout. */
    private var pendingOffset: Float? = null
    /**
     * Listener of the deferred scroll; both pending fields are replaced by a later call, so only
     * the latest listener hears.
     */
    private var pendingListener: IZegoDocsViewScrollCompleteListener? = null
    /** The listener of a smooth scroll, told when the scroll settles. */
    private var smoothListener: IZegoDocsViewScrollCompleteListener? = null
    /**
     * Where the pending smooth scroll should stop; compared with the offset when scrolling goes
     * idle.
     */
    private var smoothTarget = 0f

    /**
     * Call once before scrolling: without the listener the offsets stay 0 and smooth scrolls are
     * never reported.
     */
    fun initialize() {
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                mHorizontalScrollOffset += dx
                mVerticalScrollOffset += dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The smooth listener is cleared before it is told, so it can start another
                // scroll; a stop within 1 px counts as success, e.g. target 600 reached at 599.6.
                if (newState == SCROLL_STATE_IDLE) {
                    docScrollDefaultCallback?.onScroll(false)
                    smoothListener?.let {
                        smoothListener = null
                        completeScroll(it, abs(mVerticalScrollOffset - smoothTarget) < 1f)
                    }
                } else if (newState == SCROLL_STATE_DRAGGING || smoothListener != null) {
                    docScrollDefaultCallback?.onScroll(true)
                }
            }
        })
    }

    /**
     * Scrolls until the vertical offset is [offset], kept within the content, then tells the
     * listener true, or false where it cannot.
     */
    fun scrollToOffset(offset: Float, smooth: Boolean, listener: IZegoDocsViewScrollCompleteListener?) {
        // Without a sub-file or layout manager there is nothing to scroll, and both listeners hear
        // false at once.
        val subFile = layoutSubFile
        if (subFile == null || layoutManager == null) {
            completeScroll(listener, false)
            return
        }
        // Clamps to 0..content minus shown height: content 1000 and shown 500 give max 500, so 700
        // becomes 500 and -20 becomes 0; content shorter than the view gives 0.
        val maxOffset = max(0, subFile.contentSize.height - subFile.showSize.height).toFloat()
        val target = min(max(offset, 0f), maxOffset)
        // With no children or a layout pending, the scroll waits for onLayout, which replays it
        // without animation.
        if (childCount == 0 || isLayoutRequested) {
            pendingOffset = target
            pendingListener = listener
            return
        }
        // Rounded because scrolls move whole pixels, e.g. target 500 from offset 120.4 gives 380.
        val delta = Math.round(target - mVerticalScrollOffset)
        if (smooth && delta != 0) {
            smoothTarget = target
            smoothListener = listener
            smoothScrollBy(0, delta)
            return
        }
        // scrollBy reports through onScrolled before returning, so the offset is current for the
        // check below; a scroll stopped short at the content's end reports false.
        if (delta != 0) {
            docScrollDefaultCallback?.onScroll(true)
            scrollBy(0, delta)
            docScrollDefaultCallback?.onScroll(false)
        }
        completeScroll(listener, abs(mVerticalScrollOffset - target) < 1f)
    }

    /**
     * The per-call listener hears first, then the view-wide one, both with the same result.
     */
    private fun completeScroll(listener: IZegoDocsViewScrollCompleteListener?, success: Boolean) {
        listener?.onScrollComplete(success)
        scrollCompleteListener?.onScrollComplete(success)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val offset = pendingOffset ?: return
        val listener = pendingListener
        // Cleared before posting, so another layout while the post waits does not replay the
        // scroll twice.
        pendingOffset = null
        pendingListener = null
        // Posted to run after this layout pass; if the view still has no children it defers again.
        post { scrollToOffset(offset, false, listener) }
    }

    /**
     * Pages are numbered from 1; with no sub-file the count is 0 and every page is invalid.
     */
    fun isPageValid(page: Int): Boolean {
        val count = layoutSubFile?.pageCount ?: 0
        return page in 1..count
    }

    /**
     * Page offset in the same pixels as mVerticalScrollOffset, or 0 with no sub-file.
     */
    fun getPagePosition(page: Int): Int {
        return layoutSubFile?.getPageOffset(page) ?: 0
    }

    /**
     * Full screen when the shown height has reached the largest height the sub-file can be shown
     * at.
     */
    fun isFullScreen(): Boolean {
        val subFile = layoutSubFile ?: return false
        return subFile.showSize.height == subFile.maxShowSize.height
    }
}
