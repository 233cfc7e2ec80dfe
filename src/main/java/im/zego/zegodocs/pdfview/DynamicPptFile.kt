/*
 * Shows a dynamic PPT document through a ZegoDocsWebView and turns the base view's page and step
 * navigation into calls on that web view. loadFile opens the first sub-file, builds and wires a
 * new web view, starts loading its URLs and reports the visible size change. loadDocs later
 * re-lays out the same web view without reloading it. The navigation, query and playback methods
 * need loadFile to have stored the web view first; otherwise they do nothing or return a default.
 * Listeners set on this object are forwarded, so they can be replaced after the web view exists.
 */
package im.zego.zegodocs.pdfview

import android.content.Context
import android.util.Size
import android.view.View
import im.zego.zegodocs.IZegoDocsViewAnimationListener
import im.zego.zegodocs.IZegoDocsViewCurrentStepChangeListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.IZegoDocsViewVisibleSizeChangedListener
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.layout.ZegoDocsWebView
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import im.zego.zegodocs.sdk.util.DocsLogger

internal class DynamicPptFile(
    context: Context, fileID: String, docType: Int
    , fileName: String?, docsSubFileArray: Array<ZegoDocsSubFile>
) : BaseDocsView(context, fileID, docType, fileName, docsSubFileArray) {

    private val tag = "DynamicPPTFile"

    /**
     * Set only at the end of a loadFile call that reaches startLoad. It stays null, or keeps the
     * previous view, when opening the sub-file fails or no URLs exist.
     */
    private var docsViewLayout: ZegoDocsWebView? = null

    /**
     * The forwarding objects built in loadFile read this field on each event, so reassigning it
     * takes effect without rebuilding the web view.
     */
    var stepChangeListener: IZegoDocsViewCurrentStepChangeListener? = null
    var animationListener: IZegoDocsViewAnimationListener? = null
    private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null

    override fun loadFile(
        outerSize: ZegoSize,
        authToken: String,
        maxBufferSize: Long,
        loadListener: IZegoDocsViewLoadListener?
    ) {
        // Captured before openSubFile replaces the layout, so the listener receives both the old
        // and the new visible size; with no previous layout the old size is 0x0.
        val preShowSize = layout?.showSize

        if(!openSubFile(0, outerSize)){
            DocsLogger.error("KEY_ERROR", "loadFilesInner()", 32, documentId, "pageInfo.isNullOrEmpty() ")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorInternal)
            return
        }

        val nextShowSize = layout!!.showSize

        val webView =
            ZegoDocsWebView(context)
        webView.setStepChangeListener(object : IZegoDocsViewCurrentStepChangeListener {
            override fun onChanged() {
                stepChangeListener?.onChanged()
            }

            override fun onStepChangeForClick() {
                stepChangeListener?.onStepChangeForClick()
            }
        })
        webView.setAnimationListener(object : IZegoDocsViewAnimationListener {
            override fun onPlayAnimation(animationInfo: String) {
                animationListener?.onPlayAnimation(animationInfo)
            }
        })
        webView.setLayoutSubFile(layout!!)
        // Applies a listener set before the web view existed; later listeners go through
        // setScrollCompleteListener.
        scrollCompleteListener?.let { webView.setScrollCompleteListener(it) }
        val urls = docsSubFileArray[currentSubFileIndex].fileUrl
        DocsLogger.debug("KEY_DOCSVIEW", "loadFilesInner()", 70, documentId, "urls=${urls}")
        if (urls.isNullOrEmpty()) {
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorFileNotExist)
            return
        }
        // The URL field holds several addresses joined by ';'. The build flag is true only for the
        // H5 dynamic PPT type.
        val hasBuild = docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeDynamicPPTH5
        webView.startLoad(urls.split(";").toTypedArray(), hasBuild, loadListener)

        val preSize = Size(preShowSize?.width ?: 0, preShowSize?.height ?: 0)
        val currSize = Size(nextShowSize.width, nextShowSize.height)

        visibleSizeChangedListener?.onVisibleSizeChanged(preSize, currSize)
        docsViewLayout = webView
    }

    override fun loadDocs(outerSize: ZegoSize, loadListener: IZegoDocsViewLoadListener?) {
        val preShowSize = layout?.showSize
        if(!openSubFile(0, outerSize)){
            DocsLogger.error("KEY_ERROR", "loadFilesInner()", 82, documentId, "pageInfo.isNullOrEmpty() ")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorInternal)
            return
        }

        val nextShowSize = layout?.showSize
        // Reuses the web view from loadFile, swaps in only the new layout and reports success as
        // 0. Without a prior loadFile it reports an internal error.
        val docsViewLayout = docsViewLayout
        if (docsViewLayout != null) {
            docsViewLayout.setLayoutSubFile(this.layout!!)
            loadListener?.onLoadFile(0)

            val preSize = Size(preShowSize?.width ?: 0, preShowSize?.height ?: 0)
            val currSize = Size(nextShowSize?.width ?: 0, nextShowSize?.height ?: 0)

            visibleSizeChangedListener?.onVisibleSizeChanged(preSize, currSize)
        } else {
            DocsLogger.debug("KEY_ERROR", "reloadFile()", 110, "", "mWebView is null")
            loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorInternal)
        }
    }


    override fun scrollToPercent(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?) {
        val pageAll = layout?.pageCount ?: return
        // Maps a 0..1 fraction to a 1-based page. Example: 10 pages at 0.25 rounds 2.5 to 2 (rint
        // rounds half to even), then becomes page 3. The end, 1.0, is the last page.
        flipToPage((Math.rint((pageAll * verticalPercent).toDouble()).toInt() + 1).coerceAtMost(pageAll), scrollListener)
    }

    override fun flipToPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        if (docsViewLayout != null) {
            // The same page reports false at once without calling the web view. Any other page is
            // opened at its step 1, whichever direction it lies in.
            val pageDistance: Int = docsViewLayout!!.getCurrentPage() - targetPage
            if (pageDistance != 0) {
                // ignore direction
                docsViewLayout!!.gotoPageWithStep(targetPage, 1, flipListener)
            } else {
                flipListener?.onScrollComplete(false)
            }
        }
    }

    override fun flipToPageStep(targetPage: Int, targetStep: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        if (docsViewLayout != null) {
            docsViewLayout!!.gotoPageWithStep(targetPage, targetStep, flipListener)
        }
    }

    fun goToNextStep(listener: IZegoDocsViewScrollCompleteListener?) {
        if (docsViewLayout != null) {
            docsViewLayout!!.nextStep(listener)
        }
    }

    fun goToPrevStep(listener: IZegoDocsViewScrollCompleteListener?) {
        if (docsViewLayout != null) {
            docsViewLayout!!.previousStep(listener)
        }
    }

    /**
     * Inverse of scrollToPercent: page 3 of 10 gives 0.2, and 0.2 maps back through rint(2.0) + 1
     * to page 3. Zero pages gives 0 instead of dividing by zero.
     */
    override fun getVerticalPercent(): Float {
        val totalPages: Int = getPageCount()
        if (totalPages == 0) return 0f
        return (getCurrentPage() - 1).toFloat() / totalPages
    }

    /**
     * Defaults to 1 without a web view, while getCurrentPageAtTop defaults to 0 and getCurrentStep
     * to 1.
     */
    override fun getCurrentPage(): Int {
        if (docsViewLayout != null) {
            return docsViewLayout!!.getCurrentPage()
        }
        return 1
    }


    override fun getCurrentPageAtTop(): Int {
        if (docsViewLayout != null) {
            return docsViewLayout!!.getCurrentPage()
        }
        return 0
    }

    override fun isZoomed(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun isFlipping(): Boolean {
        return false
    }

    override fun getView(): View? {
        return docsViewLayout
    }

    /**
     * Clears the web view but keeps the reference, so later calls still reach it.
     */
    override fun destroy() {
        if (docsViewLayout != null) {
            docsViewLayout!!.clearWebView()
        }
    }

    override fun refresh() {
        if (docsViewLayout != null) {
            docsViewLayout!!.clearCache(true)
        }
    }

    /**
     * Handed to the web view, which tells it true or false each time a flip or step it performs
     * ends.
     */
    override fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
        // Also stored, so that a web view created by a later loadFile receives the listener too.
        scrollCompleteListener = listener
        docsViewLayout?.setScrollCompleteListener(listener)
    }

    fun getCurrentStep(): Int {
        return if (docsViewLayout != null) {
            docsViewLayout!!.getCurrentStep()
        } else 1
    }

    fun playAnimation(animationInfo: String?) {
        // Null or empty input is logged and dropped. Valid input does nothing when no web view
        // exists.
        if (animationInfo.isNullOrEmpty()) {
            DocsLogger.logError(tag, "playAnimation() call failed, invalid parameter: animationInfo")
            return
        }
        docsViewLayout?.playAnimation(animationInfo)
    }

    fun stopPlay(pageNumber: Int) {
        docsViewLayout?.stopPlayPage(pageNumber)
    }

    fun setAuthInfo(authInfo: HashMap<String, Int>) {
        docsViewLayout?.setOperationAuth(authInfo)
    }

}
