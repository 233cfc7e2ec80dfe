/*
 * Hosts one document page view at a time inside a FrameLayout and passes most queries, navigation
 * and animation calls on to it. loadFile asks the SDK to load a file, picks a PdfDocsView, a
 * DynamicPptFile or the empty placeholder from the reported document type, then swaps it in on the
 * main looper. Listener setters store their listener and also apply it to the current page, so
 * pages created by a later load get it too. Reload requests queue in loadListeners and are merged
 * by ReloadHandler through the reloading flag. Touch and drawing pass through TransformHelper
 * matrices, and a scale change reaches a PdfDocsView after a short delay.
 */
package im.zego.zegodocs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import im.zego.zegodocs.layout.LayoutHelper
import im.zego.zegodocs.layout.ScrollLayout
import im.zego.zegodocs.layout.TransformHelper
import im.zego.zegodocs.pdfview.BaseDocsView
import im.zego.zegodocs.pdfview.DynamicPptFile
import im.zego.zegodocs.pdfview.EmptyDocsView
import im.zego.zegodocs.pdfview.PdfDocsView
import im.zego.zegodocs.sdk.ErrorCodeMapper
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage
import im.zego.zegodocs.sdk.util.DocsLogger

class ZegoDocsViewImpl : FrameLayout {

    /**
     * Shared SDK object: it holds the split size read by getContainerSize and loadFile, and it
     * does the load, unload and per-file listener registration.
     */
    private val sdk: ZegoDocsSDK = ZegoDocsSDK.getInstance()
    private var docsViewListener: IZegoDocsViewListener? = null
    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null
    private var stepChangeListener: IZegoDocsViewCurrentStepChangeListener? = null
    private var animationListener: IZegoDocsViewAnimationListener? = null
    private var visibleSizeListener: IZegoDocsViewVisibleSizeChangedListener? = null
    private var whiteboardId = 0L
    private var fileId: String? = null
    /**
     * Listeners waiting for a reload result; entries may be null because reloadFile adds whatever
     * it is given.
     */
    internal val loadListeners: MutableList<IZegoDocsViewLoadListener?> = ArrayList()
    internal val reloadWhat = 1
    private val resetWhat = 2
    /**
     * True from the start of reloadFileInner until its callback or unloadFile clears it; while
     * true, ReloadHandler drops new reload messages.
     */
    internal var reloading = false

    private val tag = "ZegoDocsView"
    /**
     * Page shown before a load callback arrives, after unloadFile, and for unknown document types;
     * reloadFileInner refuses to reload it.
     */
    private val unknownPage = EmptyDocsView(context)
    /**
     * Every getter below delegates here, so before a successful load they return whatever the
     * placeholder reports.
     */
    private var pageView: BaseDocsView = unknownPage
    /**
     * Bound to the main looper, so the page swap after a load and all reload bookkeeping run on
     * the UI thread.
     */
    private val reloadHandler = ReloadHandler(this, Looper.getMainLooper())

    private var scaleEnabled = true
    /**
     * Registered with the SDK per file id; it reads docsViewListener at call time, so a later
     * setDocsViewListener takes effect without registering again.
     */
    private val innerListener = object : IZegoDocsViewListener {
        override fun onScroll(isScrollFinish: Boolean) {
            docsViewListener?.onScroll(isScrollFinish)
        }

        override fun onError(errorCode: Int) {
            docsViewListener?.onError(errorCode)
        }
    }
    /**
     * Created lazily in applyScale on the looper of this view's own handler.
     */
    private var scaleHandler: Handler? = null
    /**
     * Holds the current scale and translation; its matrices map touches in dispatchTouchEvent and
     * transform drawing in dispatchDraw.
     */
    private val transformHelper = TransformHelper(this)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun setContentMaxScaleFactor(maxScaleFactor: Float) {
        // Written through the type name, so the limit is shared by every user of LayoutHelper, not
        // just this view.
        LayoutHelper.maxScaleFactor = maxScaleFactor
    }

    /**
     * Uses the parent's size when the parent is a View, otherwise this view's own size; if either
     * side is 0 it falls back to the SDK split size. Example: parent 0x600 gives the split size,
     * for instance 1080x1920.
     */
    private fun getContainerSize(): ZegoSize {
        val parentView: View? = parent as? View
        var size = parentView?.let { ZegoSize(it.width, it.height) } ?: ZegoSize(width, height)
        if (size.width == 0 || size.height == 0) {
            size = sdk.getSplitSize()
        }
        return size
    }

    /**
     * Recomputed on every read, so it reflects layout changes made after loadFile.
     */
    private val outerSize: ZegoSize
        get() = getContainerSize()

    fun scaleDocsView(scaleFactor: Float, pointX: Float, pointY: Float) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "scaleDocsView()",
            104,
            getFileID(),
            "scaleFactor = $scaleFactor, transX = $pointX, transY = $pointY"
        )
        applyScale(scaleFactor, pointX, pointY)
    }

    /**
     * Only dispatchTouchEvent reads this flag; scaleDocsView still scales while it is false.
     */
    fun setScaleEnable(enable: Boolean) {
        this.scaleEnabled = enable
    }

    fun isScaleEnable(): Boolean {
        return scaleEnabled
    }

    /**
     * 设置当前观看文件相关联的白板 ID
     */
    fun setAssociatedWhiteboardID(whiteboardID: Long) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "setAssociatedWhiteboardID()",
            112,
            getFileID(),
            "whiteboardID = $whiteboardID"
        )
        this.whiteboardId = whiteboardID
    }

    /**
     * 获取当前观看文件相关联的白板 ID
     */
    fun getAssociatedWhiteboardID(): Long {
        return whiteboardId
    }

    /**
     * 获取当前文件id
     */
    fun getFileID(): String? {
        return fileId
    }

    /**
     * 获取当前文件的类型
     */
    fun getFileType(): Int {
        return pageView.docTypeId
    }

    /**
     * Applied only when the current page is a PdfDocsView and not stored, so a later loadFile does
     * not carry it over.
     */
    fun setScrollDefaultCallback(callback: ScrollLayout.ScrollCallback?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "setScrollDefaultCallback()",
            131,
            getFileID(),
            "callback = $callback"
        )
        (pageView as? PdfDocsView)?.setScrollDefaultCallback(callback)
    }

    /**
     * 设置PDF文件手动翻页使能/失能
     */
    fun setManualScrollEnable(enable: Boolean) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "setManualScrollEnable()",
            145,
            getFileID(),
            "enable = $enable"
        )
        // Not stored either; a page created by a later load starts with its own default.
        pageView.setScrollEnabled(enable)
    }

    /**
     * 设置滚动参数
     * scrollPercent [0,1]
     */
    fun scrollTo(
        verticalPercent: Float,
        scrollListener: IZegoDocsViewScrollCompleteListener?
    ) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "scrollTo()",
            160,
            getFileID(),
            "verticalPercent = $verticalPercent" + ",getContentSize():${getContentSize()}" +
                    ", scrollListener = $scrollListener"
        )
        // Out-of-range input fails at once and synchronously: 1.2 calls the listener with false
        // and never reaches the page.
        if (verticalPercent < 0 || verticalPercent > 1) {
            DocsLogger.logError(tag, "scrollTo() call failed, invalid parameter: verticalPercent")
            scrollListener?.onScrollComplete(false)
            return
        }
        pageView.scrollToPercent(verticalPercent, scrollListener)
    }

    /**
     * 翻页到制定页
     */
    fun flipPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "flipPage()",
            175,
            getFileID(),
            "targetPage = $targetPage, flipListener = $flipListener"
        )
        // No range check here; the page view decides what an invalid page means.
        pageView.flipToPage(targetPage, flipListener)
    }

    /**
     * 支持动态PPT翻页, 支持按步与按页翻页
     */
    fun flipPage(targetPage: Int, targetStep: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "flipPage()",
            197,
            getFileID(),
            "targetPage = $targetPage, targetStep = $targetStep, flipListener = $flipListener"
        )
        pageView.flipToPageStep(targetPage, targetStep, flipListener)
    }

    /**
     * For any page that is not a DynamicPptFile nothing happens and the listener is never called;
     * previousStep behaves the same way.
     */
    fun nextStep(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "nextStep()", 206, getFileID(), "flipListener = $listener")
        (pageView as? DynamicPptFile)?.goToNextStep(listener)
    }

    fun previousStep(listener: IZegoDocsViewScrollCompleteListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "previousStep()", 213, getFileID(), "flipListener = $listener")
        (pageView as? DynamicPptFile)?.goToPrevStep(listener)
    }

    /**
     * 获取滚动百分比
     */
    fun getVerticalPercent(): Float {
        return pageView.getVerticalPercent()
    }

    /**
     * 获取PPT文件某页的备注
     */
    fun getPPTNotes(page: Int): String? {
        return pageView.getPageNotes(page)
    }

    /**
     * 获取缩略图列表
     */
    fun getThumbnailUrlList(): ArrayList<String> {
        return pageView.thumbnailUrls
    }

    /**
     * 获取PPT文件总页数
     */
    fun getPageCount(): Int {
        return pageView.getPageCount()
    }

    /**
     * 获取PPT文件的画面总大小
     */
    fun getContentSize(): Size {
        return pageView.getPageSize()
    }

    /**
     * 获取PPT文件的可视画面大小
     */
    fun getVisibleSize(): Size {
        return pageView.getShowSize()
    }

    fun getAspectRadio(): Float {
        return pageView.getAspectRatio()
    }

    /**
     * 获取表格文件子文件名称
     */
    fun getSheetNameList(): ArrayList<String> {
        return pageView.getSubFileNames()
    }

    /**
     * 获取文件名称
     */
    fun getFileName(): String? {
        return pageView.displayName
    }

    /**
     * 获取当前页码（首页算1）
     */
    fun getCurrentPageAtTop(): Int {
        return pageView.getCurrentPageAtTop()
    }

    /**
     * 获取当前页
     */
    fun getCurrentPage(): Int {
        return pageView.getCurrentPage()
    }

    /**
     * 获取当前激活的动画/页大小和位置等信息
     */
    fun getCurrentPageInfo(): ZegoDocsViewPage {
         // For a dynamic PPT the rect is built here, one view height per page: page 3 with height
         // 500 gives top 1000 and bottom 1500, spanning the full view width. Other types report
         // their own page info.
         return (pageView as? DynamicPptFile)?.run {
             val pageIndex = this@ZegoDocsViewImpl.getCurrentPage()
             ZegoDocsViewPage().apply {
                 val top = ((pageIndex - 1) * this@ZegoDocsViewImpl.height).toFloat()
                 rect = RectF(0f, top, this@ZegoDocsViewImpl.width.toFloat(), top + this@ZegoDocsViewImpl.height)
             }
         } ?: pageView.getViewPage()
    }

    /**
     * 获取当前激活了多少个动画，非动态PPT文件恒定为1
     */
    fun getCurrentStep(): Int {
        // Page types without steps always report 1.
        return (pageView as? DynamicPptFile)?.getCurrentStep() ?: 1
    }

    fun getPageIndex(verticalOffset: Int): Int {
        return pageView.getPageIndexAt(verticalOffset)
    }

    /**
     * 设置视图预估尺寸提前计算PPT页面分辨率
     */
    fun setEstimatedSize(width: Int, height: Int) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "setEstimatedSize()",
            412,
            getFileID(),
            "width = $width, height = $height"
        )
        // Stores the size in the SDK; getContainerSize and loadFile fall back to it when the view
        // has not been measured yet.
        sdk.setSplitSize(width, height)
    }

    /**
     * 加载文件
     */
    fun loadFile(fileID: String?, authKey: String?, listener: IZegoDocsViewLoadListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "loadFile()",
            419,
            getFileID(),
            "fileId = $fileID, authKey = ${if (authKey == null) null else "***"},visible = ${visibility == VISIBLE}," +
                    "isAttached:${isAttachedToWindow}," +
                    "listener = $listener"
        )
        // An empty id is reported to the listener, but a null listener is only logged, so a call
        // with both invalid notifies no one.
        if (fileID.isNullOrEmpty()) {
            DocsLogger.logError(tag, "loadFile() call failed, invalid parameter: fileID")
            listener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        if (listener == null) {
            DocsLogger.logError(tag, "loadFile() call failed, invalid parameter: listener")
            return
        }

        // 提前计算PPT分辨率
        val lastSize = sdk.getSplitSize()
        val parentView: View? = parent as? View
        val size = parentView?.let { ZegoSize(it.width, it.height) } ?: ZegoSize(width, height)
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "loadFile()",
            435,
            "",
            "size=${size}"
        )
        if (size.width > 0 && size.height > 0) {
            sdk.setSplitSize(size.width, size.height)
        } else if (lastSize.width <= 0 || lastSize.height <= 0) {
            val fallbackSize = LayoutHelper.getScreenSize(context)
            sdk.setSplitSize(fallbackSize.width, fallbackSize.height)
            DocsLogger.debug(
                "KEY_ERROR",
                "loadFile()",
                424,
                "",
                "can't get valid view size, use screenSize instead: $fallbackSize"
            )
        }
        // fileId is set before the SDK call so the callback can tell whether this load is still
        // the current one.
        this.fileId = fileID
        pageView = unknownPage
        // A null or blank authKey becomes a fixed non-blank string, which is passed to both the
        // SDK load and the page's loadFile.
        val accessTokenModify = authKey.takeUnless { it.isNullOrBlank() } ?: "123"
        // Registered before load, so errors the SDK reports for this file reach innerListener.
        sdk.registerListener(fileID, innerListener)
        sdk.load(fileID, accessTokenModify) { seq, errCode, docType, fileName, subFiles ->
            DocsLogger.debug(
                "KEY_DOCSVIEW",
                "load()",
                822,
                getFileID(),
                "SDK load callback :seq:$seq,errCode:$errCode docType:$docType fileName:$fileName subFiles.size:${subFiles?.size ?: 0}"
            )
            // The free-space limit only gets an extra log line here; it still fails through the
            // general error branch below.
            if (errCode == ZegoDocsViewConstants.ZegoDocsViewErrorFreeSpaceLimit) {
                DocsLogger.error("KEY_ERROR", "loadFile()", 848, "", "load failed,FreeSpaceLimit")
            }
            if (errCode != 0) {
                DocsLogger.error("KEY_ERROR", "loadFile()", 852, "", "load failed:$errCode")
                // SDK error codes are translated by ErrorCodeMapper before they reach the
                // listener.
                listener.onLoadFile(ErrorCodeMapper.mapCode(errCode))
                return@load
            }
            // A load reported as successful but with no sub files is still treated as an internal
            // error.
            if (subFiles.isNullOrEmpty()) {
                DocsLogger.error(
                    "KEY_ERROR",
                    "loadFile()",
                    837,
                    getFileID(),
                    "load failed,subFiles.isNullOrEmpty():$errCode"
                )
                listener.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorInternal)
                return@load
            }

            // unloadFile clears fileId and a later loadFile replaces it, so this check reports
            // 2000002 when the file id at callback time is no longer this load's.
            if (getFileID() != fileID) {
                DocsLogger.error(
                    "KEY_ERROR",
                    "loadFile()",
                    843,
                    "",
                    "load failed:2000002, unloadfile or loadFile called before load callback"
                )
                listener.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
                return@load
            }
            // The document type picks the page class: static formats get PdfDocsView, H5 types get
            // DynamicPptFile with the stored step and animation listeners, and anything else falls
            // back to the placeholder.
            val pageView = when(docType) {
                ZegoDocsViewConstants.ZegoDocsViewFileTypePPT,
                ZegoDocsViewConstants.ZegoDocsViewFileTypeDOC,
                ZegoDocsViewConstants.ZegoDocsViewFileTypeELS,
                ZegoDocsViewConstants.ZegoDocsViewFileTypePDF,
                ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG,
                ZegoDocsViewConstants.ZegoDocsViewFileTypeTXT -> {
                    PdfDocsView(context, fileID, docType, fileName, subFiles).apply {
                        setListener(docsViewListener)
                    }
                }
                ZegoDocsViewConstants.ZegoDocsViewFileTypeDynamicPPTH5,
                ZegoDocsViewConstants.ZegoDocsViewFileTypeCustomH5 -> {
                    DynamicPptFile(
                        context,
                        fileID,
                        docType,
                        fileName,
                        subFiles
                    ).apply {
                        this.animationListener = this@ZegoDocsViewImpl.animationListener
                        this.stepChangeListener = this@ZegoDocsViewImpl.stepChangeListener
                        setListener(docsViewListener)
                    }
                }
                else -> {
                    unknownPage
                }
            }
            // Stored listeners are copied onto the new page, because earlier setter calls only
            // reached the page that existed then.
            scrollCompleteListener?.let { pageView.setScrollCompleteListener(it) }
            this.pageView = pageView
            pageView.visibleSizeChangedListener = visibleSizeListener
            // Deferred to the main looper; unloadFile's removeCallbacksAndMessages(null) drops
            // this runnable if it has not run yet.
            reloadHandler.post {
                this.pageView.loadFile(outerSize, accessTokenModify, sdk.getDocsMaxBuffer(), listener)
                // Children are replaced only when the page offers a view; if getView returns null
                // the old children stay.
                this.pageView.getView()?.also {
                    removeAllViews()
                    addView(it)
                }
            }
        }
    }

    /**
     * 重新加载文件
     */
    fun reloadFile(listener: IZegoDocsViewLoadListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "reloadFile()",
            763,
            getFileID(),
            "listener = $listener"
        )
        // The listener is queued before the message, so the handler sees it. Messages that arrive
        // while a reload runs are dropped, and their listeners are served from the queue.
        loadListeners.add(listener)
        reloadHandler.sendEmptyMessage(reloadWhat)
    }

    /**
     * 重新加载文件
     */
    internal fun reloadFileInner(loadListener: IZegoDocsViewLoadListener?) {
        // Scroll state and size are sampled before the flag is set, and these values drive this
        // attempt.
        val isScrolling = pageView.isScrolling()
        val currentSize = outerSize
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "reloadFileInner()",
            600,
            getFileID(),
            "isScrolling():$isScrolling, outerSize = $currentSize, listener = $loadListener"
        )
        // reloading is set before the early returns below. On those paths the callback is called
        // directly and clears the flag. unloadFile clears it for a reload still in flight.
        reloading = true
        // Both early failures call the listener synchronously. The callback ReloadHandler passes
        // in clears reloading; the message-free path leaves it set.
        if (pageView is EmptyDocsView) {
            DocsLogger.error("KEY_ERROR", "reloadFileInner()", 606, "", "reload failed:2000002, is UnknownFile")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        if (isScrolling) {
            DocsLogger.error("KEY_ERROR", "reloadFileInner()", 616, "", "reload failed:2000002, is scrolling")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
            return
        }
        // The result arrives later through loadListener, which is where ReloadHandler clears
        // reloading.
        pageView.loadDocs(currentSize, loadListener)
    }

    /**
     * 切换表格文件子文件,用于加载excel或csv类型文件中的子表格
     */
    fun switchSheet(sheetIndex: Int, loadListener: IZegoDocsViewLoadListener?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "switchSheet()",
            496,
            getFileID(),
            "sheetIndex = $sheetIndex, loadListener = $loadListener"
        )
        // No sheet index check here; the page view handles out-of-range indexes.
        pageView.loadSubFile(sheetIndex, outerSize, loadListener)
    }

    /**
     * 清空缓存
     */
    fun clearCache() {
        DocsLogger.debug("KEY_DOCSVIEW", "clearCache()", 749, getFileID(), "")
        pageView.refresh()
    }

    /**
     * 卸载文件
     */
    fun unloadFile() {
        DocsLogger.debug("KEY_DOCSVIEW", "unloadFile()", 755, getFileID(), "")
        // Destroys the page, then drops the SDK load and listener for the old id, clears the
        // reload queue and flag, and removes pending messages and runnables. A load callback
        // arriving later fails the file id check, and a late reload callback sees reloading false
        // and serves no one.
        pageView.destroy()
        pageView = unknownPage
        removeAllViews()
        // fileId is cleared, so a load callback still on its way finds no file to show.
        fileId?.also {
            sdk.unload(it)
            sdk.unregisterListener(it, innerListener)
        }
        fileId = null
        loadListeners.clear()
        reloading = false
        reloadHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 播放最新页的全部动画或者播放指定步骤的动画
     */
    fun playAnimation(animationInfo: String?) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "playAnimation()",
            1351,
            getFileID(),
            "animationInfo:$animationInfo"
        )
        (pageView as? DynamicPptFile)?.playAnimation(animationInfo)
    }

    /**
     * 撤销最新页全部动画或撤销指定步骤的动画
     */
    fun stopPlay(pageNumber: Int) {
        DocsLogger.debug("KEY_DOCSVIEW", "stopPlay()", 1104, getFileID(), "pageNumber = $pageNumber")
        (pageView as? DynamicPptFile)?.stopPlay(pageNumber)
    }

    /**
     * 设置动画可操作
     */
    fun setOperationAuth(authInfo: HashMap<String, Int>) {
        DocsLogger.debug("KEY_DOCSVIEW", "setOperationAuth()", 1112, getFileID(), "authInfo = $authInfo")
        (pageView as? DynamicPptFile)?.setAuthInfo(authInfo)
    }

    /**
     * 设置文档视图监听者
     */
    fun setDocsViewListener(listener: IZegoDocsViewListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "setDocsViewListener()", 723, getFileID(), "listener = $listener")
        // Like the other listener setters, it stores the listener for pages created later and
        // applies it to the current page now.
        this.docsViewListener = listener
        pageView.setListener(listener)
    }

    /**
     * 设置动画翻页监听者
     */
    fun setStepChangeListener(listener: IZegoDocsViewCurrentStepChangeListener?) {
        DocsLogger.debug("KEY_DOCSVIEW", "setStepChangeListener()", 731, getFileID(), "listener = $listener")
        // Only a DynamicPptFile takes a step listener; for other pages it is just stored.
        this.stepChangeListener = listener
        (pageView as? DynamicPptFile)?.stepChangeListener = listener
    }

    /**
     * 设置scroll滚动监听者
     */
    fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
        DocsLogger.debug("KEY_DOCSVIEW", "setScrollCompleteListener()", 739, getFileID(), "listener = $listener")
        this.scrollCompleteListener = listener
        // Unlike the constructor-time copy in loadFile, this reaches every page type, including
        // the placeholder.
        pageView.setScrollCompleteListener(listener)
    }

    /**
     * 动画变化监听者
     */
    fun setAnimationListener(listener: IZegoDocsViewAnimationListener) {
        DocsLogger.debug("KEY_DOCSVIEW", "setDocsViewListener()", 747, getFileID(), "listener = $listener")
        animationListener = listener
        (pageView as? DynamicPptFile)?.animationListener = animationListener
    }

    fun setVisibleSizeChangedListener(listener: IZegoDocsViewVisibleSizeChangedListener) {
        this.visibleSizeListener = listener
        // Also copied onto pages created by later loads; onSizeChanged calls it directly after a
        // reload.
        pageView.visibleSizeChangedListener = listener
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "onVisibilityChanged()",
            676,
            getFileID(),
            "visibility = $visibility"
        )
        // Only this view's own visibility toggles page validity; changes on ancestors pass
        // straight through. VISIBLE marks PDF pages valid, while INVISIBLE or GONE marks them
        // invalid.
        if (changedView === this) {
            if (visibility == VISIBLE) {
                super.onVisibilityChanged(changedView, visibility)
                (pageView as? PdfDocsView)?.setPagesValid(true)
                return
            }
            (pageView as? PdfDocsView)?.setPagesValid(false)
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "onSizeChanged()",
            676,
            getFileID(),
            "w = $w, h = $h, oldw = $oldw, oldh = $oldh"
        )
        // The transform learns the new size at once, while the page reload waits for the posted
        // runnable.
        transformHelper.setViewSize(w, h)
        // Posted so the reload runs after the current layout pass and reads outerSize then. The
        // visible-size listener gets old and new sizes after loadDocs calls back, whatever the
        // result code. Example: the first layout reports 0x0 to 1080x600.
        post {
            pageView.loadDocs(outerSize) {
                visibleSizeListener?.onVisibleSizeChanged(Size(oldw, oldh), Size(w, h))
            }
        }
    }

    /**
     * Dynamic PPT: the event is mapped into content space, and when scaling is disabled
     * multi-touch events are consumed so the web content never sees a pinch. PDF: the page sees
     * the raw event first, TransformHelper then updates the transform from the gesture if enabled,
     * and the mapped event goes on to the children. Other pages get the event unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (pageView is DynamicPptFile) {
            ev.transform(transformHelper.getTouchMatrix())
            if (!isScaleEnable() && ev.pointerCount > 1) true else super.dispatchTouchEvent(ev)
        } else if (pageView is PdfDocsView) {
            (pageView as PdfDocsView).onTouch(ev)
            if (isScaleEnable()) {
                transformHelper.transformTouch(ev)
            }
            ev.transform(transformHelper.getTouchMatrix())
            return super.dispatchTouchEvent(ev)
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The draw matrix is applied before the children draw, so what is drawn lines up with the
        // mapped touch coordinates.
        canvas.concat(transformHelper.getDrawMatrix())
        super.dispatchDraw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeMessages(scaleMessageWhat)
    }

    /**
     * TransformHelper updates at once for every page type. For a PdfDocsView whose scale actually
     * changes, a message is scheduled one tap timeout later; earlier pending messages are removed
     * first, so a fast pinch yields one setScale. The scale value is read when the message is
     * delivered. Without an attached window, handler is null and no message is scheduled.
     */
    private fun applyScale(scale: Float, pointX: Float, pointY: Float) {
        setContentMaxScaleFactor(ZegoDocsViewManager.getInstance().docsViewMaxScaleFactor)
        // The comparison happens before updateTransform, so it checks the requested scale against
        // the previous one.
        if (pageView is PdfDocsView && transformHelper.getScale() != scale) {
            handler?.apply {
                if (scaleHandler == null) {
                    scaleHandler = Handler(looper, ScaleMessageCallback())
                }
                scaleHandler?.removeMessages(scaleMessageWhat)
                Message.obtain().apply {
                    obj = this@ZegoDocsViewImpl
                    what = scaleMessageWhat
                    scaleHandler?.sendMessageAtTime(this, SystemClock.uptimeMillis() + ViewConfiguration.getTapTimeout())
                }
            }
        }
        transformHelper.updateTransform(scale, pointX, pointY)
    }

    companion object {
        /**
         * Message code shared by applyScale, onDetachedFromWindow and ScaleMessageCallback.
         */
        val scaleMessageWhat = 888
    }

    /**
     * Runs on the main looper and serves the reload queue one reload at a time.
     */
    private class ReloadHandler(
        private val impl: ZegoDocsViewImpl,
        looper: Looper,
    ) : Handler(looper) {

        /**
         * Reload requests are coalesced here. While a reload is in flight (reloading is true)
         * further messages are dropped, and the queued listeners are served when the current
         * reload's callback runs. A reload that unloadFile cut off serves no one.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == impl.reloadWhat) {
                if (impl.reloading) {
                    return
                }
                when {
                    // Several waiting listeners: one reload runs, all but the last get its result,
                    // and the last is run again alone. Example: A and B queued, C added during the
                    // reload; A and B get the code, C reloads on its own.
                    impl.loadListeners.size > 1 -> {
                        impl.reloadFileInner { errCode ->
                            if (impl.reloading && impl.loadListeners.isNotEmpty()) {
                                impl.reloading = false
                                val lastListener = impl.loadListeners.removeLast()
                                impl.loadListeners.iterator().forEach {
                                    it?.onLoadFile(errCode)
                                }
                                // 避免多层嵌套生成, 先移除
                                removeMessages(impl.reloadWhat)
                                impl.loadListeners.clear()
                                impl.loadListeners.add(lastListener)
                                sendEmptyMessage(impl.reloadWhat)
                            }
                        }
                    }
                    // One listener: it gets the result, and any listener added during the reload
                    // triggers a new message, which lands in the branch above or in this one.
                    impl.loadListeners.size == 1 -> {
                        impl.reloadFileInner { errCode ->
                            if (impl.reloading && impl.loadListeners.isNotEmpty()) {
                                impl.reloading = false
                                val lastListener = impl.loadListeners.removeFirst()
                                lastListener?.onLoadFile(errCode)
                                // A request that arrived during this reload gets its own
                                if (impl.loadListeners.isNotEmpty()) {
                                    sendEmptyMessage(impl.reloadWhat)
                                }
                            }
                        }
                    }
                    else -> {
                        // With an empty queue the reload still runs, and its callback only clears
                        // the flag.
                        impl.reloadFileInner {
                            impl.reloading = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the delayed scale message arrives and pushes TransformHelper's scale at that
     * moment to the page. Returning false lets the Handler's own handleMessage run too, which does
     * nothing for a plain Handler.
     */
    inner class ScaleMessageCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == scaleMessageWhat) {
                val scale = transformHelper.getScale()
                pageView.setScale(scale)
            }
            return false
        }
    }
}
