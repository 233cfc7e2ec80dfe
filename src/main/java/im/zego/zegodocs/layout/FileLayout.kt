/*
 * Lays out one document page for display: it picks a fill style when none was given, turns the
 * page's virtual pages into one or more PageLayout instances, and joins their display items and
 * heights into a single list and total. setVirtualPages must run before items or totalHeight mean
 * anything. shiftItems can be called afterwards to grow the page-bottom items and the total by the
 * same amount.
 */
package im.zego.zegodocs.layout

import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo

internal class FileLayout(
    val docType: Int, val pagesMaxWidth: Int,
    val showMaxSize: ZegoSize, val displayStyle: Int
) {
    val items = ArrayList<LayoutHelper.ItemDisplayInfo>()
    var totalHeight = 0

    /**
     * Returns the live list, so later setVirtualPages or shiftItems calls change what the caller
     * already holds.
     */
    fun getItemList(): ArrayList<LayoutHelper.ItemDisplayInfo> {
        return this.items
    }

    fun getHeightValue(): Int {
        return this.totalHeight
    }

    /** 布局virtualPages */
    fun setVirtualPages(pageInfo: ZegoDocsPageInfo, mShowMaxSize: ZegoSize) {
        this.items.clear()

        val pageSize = pageInfo.size
        val orientation = pageInfo.orientation
        var displayStyle = this.displayStyle
        // An undefined style is resolved by aspect ratio. A 1600x900 page (1.78) shown in 1000x800
        // (1.25) is relatively wider than the view, so it fills the width; a relatively narrower
        // page fills the height.
        if (displayStyle == LayoutHelper.STYLE_UNDEFINED) {
            // 按文档横竖屏来布局
            displayStyle = if (pageSize.width.toFloat() / pageSize.height.toFloat() > this.showMaxSize.width
                    .toFloat() / this.showMaxSize.height.toFloat()
            ) {
                LayoutHelper.STYLE_FILL_WIDTH_FLIP
            } else {
                LayoutHelper.STYLE_FILL_HEIGHT_FLIP
            }
        }

        // 按vPage布局
        val pageLayouts = ArrayList<PageLayout>()
        val vPageArray = pageInfo.virtualPageInfos
        if ((vPageArray != null) && vPageArray.isNotEmpty()) {
            // 所有vPage放在同一个PageLayout中
            if (orientation != 0) {
                val layout = PageLayout(
                    this.docType, pageSize, displayStyle, this.pagesMaxWidth, this.showMaxSize, true
                )
                if (vPageArray[0] != null) {
                    layout.layoutPages(vPageArray, mShowMaxSize)
                    pageLayouts.add(layout)
                }
            } else { // 每个vPage单独一个PageLayout
                var i = 0
                val n = vPageArray.size
                while (i < n) {
                    val curPageInfo = vPageArray[i]
                    if (curPageInfo != null) {
                        // Only the last array index is marked as the page bottom, so if that entry
                        // is null, no layout gets the mark.
                        val atPageBottom = (i == (vPageArray.size - 1))

                        val layout = PageLayout(
                            this.docType,
                            pageSize,
                            displayStyle, this.pagesMaxWidth, this.showMaxSize, atPageBottom
                        )

                        layout.layoutPages(
                            arrayOf(curPageInfo),
                            mShowMaxSize
                        )

                        pageLayouts.add(layout)
                    }

                    i++
                }
            }
        }

        // Totals are recomputed from the new layouts, so a page with no virtual pages leaves
        // height and items at zero or empty.
        this.items.clear()
        this.totalHeight = 0
        for (pageLayout in pageLayouts) {
            this.totalHeight += pageLayout.totalHeightValue
            this.items.addAll(pageLayout.getItemList())
        }
    }

    /** 增加页底item的高度 */
    fun shiftItems(distance: Int) {
        for (itemInfo in this.items) {
            if (itemInfo.isAtPageBottom) {
                val oldSize = itemInfo.displaySize
                val newSize = ZegoSize(oldSize.width, oldSize.height + distance)
                itemInfo.displaySize = newSize
            }
        }

        // The total grows once by distance, not once per shifted item; a negative distance shrinks
        // both the items and the total.
        this.totalHeight += distance
    }
}
