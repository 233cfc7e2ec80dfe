/*
 * A placeholder BaseDocsView with an empty id, type 0, no name and no sub files, used where no
 * document can be shown. Navigation calls answer their listener at once with false, and loadDocs
 * reports a parameter error. State queries return fixed values, and getView returns null, so there
 * is no view to attach.
 */
package im.zego.zegodocs.pdfview

import android.content.Context
import android.view.View

import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.sdk.ZegoSize

/**
 * Null object pattern for BaseDocsView
 */
class EmptyDocsView(context: Context) : BaseDocsView(context, "", 0, "", arrayOf()) {

    /**
     * Unlike loadDocs, this never calls the listener, so a caller waiting for a load result gets
     * no callback.
     */
    override fun loadFile(
        outerSize: ZegoSize,
        authToken: String,
        maxBufferSize: Long,
        loadListener: IZegoDocsViewLoadListener?,
    ) {
    }

    override fun loadDocs(
        outerSize: ZegoSize,
        loadListener: IZegoDocsViewLoadListener?,
    ) {
        loadListener?.onLoadFile(ZegoDocsViewConstants.ZegoDocsViewErrorParamInvalid)
    }


    override fun scrollToPercent(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?) {
        scrollListener?.onScrollComplete(false)
    }

    override fun flipToPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
        flipListener?.onScrollComplete(false)
    }

    override fun flipToPageStep(
        targetPage: Int,
        targetStep: Int,
        flipListener: IZegoDocsViewScrollCompleteListener?,
    ) {
        flipListener?.onScrollComplete(false)
    }


    override fun getVerticalPercent(): Float {
        return 0.0f
    }

    override fun getCurrentPage(): Int {
        // Both page queries report page 1 and getVerticalPercent reports 0, as if the view sat at
        // the top.
        return 1
    }

    override fun getCurrentPageAtTop(): Int {
        return 1
    }


    override fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
    }

    override fun getView(): View? {
        return null
    }

    override fun refresh() {
    }

    override fun isFlipping(): Boolean {
        return false
    }

    override fun isZoomed(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun destroy() {
    }
}
