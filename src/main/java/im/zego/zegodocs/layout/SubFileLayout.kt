/*
 * Computes how the pages of one sub file are laid out inside an outer view and maps scroll offsets
 * back to pages. calculateBasicInfo must run first: from page sizes and the document type it picks
 * a display style and the largest show size. rebuildItemDisplayInfos then turns each page into
 * display items through FileLayout, records where each page starts and which item begins it, and
 * derives showSize, contentSize and the sample size. The query methods at the end read the
 * pageOffsets and pageItemIndexes built there, using 1-based page numbers local to this sub file.
 */
package im.zego.zegodocs.layout

import android.util.SparseIntArray
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.layout.LayoutHelper.ItemDisplayInfo
import im.zego.zegodocs.layout.LayoutHelper.STYLE_DYNAMIC_H5
import im.zego.zegodocs.layout.LayoutHelper.STYLE_FILL_HEIGHT_FLIP
import im.zego.zegodocs.layout.LayoutHelper.STYLE_FILL_WIDTH
import im.zego.zegodocs.layout.LayoutHelper.STYLE_FILL_WIDTH_FLIP
import im.zego.zegodocs.layout.LayoutHelper.STYLE_UNDEFINED
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import im.zego.zegodocs.sdk.util.DocsLogger
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class SubFileLayout(val docFileId: String, private val docType: Int, private val subFile: ZegoDocsSubFile) {

    private val logTag = "LayoutSubFile"

    var pageCount = 0
        private set
    var maxWidth = 0
        private set
    var totalHeight = 0
        private set
    var showSize: ZegoSize = ZegoSize.current
        private set
    var maxShowSize: ZegoSize = ZegoSize.current
        private set
    var displayStyle = STYLE_FILL_WIDTH
        private set
    var contentSize: ZegoSize = ZegoSize.current
        private set
    /**
     * Rebuilt from scratch by rebuildItemDisplayInfos; holds every page's items in page order.
     */
    val itemDisplayInfos = ArrayList<ItemDisplayInfo>()
    /**
     * Maps a page number relative to this sub file to the index in itemDisplayInfos of that page's
     * first item.
     */
    private val pageItemIndexes = SparseIntArray()
    /**
     * Display y offset at which each page starts, entry i belonging to page i + 1; getPageIndexAt
     * binary-searches it, so it must stay in ascending order.
     */
    private val pageOffsets = ArrayList<Int>()
    /**
     * Power-of-two downsampling factor from calcInSampleSize; 1 until the first rebuild.
     */
    private var inSampleSize = 1

    fun getPageInfos(): Array<ZegoDocsPageInfo>? {
        return subFile.pages
    }

    /**
     * Sets pageCount, maxWidth, totalHeight, displayStyle and maxShowSize; with null or empty
     * pages it returns early and all of them keep their earlier values.
     */
    fun calculateBasicInfo(outerSize: ZegoSize) {
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "calcPagesBasicInfo()",
            82,
            docFileId,
            "outerSize = $outerSize"
        )
        val pageInfos = subFile.pages
        if (pageInfos == null || pageInfos.isEmpty()) {
            return
        }
        var totalHeight = 0
        var maxWidth = 0
        var firstItemRatio = 0f
        var firstItemRatioSet = false
        var sameRatio = true
        for (pageInfo in pageInfos) {
            // Width-over-height ratio of each page; the first one is the reference for sameRatio
            // and for later scaling.
            val wh = pageInfo.size.width.toFloat() / pageInfo.size.height
            if (!firstItemRatioSet) {
                firstItemRatioSet = true
                firstItemRatio = wh
            }
            // Ratios are compared after truncating to four decimals, so 1.33333 and 1.33339 both
            // give 13333 and count as equal.
            if (sameRatio && (wh * 10000).toInt() != (firstItemRatio * 10000).toInt()) {
                sameRatio = false
            }
            maxWidth = max(pageInfo.size.width, maxWidth)
            totalHeight += pageInfo.size.height
        }
        this.pageCount = pageInfos.size
        this.maxWidth = maxWidth
        this.totalHeight = totalHeight
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "calcPagesBasicInfo()",
            121,
            "",
            "docFileId:" + docFileId + "  " +
                    "subFile:" + subFile.fileName + " " +
                    "pageCount:" + this.pageCount + " " +
                    "maxWidth:" + this.maxWidth + " " +
                    "firstRate:" + firstItemRatio + " " +
                    "sameRate:" + sameRatio
        )
        when (docType) {
            ZegoDocsViewConstants.ZegoDocsViewFileTypeDOC -> {
                displayStyle = STYLE_FILL_WIDTH
                maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "calcPagesBasicInfo()",
                    128,
                    "",
                    "type:doc fillup:width V-scroll"
                )
            }
            ZegoDocsViewConstants.ZegoDocsViewFileTypeELS -> {
                displayStyle = STYLE_FILL_WIDTH
                maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "calcPagesBasicInfo()",
                    132,
                    "",
                    "type:xls fillup:width V-scroll"
                )
            }
            ZegoDocsViewConstants.ZegoDocsViewFileTypePDF -> {
                // Same-ratio pages with a ratio from 1 up to the bound rounded to three decimals
                // (2.085) flip page by page; anything else scrolls vertically at full outer size.
                if (sameRatio && firstItemRatio >= 1f && firstItemRatio.round(3) <= 2.0846906f.round(3)) {
                    maxShowSize = scaleToFit(outerSize, firstItemRatio)
                    // Fill-width flipping is chosen when the fitted size ends up exactly as wide
                    // as the outer area, otherwise fill-height.
                    displayStyle = if (maxShowSize.width == outerSize.width) {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            140,
                            "",
                            "type:pdf fillup:width H-flip  why:(0.48, 1) && same rate"
                        )
                        STYLE_FILL_WIDTH_FLIP
                    } else {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            143,
                            "",
                            "type:pdf fillup:height H-flip  why:(0.48, 1) && same rate"
                        )
                        STYLE_FILL_HEIGHT_FLIP
                    }
                } else {
                    displayStyle = STYLE_FILL_WIDTH
                    maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                    DocsLogger.debug(
                        "KEY_DOCSVIEW",
                        "calcPagesBasicInfo()",
                        150,
                        "",
                        "type:pdf fillup:width V-scroll"
                    )
                }
            }
            ZegoDocsViewConstants.ZegoDocsViewFileTypePPT -> {
                // Slides flip only when every page shares the first ratio; mixed ratios fall back
                // to STYLE_UNDEFINED at full outer size.
                if (sameRatio) {
                    maxShowSize = scaleToFit(outerSize, firstItemRatio)
                    displayStyle = if (maxShowSize.width == outerSize.width) {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            157,
                            "",
                            "type:ppt fillup:width H-flip"
                        )
                        STYLE_FILL_WIDTH_FLIP
                    } else {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            161,
                            "",
                            "type:ppt fillup:height H-flip"
                        )
                        STYLE_FILL_HEIGHT_FLIP
                    }
                } else {
                    displayStyle = STYLE_UNDEFINED
                    maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                    DocsLogger.debug(
                        "KEY_DOCSVIEW",
                        "calcPagesBasicInfo()",
                        167,
                        "",
                        "type:ppt fillup:undefine V-scroll why:not same rate"
                    )
                }
            }
            ZegoDocsViewConstants.ZegoDocsViewFileTypeDynamicPPTH5,
            ZegoDocsViewConstants.ZegoDocsViewFileTypeCustomH5 -> {
                // H5 types always scale to the first page's ratio, with no sameRatio check.
                maxShowSize = scaleToFit(outerSize, firstItemRatio)
                displayStyle = STYLE_DYNAMIC_H5
                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "calcPagesBasicInfo()",
                    177,
                    "",
                    "type:DynamicPPTH5 fillup:width V-scroll"
                )
            }
            ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG -> {
                // Small images, whose whole stack fits in 640 by 400, are fitted into a box capped
                // at 640 by 400 and at the outer size, using the ratio of the whole stack rather
                // than the first page.
                if (this.maxWidth <= 640 && totalHeight <= 400) {
                    val maxWidth = if (outerSize.width < 640) outerSize.width else 640
                    val maxHeight = if (outerSize.height < 400) outerSize.height else 400
                    maxShowSize = scaleToFit(
                        ZegoSize(maxWidth, maxHeight), this.maxWidth.toFloat() / totalHeight
                    )
                    // Compares against the fixed 640, not the outer width, so when the outer width
                    // is below 640 the result is always STYLE_FILL_HEIGHT_FLIP.
                    displayStyle = if (maxShowSize.width == 640) {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            181,
                            "",
                            "type:img fillup:width why:640*400"
                        )
                        STYLE_FILL_WIDTH_FLIP
                    } else {
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            184,
                            "",
                            "type:img fillup:height why:640*400"
                        )
                        STYLE_FILL_HEIGHT_FLIP
                    }
                } else {
                    // This ratio is height over width, the inverse of the one used elsewhere;
                    // between about 0.48 and 2.2 with a width of at most 1440, the images flip
                    // using the first page's ratio.
                    val ratio = totalHeight.toFloat() / this.maxWidth
                    if (ratio <= 2.2f && this.maxWidth <= 1440 && ratio >= 0.4796875f) {
                        maxShowSize = scaleToFit(outerSize, firstItemRatio)
                        displayStyle = if (maxShowSize.width == outerSize.width) {
                            DocsLogger.debug(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                197,
                                "",
                                "type:img fillup:width why:<2.2"
                            )
                            STYLE_FILL_WIDTH_FLIP
                        } else {
                            DocsLogger.debug(
                                "KEY_DOCSVIEW",
                                "calcPagesBasicInfo()",
                                200,
                                "",
                                "type:img fillup:width why:<2.2"
                            )
                            STYLE_FILL_HEIGHT_FLIP
                        }
                    } else {
                        displayStyle = STYLE_FILL_WIDTH
                        maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                        DocsLogger.debug(
                            "KEY_DOCSVIEW",
                            "calcPagesBasicInfo()",
                            206,
                            "",
                            "type:img fillup:width"
                        )
                    }
                }
            }
            else -> {
                displayStyle = STYLE_FILL_WIDTH
                maxShowSize = ZegoSize(outerSize.width, outerSize.height)
                DocsLogger.debug(
                    "KEY_DOCSVIEW",
                    "calcPagesBasicInfo()",
                    211,
                    "",
                    "type:other($docType) fillup:width V-scroll"
                )
            }
        }
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "calcPagesBasicInfo()",
            259,
            "",
            "mDisplayStyle:$displayStyle,mShowMaxSize:$maxShowSize"
        )
    }

    /**
     * 流式展示
     *
     * @param preFileTotalSize 在本组件内，多个 SubFile 页码是连接在一起的，
     * preFileTotalSize 代表前面每个子文件的总页数。
     */
    fun rebuildItemDisplayInfos(preFileTotalSize: Int) {
        // Relies on maxWidth, maxShowSize and displayStyle from calculateBasicInfo, and the !!
        // below throws if the sub file has no page array. All three collections are cleared first
        // so a rebuild after a size change starts empty.
        pageOffsets.clear()
        pageItemIndexes.clear()
        itemDisplayInfos.clear()
        var calcShowAllHeight = 0
        var pagesOrgOffsetY = 0
        for (pageInfo in subFile.pages!!) {
            pageOffsets.add(calcShowAllHeight)
            // The key is the page number within this sub file, since page numbers run on across
            // sub files; the value is the index this page's first item is about to occupy.
            pageItemIndexes.put(pageInfo.pageNumber - preFileTotalSize, itemDisplayInfos.size)

            // 一页(PageItem)的展示布局，包括背景色区域(FillItem)和页矩形区域(PageItem)
            val pageItemLayout = FileLayout(
                docType, maxWidth, maxShowSize, displayStyle
            )
            pageItemLayout.setVirtualPages(pageInfo, maxShowSize)

            // 将展示布局加入到集合
            itemDisplayInfos.addAll(pageItemLayout.getItemList())
            // Drift check: the page's bottom in original units is scaled by maxShowSize.width /
            // maxWidth to where it should end on screen. With maxShowSize.width 1080, maxWidth
            // 2160 and 1000-high pages, page 1 should end at 500; if the layout made it 499 high,
            // the difference 1 goes to shiftItems.
            val nextOrgOffsetY = pagesOrgOffsetY + pageInfo.size.height
            val calcCurrentDocOffsetY = calcShowAllHeight + pageItemLayout.getHeightValue()
            val calcNextOrgOffsetY = maxShowSize.width.toFloat() * nextOrgOffsetY / maxWidth

            val diffOriAndCalcHeight = calcNextOrgOffsetY - calcCurrentDocOffsetY
            val roundedDiff = diffOriAndCalcHeight.roundToInt()
            // Negative differences and those rounding to 0 are left alone.
            if (diffOriAndCalcHeight > 0 && roundedDiff > 0) {
                // 将差距平均到图片上
                pageItemLayout.shiftItems(roundedDiff)
            }

            // The height is read again after any shift, and that value advances the running offset
            // for the next page.
            calcShowAllHeight += pageItemLayout.getHeightValue()
            pagesOrgOffsetY += pageInfo.size.height
        }

        // Scrolling, width-flipping and H5 styles take the full show width but only as much height
        // as the content needs, capped at maxShowSize.height; other styles use maxShowSize whole.
        // A zero total height falls back to maxShowSize.height.
        if ((displayStyle == STYLE_FILL_WIDTH
                    || displayStyle == STYLE_FILL_WIDTH_FLIP || displayStyle == STYLE_DYNAMIC_H5)
        ) {
            showSize = ZegoSize(
                maxShowSize.width,
                if (calcShowAllHeight == 0) maxShowSize.height else min(calcShowAllHeight, maxShowSize.height)
            )
        } else {
            showSize = maxShowSize
        }
        // contentSize is the whole scrollable extent: show width by summed page heights, or
        // showSize.height when nothing had height.
        contentSize = ZegoSize(showSize.width, if (calcShowAllHeight ==0) showSize.height else calcShowAllHeight)

        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "rebuildItemDisplayInfos()",
            266,
            "",
            "showSize:$showSize,mDisplayStyle:$displayStyle,docFileId:$docFileId,pagesOrgSize:$maxWidth * $totalHeight,contentSize:${contentSize.width} * ${contentSize.height}"
        )
        // These ratios feed only the log line below.
        val orgSize = ZegoSize(maxWidth, totalHeight)
        val orgRatio = orgSize.width.toFloat() / orgSize.height
        val contentRatio = contentSize.width.toFloat() / contentSize.height
        DocsLogger.debug(
            "KEY_DOCSVIEW",
            "rebuildItemDisplayInfos()",
            283,
            "",
            "accumDisplayHeight:$calcShowAllHeight,w/h page:$orgRatio display:$contentRatio,mPageOffsetYList:$pageOffsets"
        )
        // Compares the original stacked size, maxWidth by totalHeight, against the final showSize.
        inSampleSize = calcInSampleSize(showSize, maxWidth, totalHeight)
    }

    /**
     * Fits a box of ratio orgRate inside outerSize. With outer 1080x1920 (0.5625) and orgRate
     * 1.333 the width is kept and the height becomes 810; with outer 1920x1080 the height is kept
     * and the width becomes ceil(1.333 * 1080) = 1440. The kept-width branch truncates, the
     * kept-height branch rounds up.
     */
    private fun scaleToFit(outerSize: ZegoSize, orgRate: Float): ZegoSize {
        val displayRate = outerSize.width.toFloat() / outerSize.height
        return if (orgRate > displayRate) ZegoSize(
            outerSize.width,
            (outerSize.width / orgRate).toInt()
        ) else ZegoSize(ceil(orgRate * outerSize.height).toInt(), outerSize.height)
    }

    /**
     * Rounds to the nearest value at the given decimals, e.g. 2.0846906 to three decimals gives
     * 2.085.
     */
    private fun Float.round(decimals: Int): Double {
        val multiplier = 10.0.pow(decimals)
        return (this * multiplier).roundToLong() / multiplier
    }

    /**
     * Returns the largest power of two s for which width and height, halved repeatedly by integer
     * division to width / s and height / s, both still exceed showSize. For 4000x3000 against
     * 1000x800, 2000x1500 exceeds it so s becomes 2, then 1000x750 does not, so 2 is returned; if
     * either side is not larger at the start, 1.
     */
    private fun calcInSampleSize(showSize: ZegoSize, width: Int, height: Int): Int {
        var inSampleSize = 1
        if (width > showSize.width && height > showSize.height) {
            var newWidth = width / 2
            var newHeight = height / 2
            while (newWidth > showSize.width && newHeight > showSize.height) {
                inSampleSize *= 2
                newWidth /= 2
                newHeight /= 2
            }
        }
        DocsLogger.debug("KEY_DOCSVIEW", "calcInSampleSize()", 352, docFileId, "inSampleSize:$inSampleSize")
        return inSampleSize
    }

    /**
     * Pages never registered in pageItemIndexes yield 0, the same as the first item.
     */
    fun getFirstItemIndex(pageNumber: Int): Int {
        return pageItemIndexes[pageNumber, 0]
    }

    /**
     * Gives a 1-based page number: an exact hit at index i returns i + 1 and a miss returns the
     * insertion point. With offsets [0, 500, 1000], y 0 gives page 1, y 500 gives page 2, and y
     * 700 has insertion point 2, so page 2.
     */
    fun getPageIndexAt(offsetY: Int): Int {
        return abs(pageOffsets.binarySearch(offsetY) + 1)
    }

    /**
     * Page number plus the fraction of that page passed; with the offsets above and page 2 being
     * 500 high, y 700 gives 2 + 200 / 500 = 2.4.
     */
    fun getPagePosition(offsetY: Int): Float {
        val pageIndex = getPageIndexAt(offsetY)
        return pageIndex + (offsetY - getPageOffset(pageIndex)).toFloat() / getPageHeight(
            pageIndex
        )
    }

    /**
     * Takes a 1-based page number, hence the minus one.
     */
    fun getPageOffset(pageNumber: Int): Int {
        return pageOffsets[pageNumber - 1]
    }

    /**
     * The last page has no following offset, so its height runs to the bottom of contentSize.
     */
    fun getPageHeight(pageNumber: Int): Int {
        return if (pageNumber == pageCount) contentSize.height - getPageOffset(pageNumber) else getPageOffset(
            pageNumber + 1
        ) - getPageOffset(pageNumber)
    }

    fun getShowInSampleSize(): Int {
        return inSampleSize
    }

    /**
     * A single page never counts as a flip layout, whatever the style.
     */
    fun isFlipLayout(): Boolean {
        return pageCount > 1 && (displayStyle == STYLE_FILL_WIDTH_FLIP || displayStyle == STYLE_FILL_HEIGHT_FLIP)
    }
}
