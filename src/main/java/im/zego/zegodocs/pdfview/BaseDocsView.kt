/*
 * Shared base for document views: it holds the sub files of one document, builds a SubFileLayout
 * for the selected sub file, and answers page, size and thumbnail queries from that layout and the
 * sub file data. openSubFile must succeed before the layout-backed getters return real values;
 * until then they fall back to zero or ZegoSize.current. Subclasses supply rendering, loading,
 * scrolling and flipping through the abstract and open members.
 */
package im.zego.zegodocs.pdfview

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import android.view.MotionEvent
import android.view.View
import im.zego.zegodocs.IZegoDocsViewListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.IZegoDocsViewVisibleSizeChangedListener
import im.zego.zegodocs.layout.SubFileLayout
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage
import im.zego.zegodocs.sdk.util.DocsLogger

/** Base class of the docs views. */
abstract class BaseDocsView(
    val context: Context,
    val fileID: String,
    val docType: Int,
    val fileName: String?,
    val docsSubFileArray: Array<ZegoDocsSubFile>
) {

    val documentId: String
        get() {
            return fileID
        }

    val docTypeId: Int
        get() {
            return docType
        }

    val displayName: String?
        get() {
            return fileName
        }

    /**
     * Index into docsSubFileArray. Within this class only openSubFile changes it, after
     * validation, and getPageNotes and thumbnailUrls read it.
     */
    var currentSubFileIndex = 0

    /**
     * Null until openSubFile succeeds; each successful call replaces it with a new layout.
     */
    var layout : SubFileLayout? = null

    var visibleSizeChangedListener: IZegoDocsViewVisibleSizeChangedListener? = null

    interface BitmapCache {
        fun getBitmap(key: String): Bitmap?
        fun putBitmap(key: String, bitmap: Bitmap)
        fun removeBitmap(key: String)
        fun removeBitmapsByPrefix(keyPrefix: String)
    }

    abstract fun getView(): View?
    abstract fun isFullScreen(): Boolean
    open fun setListener(listener: IZegoDocsViewListener?) {}
    open fun setScrollEnabled(enable: Boolean) {}
    abstract fun loadFile(
        outerSize: ZegoSize,
        authToken: String,
        maxBufferSize: Long,
        loadListener: IZegoDocsViewLoadListener?
    )

    open fun loadSubFile(
        sheetIndex: Int,
        outerSize: ZegoSize,
        loadListener: IZegoDocsViewLoadListener?
    ) {
    }

    abstract fun loadDocs(outerSize: ZegoSize, loadListener: IZegoDocsViewLoadListener?)
    open fun getViewPage(): ZegoDocsViewPage {
        return ZegoDocsViewPage()
    }

    open fun setScale(scale: Float) {}
    abstract fun scrollToPercent(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?)
    abstract fun flipToPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?)
    abstract fun flipToPageStep(targetPage: Int, targetStep: Int, flipListener: IZegoDocsViewScrollCompleteListener?)
    abstract fun getVerticalPercent(): Float
    abstract fun getCurrentPage(): Int
    abstract fun getCurrentPageAtTop(): Int
    abstract fun refresh()
    abstract fun isFlipping(): Boolean
    abstract fun isZoomed(): Boolean
    open fun onTouch(ev: MotionEvent) {}
    open fun isScrolling(): Boolean = false
    abstract fun destroy()
    abstract fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener)


    /**
     * Returns false and leaves the index and layout unchanged for an out-of-range index or a sub
     * file with null or empty pages. Otherwise it records the index, then sums the pages of all
     * earlier sub files into a page offset, counting null pages as 0. With sub files of 3 and 5
     * pages, opening index 2 gives an offset of 8. The new SubFileLayout runs calculateBasicInfo
     * with the outer size before rebuildItemDisplayInfos with the offset.
     */
    fun openSubFile(subFileIndex: Int, outerSize: ZegoSize): Boolean {
        if (subFileIndex < 0 || subFileIndex >= docsSubFileArray.size) {
            DocsLogger.error(
                "KEY_ERROR", "switchSubFile()",
                60, documentId,
                "size:" + docsSubFileArray.size + ",sheetIndex wrong"
            )
            return false
        }
        val docsSubFile = docsSubFileArray[subFileIndex]
        val pageInfo = docsSubFile.pages
        if (pageInfo == null || pageInfo.isEmpty()) {
            DocsLogger.error(
                "KEY_ERROR", "loadFilesInner()",
                32, documentId,
                "pageInfo.isNullOrEmpty() "
            )
            return false
        }
        currentSubFileIndex = subFileIndex

        var outerPageOffset = 0
        for (i in 0 until subFileIndex) {
            val subFile = docsSubFileArray[i]
            outerPageOffset += subFile.pages?.size ?: 0
        }
        val subFileLayout = SubFileLayout(documentId, docType, docsSubFile).apply {
            calculateBasicInfo(outerSize)
            rebuildItemDisplayInfos(outerPageOffset)
        }
        this.layout = subFileLayout
        return true
    }

    /**
     * Counts the pages of the opened sub file via the layout; returns 0 before openSubFile
     * succeeds.
     */
    fun getPageCount(): Int {
        return layout?.pageCount ?: 0
    }

    /**
     * pageNum is 1-based within the current sub file. Zero, negative or past-the-end numbers
     * return null, as do an empty array and a sub file without pages.
     */
    fun getPageNotes(pageNum: Int): String? {
        if (docsSubFileArray.isEmpty()) return null
        val curSubFile = docsSubFileArray[currentSubFileIndex]
        val pagesInfo = curSubFile.pages
        if (pagesInfo == null || pagesInfo.isEmpty()) return null
        if (pageNum < 1 || pageNum > pagesInfo.size) return null
        return pagesInfo[pageNum - 1].pageData
    }

    /**
     * Rebuilt on every read from the current sub file's pages, in page order. It is empty when
     * there are no sub files or no pages.
     */
    val thumbnailUrls: ArrayList<String>
        get() {
            val mUrlInfoList = ArrayList<String>()
            DocsLogger.debug(
                "KEY_DOCSVIEW", "getThumbnailUrlList()",
                100, documentId, "docsSubFileArray size:" + docsSubFileArray.size + " , docType:" + docType
            )
            if (docsSubFileArray.isEmpty()) return mUrlInfoList
            val subFileInfo = docsSubFileArray[currentSubFileIndex]
            val singleSheetPPtInfos = subFileInfo.pages
            if (singleSheetPPtInfos == null || singleSheetPPtInfos.isEmpty()) return ArrayList()

            for (curPage in singleSheetPPtInfos) {
                mUrlInfoList.add(curPage.thumbnailUrl)
            }
            return mUrlInfoList
        }

    fun getPageSize(): Size {
        // Without a layout, ZegoSize.current supplies the size.
        val pageSize = layout?.contentSize ?: ZegoSize.current
        return Size(pageSize.width, pageSize.height)
    }

    fun getShowSize(): Size {
        val pageSize = layout?.showSize ?: ZegoSize.current
        return Size(pageSize.width, pageSize.height)
    }

    fun getAspectRatio(): Float {
        val showSize = layout?.showSize ?: ZegoSize.current
        // This is float division, so a zero height yields infinity or NaN instead of throwing.
        return showSize.width * 1f / showSize.height
    }

    /**
     * Names come in array order, one per sub file, whether or not that sub file has pages.
     */
    fun getSubFileNames(): ArrayList<String> {
        val subFileNames = ArrayList<String>(0)
        for (sheet in docsSubFileArray) {
            subFileNames.add(sheet.fileName)
        }
        return subFileNames
    }

    /**
     * Delegates to the layout; without one the result is 0.
     */
    fun getPageIndexAt(verticalOffset: Int): Int {
        return layout?.getPageIndexAt(verticalOffset) ?: 0
    }

    fun getActiveSubFileIndex(): Int {
        return currentSubFileIndex
    }

    /**
     * Delegates to layout.getPagePosition; without a layout the result is 0f.
     */
    fun getPagePositionAt(offsetY: Int): Float {
        return layout?.getPagePosition(offsetY) ?: 0f
    }
}
