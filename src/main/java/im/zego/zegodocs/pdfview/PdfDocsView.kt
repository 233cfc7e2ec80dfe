/*
 * Shows a paged document in a ScrollLayout, turning scroll offsets into percents and page numbers.
 * loadFile must run first: it creates the PageImageLoader, attaches a cache, wires the memory and
 * retry callbacks, builds the ScrollLayout, and then opens sub file 0 through switchSubFile. Each
 * switch sizes the view and installs a new VPLayoutManager and a PageItemAdapter, whose bitmaps
 * come from the loader. Position lives in the ScrollLayout's vertical offset, and a percent is
 * that offset divided by the page-size height. Visible-item refreshes and retries share one
 * timestamp that limits them to one per second.
 */
package im.zego.zegodocs.pdfview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.zego.zegodocs.IZegoDocsViewListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.cache.MemoryAdaptiveCache
import im.zego.zegodocs.layout.LayoutHelper
import im.zego.zegodocs.layout.PageImageLoader
import im.zego.zegodocs.layout.PageItemAdapter
import im.zego.zegodocs.layout.ScrollLayout
import im.zego.zegodocs.layout.VPLayoutManager
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage
import im.zego.zegodocs.sdk.util.DocsLogger

class PdfDocsView(
    context: Context,
    fileID: String,
    docType: Int,
    fileName: String?,
    docsSubFileArray: Array<ZegoDocsSubFile>
) : BaseDocsView(context, fileID, docType, fileName, docsSubFileArray) {
    private val fileType = "PDFFile"

    private var recyclerView: ScrollLayout? = null
    private var imageLoader: PageImageLoader? = null

    /**
     * Read only in loadFile, so a cache given through setImageCache after loading is not passed to
     * the current loader.
     */
    private var imageCache: BaseDocsView.BitmapCache? = null
    /**
     * Shared by refreshVisiblePages and retryFailedPosition, so a refresh can postpone a retry and
     * the other way round.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Holds the last target percent set by scrollToPercent or flipToPage, and 0 means none.
     * onTouch clears it on a finger down, so after a user drag loadDocs restores the measured
     * position instead.
     */
    private var scrollPercent = 0f
    /**
     * Kept here because each switchSubFile builds a new layout manager, which takes this value.
     */
    private var scrollEnabled = true

    private var viewListener: IZegoDocsViewListener? = null
    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null
    /**
     * Read only when switchSubFile builds the adapter, so a change shows after the next sub-file
     * switch or reload.
     */
    private var doublePageEnabled = true


    /**
     * The new scale goes to the loader first, so the throttled rebind of visible items requests
     * bitmaps at that scale.
     */
    override fun setScale(scale: Float) {
        imageLoader?.setOuterScale(scale)
        refreshVisiblePages()
    }

    fun isDoublePageEnabled(): Boolean {
        return doublePageEnabled
    }

    fun setDoublePageEnabled(enable: Boolean) {
        doublePageEnabled = enable
    }

    /**
     * Opens a sub file and rebuilds the layout manager and adapter for it. Errors are reported
     * through the listener: Internal when openSubFile fails, and SizeInvalid when the show width
     * is 0. On success it reports 0 and then the change in visible size.
     */
    private fun switchSubFile(
        index: Int,
        outerSize: ZegoSize,
        loadListener: IZegoDocsViewLoadListener?
    ) {
        DocsLogger.debug(
            "KEY_DOCSVIEW", "switchSubFile()", 60, documentId,
            "subFileIndex = $index, outerSize = $outerSize, mRecyclerView = $recyclerView, loadListener = $loadListener"
        )
        // Read before openSubFile replaces the layout, so the size callback can pass the previous
        // size; on the first load this is 0 x 0.
        val oldSize = layout?.showSize

        if (!openSubFile(index, outerSize)) {
            DocsLogger.error("KEY_ERROR", "switchSubFile()", 68, documentId, "pageInfo.isNullOrEmpty() ")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorInternal)
            return
        }

        val subFileLayout = layout!!
        val showSize = subFileLayout.showSize
        if (showSize.width == 0) {
            DocsLogger.error(
                "KEY_ERROR", "switchSubFile()", 76, documentId,
                "subFileLayout.getShowSize().width is 0, ZegoDocsViewErrorSizeInvalid"
            )
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorSizeInvalid)
            return
        }

        recyclerView?.run {
            run {
                // The view takes exactly the sub file's show size and is centred in its parent.
                val params = FrameLayout.LayoutParams(showSize.width, showSize.height)
                params.gravity = Gravity.CENTER
                layoutParams = params
                layoutSubFile = subFileLayout

                layoutManager = VPLayoutManager(
                    context,
                    showSize.width,
                    subFileLayout.itemDisplayInfos,
                    subFileLayout.displayStyle
                ).apply {
                    this.setScrollEnabled(this@PdfDocsView.scrollEnabled)
                    this.recycleChildrenOnDetach = true
                }
                // A new layout manager starts at the top, so the stored offset is cleared to keep
                // getVerticalPercent and getCurrentPage consistent with it.
                mVerticalScrollOffset = 0f
                val scrollOrientation = (layoutManager as GridLayoutManager).orientation
                // Split lines between pages are shown only for these document types and only when
                // the layout manager scrolls vertically.
                val isVerticalScroll =
                    scrollOrientation == RecyclerView.VERTICAL
                            && (docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeDOC
                            || docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeELS
                            || docType == ZegoDocsViewConstants.ZegoDocsViewFileTypePDF
                            || docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeTXT)
                // Double pages are used only when they are enabled and the document type scrolls
                // vertically.
                adapter = PageItemAdapter(
                    subFileLayout.itemDisplayInfos,
                    isDoublePageEnabled() && isVerticalScroll
                ).apply {

                    // The loader gets the sample size and this adapter before any item binds,
                    // because bound items ask the loader for bitmaps.
                    subFileLayout.getShowInSampleSize().let {
                        imageLoader?.run {
                            setInSampleSize(it, docType)
                            setAdapter(this@apply)
                        }
                    }
                    listener = PageBitmapProvider(this@PdfDocsView)
                }
                // Success is reported before the visible-size callback runs.
                loadListener?.onLoadFile(0)

                // notify about the new visible size
                val previousSize = Size(
                    oldSize?.width ?: 0,
                    oldSize?.height ?: 0
                )
                val newSize = Size(showSize.width, showSize.height)
                visibleSizeChangedListener?.onVisibleSizeChanged(previousSize, newSize)

                LayoutHelper.maxTextureSize.let { glMax ->
                    LayoutHelper.getMaxTileSize().let { bitmapMax ->
                        DocsLogger.debug("KEY_MEMORY", "CommonLayoutLine()", 150, "", "glMax:$glMax,bitmapMax:$bitmapMax")
                    }
                }
            }
        }
    }

    /**
     * Forwards each bitmap request to the view's current loader; after destroy clears the loader
     * it returns null.
     */
    private class PageBitmapProvider(private val docsView: PdfDocsView) : PageItemAdapter.ImageProvider {

        override fun onImageShown() {

        }

        override fun getPageBitmap(index: Int, unitPages: Int, ratio: Float): Bitmap? {
            return docsView.imageLoader?.requestImage(index, unitPages, ratio)
        }
    }

    override fun loadFile(
        outerSize: ZegoSize, authToken: String, maxBufferSize: Long,
        loadListener: IZegoDocsViewLoadListener?
    ) {
        // A new loader is made on every loadFile, bound to this document id, auth token and buffer
        // limit.
        imageLoader = PageImageLoader(documentId, authToken, maxBufferSize)
        // A cache supplied through setImageCache before loading takes precedence; otherwise
        // the loader builds its own from the application context.
        imageCache?.run {
            imageLoader?.setImageCache(this)
        } ?: let {
            imageLoader?.initImageCache(context.applicationContext)
        }

        imageLoader?.setListener(
            object : PageImageLoader.PageListener {
                // Empties the loader's cache when it reports that memory is short; pages can then
                // be requested again.
                override fun onMemoryExceeded() {
                    DocsLogger.debug(
                        "KEY_MEMORY", "onAvoidOOM()", 147, "",
                        "getFreeMemory: ${MemoryAdaptiveCache.getMaxCacheSize()}"
                    )
                    imageLoader!!.removeFromCache()
                }

                override fun onPieceNeeded(position: Int) {
                    // position 是显示item下标
                    // retry 相当于重新绑定item, 刷新指定item
                    recyclerView?.post {
                        retryFailedPosition(position)
                    }
                }
            })

        // Created after the loader is configured, because switchSubFile reads imageLoader when it
        // builds the adapter.
        recyclerView = ScrollLayout(context).also {
            it.initialize()
            it.scrollCompleteListener = scrollCompleteListener
            it.docScrollDefaultCallback = object : ScrollLayout.ScrollCallback {
                override fun onScroll(isScrollFinish: Boolean) {
                    viewListener?.onScroll(isScrollFinish)
                }

            }
        }
        // Sub file 0 is opened first; sheets can switch later through loadSubFile.
        switchSubFile(0, outerSize, loadListener)
    }

    /**
     * Reopens the current sub file at a new outer size and then scrolls back to a target percent.
     * The work is posted so it runs on the view's queue after work already pending.
     */
    override fun loadDocs(
        outerSize: ZegoSize,
        loadListener: IZegoDocsViewLoadListener?,
    ) {
        DocsLogger.debug(
            "KEY_DOCSVIEW", "reloadFile", 230, documentId,
            "outerSize = $outerSize, loadListener = $loadListener, mRecyclerView = $recyclerView"
        )
        // Measured before posting; the value measured when the post runs is used instead, unless
        // that value is 0.
        val oldPercent = getVerticalPercent()
        recyclerView?.post {
            val percent = getVerticalPercent()
            switchSubFile(currentSubFileIndex, outerSize, loadListener)
            // The choice runs scrollPercent if nonzero, then percent if nonzero, then oldPercent.
            // For example, with no pending target, 0.4 before posting and 0 after, the target is
            // 0.4, which becomes 0.4 × the new page height.
            val scrollTargetPercent = if (scrollPercent == 0f) {
                if (percent == 0f) {
                    oldPercent
                } else {
                    percent
                }
            } else {
                scrollPercent
            }

            DocsLogger.debug(
                "KEY_DOCSVIEW", "reloadFile postDelay", 261, documentId,
                "oldPercent:$oldPercent,scrollTargetPercent:$scrollPercent,oldPercent2：$percent,"
            )
            // A target of 0 needs no scroll, because the new layout manager already starts at the
            // top.
            if (scrollTargetPercent != 0f) {
                recyclerView?.scrollToOffset(scrollTargetPercent * getPageSize().height, false, null)
            }
        }
    }

    private fun getVerticalScrollOffset(): Float {
        return recyclerView?.run { mVerticalScrollOffset } ?: 0f
    }

    private fun getHorizontalScrollOffset(): Float {
        return recyclerView?.run { mHorizontalScrollOffset } ?: 0f
    }

    override fun isFullScreen(): Boolean {
        return recyclerView?.isFullScreen() ?: false
    }

    /**
     * With a page-size height of 4000, a percent of 0.25 scrolls to offset 1000; the percent is
     * kept for a later loadDocs.
     */
    override fun scrollToPercent(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?) {
        val offset = verticalPercent * getPageSize().height
        scrollPercent = verticalPercent
        recyclerView?.scrollToOffset(offset, false, scrollListener)
    }

    /**
     * A missing layout or an invalid page answers false at once. When no view exists yet, the
     * listener is not called.
     */
    override fun flipToPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        recyclerView?.run {
            if (layout != null && this.isPageValid(targetPage)) {
                val offset = this.getPagePosition(targetPage).toFloat()
                val percent =
                    if (getPageSize().height == 0) 0f else offset / getPageSize().height
                scrollPercent = percent
                scrollToOffset(offset, false, flipListener)
            } else {
                flipListener?.onScrollComplete(false)
            }
        }
    }

    /**
     * The step is ignored, and the call flips to the page.
     */
    override fun flipToPageStep(
        targetPage: Int,
        targetStep: Int,
        flipListener: IZegoDocsViewScrollCompleteListener?,
    ) {
        flipToPage(targetPage, flipListener)
    }

    override fun getVerticalPercent(): Float {
        val height = getPageSize().height
        return if (height == 0) 0f else getVerticalScrollOffset() / height
    }

    /**
     * Gives the page under the middle of the view. With offset 1000 and a maximum show height of
     * 800, the page is found at 1400. It throws before a layout exists.
     */
    override fun getCurrentPage(): Int {
        return getPageIndexAt((getVerticalScrollOffset() + layout!!.maxShowSize.height.toFloat() / 2).toInt())
    }

    override fun getCurrentPageAtTop(): Int {
        return getPageIndexAt(getVerticalScrollOffset().toInt())
    }

    /**
     * The rectangle spans the full maximum show width, from the current page's offset down to that
     * offset plus the page's height.
     */
    override fun getViewPage(): ZegoDocsViewPage {
        val page = getCurrentPage()
        val docsViewPage = ZegoDocsViewPage()
        val offset = layout!!.getPageOffset(page).toFloat()
        val left = 0f
        val right = layout!!.maxShowSize.width.toFloat()
        val bottom = offset + layout!!.getPageHeight(page)
        docsViewPage.setRect(RectF(left, offset, right, bottom))
        return docsViewPage
    }

    override fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
        scrollCompleteListener = listener
        recyclerView?.scrollCompleteListener = listener
    }

    override fun getView(): View? {
        return recyclerView
    }

    /**
     * Only sheet documents switch sub files; for other types the call does nothing and the
     * listener is not called.
     */
    override fun loadSubFile(
        sheetIndex: Int,
        outerSize: ZegoSize,
        loadListener: IZegoDocsViewLoadListener?,
    ) {
        if (isSheetType()) {
            switchSubFile(sheetIndex, outerSize, loadListener)
        }
    }

    /**
     * Marks every item valid or invalid and then rebinds all of them.
     */
    fun setPagesValid(valid: Boolean) {
        val adapter = recyclerView?.run {
            this.adapter as? PageItemAdapter
        }
        adapter?.setValid(valid)
        adapter?.notifyDataSetChanged()
    }

    private fun isSheetType(): Boolean {
        return docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeELS
    }

    /**
     * Only drops cached bitmaps; items are not rebound here.
     */
    override fun refresh() {
        imageLoader?.removeFromCache()
    }

    /**
     * A finger down drops any pending target, so the user's own position wins on the next reload.
     */
    override fun onTouch(ev: MotionEvent) {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            scrollPercent = 0f
        }
    }

    /**
     * Rebinds the visible items once more than 1000 ms have passed since the last refresh or
     * retry. Otherwise it reposts itself a second later, and each early call schedules its own
     * repost. For example, with the last refresh at 0, a call at 400 retries at 1400 and then
     * runs.
     */
    private fun refreshVisiblePages() {
        val now = System.currentTimeMillis()
        if (1000 < now - lastRefreshTime) {
            recyclerView?.run {
                // No layout manager when the load failed before one was set
                val layoutManager = this.layoutManager as? VPLayoutManager ?: return@run
                val index1 = layoutManager.findFirstVisibleItemPosition()
                val index2 = layoutManager.findLastVisibleItemPosition()
                (index1..index2).forEach {
                    // The payload 1 asks the adapter for a partial rebind of the item instead of a
                    // full one.
                    this.adapter?.notifyItemChanged(it, 1)
                }
            }
            // Stamped even when no layout manager exists, so the next call still waits a second.
            lastRefreshTime = now
        } else {
            recyclerView?.postDelayed({
                refreshVisiblePages()
            }, 1000)
        }
    }

    /**
     * Stored as well as applied, so that layout managers built later by switchSubFile get the same
     * setting.
     */
    override fun setScrollEnabled(enable: Boolean) {
        this.scrollEnabled = enable
        recyclerView?.run {
            (this.layoutManager as VPLayoutManager?)?.setScrollEnabled(this@PdfDocsView.scrollEnabled)
        }
    }

    override fun isFlipping(): Boolean {
        return layout?.isFlipLayout() ?: false
    }

    override fun isScrolling(): Boolean {
        return recyclerView?.let { it.scrollState != RecyclerView.SCROLL_STATE_IDLE } ?: false
    }

    /**
     * Reports whether the current layout manager can scroll vertically, and false before any view
     * or layout manager exists.
     */
    override fun isZoomed(): Boolean {
        return recyclerView?.layoutManager?.canScrollVertically() ?: false
    }

    /**
     * Rebinds one item under the same one-second throttle and timestamp as refreshVisiblePages,
     * reposting itself until the throttle allows it.
     */
    private fun retryFailedPosition(position: Int) {
        DocsLogger.debug("KEY_DOCSVIEW", "retryFailedPosition()", 206, documentId, "position = $position")
        val now = System.currentTimeMillis()
        if (1000 < now - lastRefreshTime) {
            recyclerView?.adapter?.notifyItemChanged(position, 1)
            lastRefreshTime = now
        } else {
            recyclerView?.postDelayed({
                retryFailedPosition(position)
            }, 1000)
        }
    }

    /**
     * Detaches the listener and cache from the loader before dropping it. The ScrollLayout is
     * kept, so getView still returns it.
     */
    override fun destroy() {
        imageLoader?.removeFromCache()
        imageLoader?.setListener(null)
        imageLoader?.setImageCache(null)
        imageLoader?.clearRegionDecoder()
        imageLoader = null
        imageCache = null
    }

    /**
     * Affects only the current ScrollLayout: before loadFile the call has no effect, and the next
     * loadFile installs its own callback that forwards to viewListener.
     */
    fun setScrollDefaultCallback(callback: ScrollLayout.ScrollCallback?) {
        DocsLogger.debug("KEY_DOCSVIEW", "setScrollDefaultCallback()", 131, documentId, "callback = $callback")
        recyclerView?.docScrollDefaultCallback = callback
    }

    fun setImageCache(cache: BaseDocsView.BitmapCache) {
        imageCache = cache
    }

    /**
     * The scroll callback reads viewListener each time it fires, so the listener can be set before
     * or after loading.
     */
    override fun setListener(listener: IZegoDocsViewListener?) {
        viewListener = listener
    }
}
