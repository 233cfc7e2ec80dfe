package im.zego.zegodocs;

import static im.zego.zegodocs.TestDocs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoDocsViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ZegoDocsViewManager manager = ZegoDocsViewManager.getInstance();
    private ZegoDocsView view;

    @Before
    public void setUp() {
        List<Integer> codes = new ArrayList<>();
        manager.init(RuntimeEnvironment.getApplication(), ZegoDocsViewManagerTest.signConfig(), codes::add);
        idle();
        assertEquals(List.of(0), codes);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ZegoDocsView(activity);
        activity.setContentView(view);
        settle();
    }

    @After
    public void tearDown() {
        view.unloadFile();
        manager.uninit();
    }

    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String upload(File file) {
        TestDocs.Events events = new TestDocs.Events();
        ZegoDocsViewManager.getInstance().uploadFile(file.getPath(), 3, events);
        idle();
        return (String) events.lastValue(ZegoDocsViewConstants.UPLOAD_FILEID);
    }

    int load(String fileId) {
        List<Integer> codes = new ArrayList<>();
        view.loadFile(fileId, "", codes::add);
        settle();
        return codes.get(0);
    }

    static void collect(View v, Class<?> type, List<View> into) {
        if (type.isInstance(v)) {
            into.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, into);
            }
        }
    }

    @Test
    public void loadDescribesFileAndShowsPages() throws Exception {
        String fileId = upload(TestDocs.pdf(tmp.newFile("three.pdf"), 600, 800, 600, 800, 600, 800));
        assertEquals(0, load(fileId));
        assertEquals(fileId, view.getFileID());
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypePDF, view.getFileType());
        assertEquals("three.pdf", view.getFileName());
        assertEquals(3, view.getPageCount());
        Size visible = view.getVisibleSize();
        Size content = view.getContentSize();
        System.out.println("visible " + visible + " content " + content + " ratio " + view.getAspectRadio()
            + " thumbs " + view.getThumbnailUrlList());
        List<View> images = new ArrayList<>();
        collect(view, ImageView.class, images);
        System.out.println("images " + images.size());
        for (View image : images) {
            System.out.println(" drawable " + ((ImageView) image).getDrawable() + " " + image.getWidth() + "x" + image.getHeight());
        }
    }

    @Test
    public void viewWithoutFileRefusesLoadAndScroll() {
        List<Object> results = new ArrayList<>();
        view.loadFile("", null, results::add);
        view.scrollTo(1.5f, results::add);
        assertEquals(List.of(2000002, false), results);
    }
}
