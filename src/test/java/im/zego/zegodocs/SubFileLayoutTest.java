package im.zego.zegodocs;

import static org.junit.Assert.assertEquals;

import im.zego.zegodocs.layout.LayoutHelper;
import im.zego.zegodocs.layout.SubFileLayout;
import im.zego.zegodocs.sdk.ZegoSize;
import im.zego.zegodocs.sdk.model.ZegoDocsPageInfo;
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;
import im.zego.zegodocs.sdk.model.ZegoDocsVirtualPageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubFileLayoutTest {

    static ZegoDocsSubFile subFile(int... sizes) {
        ZegoDocsPageInfo[] pages = new ZegoDocsPageInfo[sizes.length / 2];
        for (int i = 0; i < pages.length; i++) {
            ZegoSize size = new ZegoSize(sizes[2 * i], sizes[2 * i + 1]);
            pages[i] = new ZegoDocsPageInfo(i + 1, size, 0,
                    new ZegoDocsVirtualPageInfo[]{new ZegoDocsVirtualPageInfo(i + 1, size)}, "", "");
        }
        return new ZegoDocsSubFile(pages, "f", null);
    }

    static SubFileLayout layout(int docType, ZegoDocsSubFile subFile, int outerWidth, int outerHeight) {
        SubFileLayout layout = new SubFileLayout("id", docType, subFile);
        layout.calculateBasicInfo(new ZegoSize(outerWidth, outerHeight));
        return layout;
    }

    @Test
    public void displayStyleFollowsDocTypeAndPageShape() {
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
        assertEquals(562, layout(8, wide, 1000, 1000).getMaxShowSize().getHeight());
    }
}
