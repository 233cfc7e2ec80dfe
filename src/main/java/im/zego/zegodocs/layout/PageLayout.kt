/*
 * Sizes the display items for the virtual pages of one page. For an oversized image document,
 * layoutPages cuts the image into a grid of source rectangles sized by computeItemSize. Each row
 * that falls short of the view width gets an extra item from LayoutHelper.createFillDisplayInfo.
 * Otherwise each virtual page becomes one whole item, and the list goes to
 * LayoutHelper.addHorizontalCentering. Results stay in items, totalWidth and totalHeight, which
 * each layoutPages call resets first; FileLayout reads them afterwards.
 */
package im.zego.zegodocs.layout

import android.graphics.Color
import android.graphics.Rect
import im.zego.zegodocs.ZegoDocsViewConstants
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsVirtualPageInfo
import im.zego.zegodocs.sdk.util.DocsLogger
import kotlin.math.min

internal class PageLayout(
    docType: Int, private val pageSize: ZegoSize, pageDisplayStyle: Int, pagesMaxWidth: Int,
    showMaxSize: ZegoSize, atPageBottom: Boolean
) {
    val items: ArrayList<LayoutHelper.ItemDisplayInfo> = ArrayList()
    var totalWidth = 0
    var totalHeight = 0

    var itemHeight = 0f

    /**
     * Tiles are square with this side length: the smaller of the texture and tile limits from
     * LayoutHelper.
     */
    private val pieceWidthLimit = min(LayoutHelper.maxTextureSize, LayoutHelper.getMaxTileSize())
    private val docType: Int
    private val pageDisplayStyle: Int
    private val pagesMaxWidth: Int
    private val showMaxSize: ZegoSize
    private val atPageBottom: Boolean

    fun getItemList(): ArrayList<LayoutHelper.ItemDisplayInfo> {
        return items
    }

    val totalHeightValue: Int
        get() = totalHeight

    /**
     * Finds a power-of-two downscale factor and doubles it while half the image, divided by the
     * factor, still exceeds the view in both dimensions. For a 4000x3000 image and a 1000x800
     * view, the halves are 2000x1500. At factor 1 both sides exceed the view, so the factor
     * becomes 2. At 2 the width of 1000 no longer exceeds 1000, so 2 is returned. If either side
     * already fits, the factor stays 1.
     */
    private fun computeInSampleSize(
        showMaxSize: ZegoSize, originalWidth: Int,
        originalHeight: Int
    ): Int {
        var inSampleSize = 1
        if (originalWidth > showMaxSize.width && originalHeight > showMaxSize.height) {
            val halfWidth = originalWidth / 2
            val halfHeight = originalHeight / 2
            while ((halfWidth / inSampleSize) > showMaxSize.width && (halfHeight / inSampleSize) > showMaxSize.height) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /** 布局本virtualPage file内容，超出尺寸限制时分块 */
    fun layoutPages(vPages: Array<ZegoDocsVirtualPageInfo>, mShowMaxSize: ZegoSize) {
        items.clear()
        totalWidth = 0
        totalHeight = 0
        itemHeight = 0f

        // The factor and scaled size come from the first vPage only, and they serve just to decide
        // whether to tile.
        val inSampleSize =
            computeInSampleSize(mShowMaxSize, vPages[0].size.width, vPages[0].size.height)
        val scaledImageWidth = vPages[0].size.width / inSampleSize
        val scaledImageHeight = vPages[0].size.height / inSampleSize

        if (this.docType == ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG && (scaledImageWidth > pieceWidthLimit || scaledImageHeight > pieceWidthLimit)) {
            DocsLogger.debug(
                "KEY_DOCSVIEW", "setVirtualPages()",
                52, "", "kPieceWidthLimit:" + pieceWidthLimit +
                        ",inSampleSize:" + inSampleSize + ",newWidth:" + scaledImageWidth + ",newHeight:" + scaledImageHeight
            )

            // Column and row counts round up. For a width of 2500 and a limit of 1000, modWidth is
            // 500 and colCount is 3, with the last column 500 wide.
            val modWidth = vPages[0].size.width % pieceWidthLimit
            val colCount = vPages[0].size.width / pieceWidthLimit + (if (modWidth > 0) 1 else 0)

            val modHeight = vPages[0].size.height % pieceWidthLimit
            val rowCount = vPages[0].size.height / pieceWidthLimit + (if (modHeight > 0) 1 else 0)

            for (row in 0 until rowCount) {
                this.totalWidth = 0
                val tileHeight = if ((row == rowCount - 1) && (modHeight > 0)) modHeight else pieceWidthLimit
                for (col in 0 until colCount) {
                    val tileWidth = if ((col == colCount - 1) && (modWidth > 0)) modWidth else pieceWidthLimit

                    // Each rectangle is in source-image pixels; in that example, column 2 spans
                    // left 2000 to right 2500.
                    val pieceRect = Rect(
                        col * pieceWidthLimit,
                        row * pieceWidthLimit,
                        0,
                        0
                    )
                    pieceRect.right = pieceRect.left + tileWidth
                    pieceRect.bottom = pieceRect.top + tileHeight

                    val displaySizeArray =
                        computeItemSize(
                            ZegoSize(tileWidth, tileHeight), pageSize, this.pagesMaxWidth, this.showMaxSize, this.pageDisplayStyle
                        )
                    // itemHeight holds the display height of the last tile, so a row's height is
                    // taken from its last tile.
                    this.itemHeight = displaySizeArray[1]
                    val displaySize = ZegoSize(displaySizeArray[0].toInt(), displaySizeArray[1].toInt())

                    this.totalWidth += displaySize.width
                    val rectDisplayInfo = LayoutHelper.RectDisplayInfo(
                        displaySize, false, -1,
                        vPages[0].virtualPageNumber, pieceRect
                    )
                    this.items.add(rectDisplayInfo)
                }

                // totalWidth is reset per row, so each row gets its own filler.
                val toAddWidth = this.showMaxSize.width - this.totalWidth
                // No filler is added when the row's display width already reaches or exceeds the
                // view width.
                if (toAddWidth > 0) {
                    val fillDisplayInfo =
                        LayoutHelper.createFillDisplayInfo(
                            toAddWidth, this.itemHeight.toInt(), this.atPageBottom, Color.BLACK
                        )
                    this.items.add(fillDisplayInfo)
                }
                // Row heights are summed, so totalHeight is the stacked height of all rows.
                this.totalHeight += this.itemHeight.toInt()
            }
        } else {
            // Each virtual page becomes one item carrying its page number and original size,
            // flagged with this layout's atPageBottom.
            for (vPageInfo in vPages) {
                val displaySizeArray =
                    computeItemSize(
                        vPageInfo.size,
                        pageSize, this.pagesMaxWidth, this.showMaxSize, this.pageDisplayStyle
                    )
                this.itemHeight = displaySizeArray[1]
                this.totalHeight = this.itemHeight.toInt()
                val displaySize = ZegoSize(displaySizeArray[0].toInt(), displaySizeArray[1].toInt())

                this.totalWidth += displaySize.width
                val pageDisplayInfo = LayoutHelper.PageDisplayInfo(
                    displaySize, this.atPageBottom, -1, vPageInfo.virtualPageNumber,
                    vPageInfo.size
                )
                this.items.add(pageDisplayInfo)
            }

            // The return value of LayoutHelper.addHorizontalCentering replaces the summed width.
            this.totalWidth = LayoutHelper.addHorizontalCentering(
                this.items, this.totalWidth, this.totalHeight,
                this.showMaxSize, this.atPageBottom
            )
        }
    }

    /**
     * Returns [width, height] as floats in display pixels, keeping the item's aspect ratio. Both
     * fill-width styles compute the same way: the view width is scaled by itemWidth/pagesMaxWidth
     * and capped at the full view width, e.g. 800*500/1000 = 400 for a 500-wide item. Other styles
     * first scale by height against the page height, e.g. 900*600/1200 = 450 for a 600-high item
     * on a 1200-high page in a 900-high view. They fall back to the width rule when the item is at
     * least as tall as the page.
     */
    fun computeItemSize(
        itemOrgSize: ZegoSize, pageSize: ZegoSize,
        pagesMaxWidth: Int, showMaxSize: ZegoSize, pageDisplayStyle: Int
    ): FloatArray {
        var imageHeight: Float
        var imageWidth: Float

        when (pageDisplayStyle) {
            LayoutHelper.STYLE_FILL_WIDTH -> {
                if (itemOrgSize.width < pagesMaxWidth) {
                    imageWidth = showMaxSize.width.toFloat() * itemOrgSize.width / pagesMaxWidth
                } else {
                    imageWidth = showMaxSize.width.toFloat()
                }
                imageHeight = imageWidth * itemOrgSize.height / itemOrgSize.width
            }

            LayoutHelper.STYLE_FILL_WIDTH_FLIP -> {
                if (itemOrgSize.width < pagesMaxWidth) {
                    imageWidth = showMaxSize.width.toFloat() * itemOrgSize.width / pagesMaxWidth
                } else {
                    imageWidth = showMaxSize.width.toFloat()
                }
                imageHeight = imageWidth * itemOrgSize.height / itemOrgSize.width
            }

            else -> {
                if (itemOrgSize.height < pageSize.height) {
                    imageHeight = showMaxSize.height.toFloat() * itemOrgSize.height / pageSize.height
                    imageWidth = imageHeight * itemOrgSize.width / itemOrgSize.height
                } else if (itemOrgSize.width < pagesMaxWidth) {
                    imageWidth = showMaxSize.width.toFloat() * itemOrgSize.width / pagesMaxWidth
                    imageHeight = imageWidth * itemOrgSize.height / itemOrgSize.width
                } else {
                    imageWidth = showMaxSize.width.toFloat()
                    imageHeight = imageWidth * itemOrgSize.height / itemOrgSize.width
                }
            }
        }

        return floatArrayOf(imageWidth, imageHeight)
    }

    /**
     * Assigns the private vals declared without initialisers; Kotlin requires each of them to be
     * set exactly once here.
     */
    init {
        this.docType = docType
        this.pageDisplayStyle = pageDisplayStyle
        this.pagesMaxWidth = pagesMaxWidth
        this.showMaxSize = showMaxSize
        this.atPageBottom = atPageBottom
    }
}
