/*
 * Checks how a sub-file is laid out against the outer size: the display style chosen from its doc
 * type and page shapes, the largest shown size, the offsets at which pages stack, and how an image
 * too wide for one texture is cut into pieces. Sub-files are built from width and height pairs,
 * and layouts are measured before each check.
 */
package im.zego.zegodocs;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import im.zego.zegodocs.layout.LayoutHelper;
import im.zego.zegodocs.layout.SubFileLayout;
import im.zego.zegodocs.sdk.ZegoSize;
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo;
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;
import im.zego.zegodocs.sdk.model.ZegoDocsVirtualPageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubFileLayoutTest {

    /**
     * Values come in width and height pairs; each page is numbered from 1 with one virtual page of
     * the same size, and an odd last value is ignored.
     */
    static ZegoDocsSubFile subFile(int... sizes) {
        ZegoDocsPageInfo[] pages = new ZegoDocsPageInfo[sizes.length / 2];
        for (int i = 0; i < pages.length; i++) {
            ZegoSize size = new ZegoSize(sizes[2 * i], sizes[2 * i + 1]);
            pages[i] = new ZegoDocsPageInfo(i + 1, size, 0,
                    new ZegoDocsVirtualPageInfo[]{new ZegoDocsVirtualPageInfo(i + 1, size)}, "", "");
        }
        return new ZegoDocsSubFile(pages, "f", null);
    }

    /**
     * calculateBasicInfo must run before the style and sizes can be read.
     */
    static SubFileLayout layout(int docType, ZegoDocsSubFile subFile, int outerWidth, int outerHeight) {
        SubFileLayout layout = new SubFileLayout("id", docType, subFile);
        layout.calculateBasicInfo(new ZegoSize(outerWidth, outerHeight));
        return layout;
    }

    @Test
    public void displayStyleFollowsDocTypeAndPageShape() {
        // 16:9 pages fill the width in a square box and the height in a 2000x500 one; mixed
        // landscape and portrait pages give no style for type 1.
        ZegoDocsSubFile wide = subFile(1600, 900, 1600, 900);
        assertEquals(LayoutHelper.STYLE_FILL_WIDTH_FLIP, layout(1, wide, 1000, 1000).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_FILL_HEIGHT_FLIP, layout(1, wide, 2000, 500).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_UNDEFINED, layout(1, subFile(1600, 900, 900, 1600), 1000, 1000).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_FILL_WIDTH_FLIP, layout(8, wide, 1000, 1000).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_FILL_WIDTH, layout(8, subFile(600, 800, 600, 800), 1000, 1000).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_FILL_WIDTH, layout(4, wide, 1000, 1000).getDisplayStyle());
        assertEquals(LayoutHelper.STYLE_DYNAMIC_H5, layout(4096, wide, 1000, 1000).getDisplayStyle());
        // a small image keeps within a 640x400 box
        SubFileLayout small = layout(16, subFile(320, 100), 1000, 1000);
        assertEquals(LayoutHelper.STYLE_FILL_WIDTH_FLIP, small.getDisplayStyle());
        assertEquals(200, small.getMaxShowSize().getHeight());
        assertEquals(1000, layout(8, wide, 1000, 1000).getMaxShowSize().getWidth());
        // 1600x900 fitted to width 1000 gives 1000*900/1600, 562.5, cut to 562.
        assertEquals(562, layout(8, wide, 1000, 1000).getMaxShowSize().getHeight());
    }

    @Test
    public void pagesStackAtTheirOffsets() {
        // In a 300-wide box the 600-wide pages are halved: heights 400, 200 and 400 stack at 0,
        // 400 and 600, 1000 in all, while the shown height is the box's 500.
        SubFileLayout layout = layout(8, subFile(600, 800, 600, 400, 600, 800), 300, 500);
        layout.rebuildItemDisplayInfos(0);
        assertEquals(0, layout.getPageOffset(1));
        assertEquals(400, layout.getPageOffset(2));
        assertEquals(600, layout.getPageOffset(3));
        assertEquals(200, layout.getPageHeight(2));
        assertEquals(400, layout.getPageHeight(3));
        assertEquals(1000, layout.getContentSize().getHeight());
        assertEquals(500, layout.getShowSize().getHeight());
        assertEquals(1, layout.getPageIndexAt(0));
        // Pixel 599 is still page 2, since page 3 starts at 600.
        assertEquals(2, layout.getPageIndexAt(599));
        assertEquals(3, layout.getPageIndexAt(600));
    }

    @Test
    public void imageWiderThanTextureIsCutIntoPieces() {
        SubFileLayout layout = layout(16, subFile(5000, 800), 320, 414);
        layout.rebuildItemDisplayInfos(0);
        List<Rect> pieces = new ArrayList<>();
        for (LayoutHelper.ItemDisplayInfo item : layout.getItemDisplayInfos()) {
            if (item instanceof LayoutHelper.RectDisplayInfo) {
                pieces.add(((LayoutHelper.RectDisplayInfo) item).getRect());
            }
        }
        // A 5000-pixel-wide image is cut at 4096, leaving a second piece of 904 pixels, while one
        // 3000 wide stays a single page.
        assertEquals(List.of(new Rect(0, 0, 4096, 800), new Rect(4096, 0, 5000, 800)), pieces);
        // a smaller image stays one page
        SubFileLayout small = layout(16, subFile(3000, 800), 320, 414);
        small.rebuildItemDisplayInfos(0);
        assertEquals(LayoutHelper.TYPE_PAGE, small.getItemDisplayInfos().get(0).getType());
    }
}
