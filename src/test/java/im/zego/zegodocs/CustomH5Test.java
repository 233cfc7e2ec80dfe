/*
 * Robolectric tests of custom H5 documents through the manager and a shown view. Each test starts
 * from a signed init and a shown view, and tearDown unloads the file and uninits the shared
 * manager so the next test starts clean. uploadH5 runs one upload to completion and answers its
 * last state and code; loadExample builds on it to upload the example zip and load it by the file
 * id from the upload's last message. The tests then check upload validation, page and step
 * movement, animations and the operation auth limits.
 */
package im.zego.zegodocs;

import static im.zego.zegodocs.TestDocs.idle;
import static im.zego.zegodocs.ZegoDocsViewTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import im.zego.zegodocs.sdk.ZegoDocsReflection;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomH5Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The manager is a singleton shared by every test, which is why tearDown uninits it.
     */
    private final ZegoDocsViewManager manager = ZegoDocsViewManager.getInstance();
    private ZegoDocsView view;

    @Before
    public void setUp() {
        view = ZegoDocsViewTest.initAndShow(ZegoDocsViewManagerTest.signConfig());
    }

    @After
    public void tearDown() {
        view.unloadFile();
        manager.uninit();
    }

    /**
     * The listener may hear several events; only the last state and code pair is answered.
     */
    int[] uploadH5(File file, ZegoDocsViewCustomH5Config config, TestDocs.Events events) {
        manager.uploadH5File(file.getPath(), config, events);
        idle();
        return events.last();
    }

    /** Uploads and loads the example document; answers the load code. */
    int loadExample() throws Exception {
        TestDocs.Events events = new TestDocs.Events();
        // The example zip with 960x540 and 3 pages must end in state 2 with code 0 before it can
        // be loaded.
        assertArrayEquals(new int[]{2, 0}, uploadH5(TestDocs.exampleH5(tmp.newFile("slides.zip")),
                TestDocs.h5Config(960, 540, 3), events));
        List<Integer> codes = new ArrayList<>();
        // codes.get(0) below throws when settle did not let the load answer.
        view.loadFile((String) events.lastValue(ZegoDocsViewConstants.UPLOAD_FILEID), "", codes::add);
        settle();
        return codes.get(0);
    }

    @Test
    public void uploadChecksConfigAndZip() throws Exception {
        File good = TestDocs.exampleH5(tmp.newFile("slides.zip"));
        File notZip = tmp.newFile("plain.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        File other = tmp.newFile("other.html");
        File noIndex = TestDocs.zip(tmp.newFile("noindex.zip"), other);
        // Zero width, zero height, zero pages and two thumbnails for three pages must all give the
        // same code; a text file named .zip and a zip without index.html each give their own.
        Object[][] cases = {
                {good, TestDocs.h5Config(0, 540, 3), 2000002},
                {good, TestDocs.h5Config(960, 0, 3), 2000002},
                {good, TestDocs.h5Config(960, 540, 0), 2000002},
                {good, TestDocs.h5Config(960, 540, 3, "a.png", "b.png"), 2000002},
                {notZip, TestDocs.h5Config(960, 540, 3), 2030016},
                {noIndex, TestDocs.h5Config(960, 540, 3), 2030017},
        };
        for (Object[] c : cases) {
            // Every bad case must end in state 1 with its code.
            assertArrayEquals(new int[]{1, (Integer) c[2]},
                    uploadH5((File) c[0], (ZegoDocsViewCustomH5Config) c[1], new TestDocs.Events()));
        }
        // The provider serves this file, so the same zip is uploaded through a content Uri.
        ZegoDocsViewManagerTest.PickerProvider.file = good;
        Robolectric.setupContentProvider(ZegoDocsViewManagerTest.PickerProvider.class, "picker");
        TestDocs.Events events = new TestDocs.Events();
        manager.uploadH5File(Uri.parse("content://picker/slides"), TestDocs.h5Config(960, 540, 3), events);
        idle();
        assertArrayEquals(new int[]{2, 0}, events.last());
        // the zip check reads the first entry into the cache folder, and knows a file that is no zip
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // The first entry lands inside the cache folder, not beside it under a name joined without
        // a separator.
        assertTrue(new File(cacheDir, "index.html").isFile());
        assertFalse(new File(cacheDir.getPath() + "index.html").exists());
        ZegoDocsViewManagerTest.PickerProvider.file = notZip;
        // The zip check on a content Uri, opened with mode "r", answers false for the file that is
        // not a zip.
        assertFalse(ZegoDocsReflection.isZipFileValid(RuntimeEnvironment.getApplication(), "content://picker/plain", "r"));
    }

    @Test
    public void loadsAsCustomH5WithItsPages() throws Exception {
        assertEquals(0, loadExample());
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypeCustomH5, view.getFileType());
        // Three pages as the config gave them, starting on page 1, step 1.
        assertEquals(3, view.getPageCount());
        assertEquals(1, view.getCurrentPage());
        assertEquals(1, view.getCurrentStep());
        List<Object> results = new ArrayList<>();
        // Scrolling to 1f, the far end, lands on page 3, the last.
        view.scrollTo(1f, results::add);
        settle();
        assertEquals(List.of(true), results);
        assertEquals(3, view.getCurrentPage());
    }

    @Test
    public void stepsMoveThroughPagesAndStopAtTheEnds() throws Exception {
        assertEquals(0, loadExample());
        List<Object> results = new ArrayList<>();
        // At page 1 step 1 there is no step before, so this answers false; the next one moves to
        // step 2.
        view.previousStep(results::add);
        settle();
        view.nextStep(results::add);
        settle();
        assertEquals(List.of(1, 2), List.of(view.getCurrentPage(), view.getCurrentStep()));
        // Page 1 has two steps, so this moves on to page 2 step 1.
        view.nextStep(results::add);
        settle();
        assertEquals(List.of(2, 1), List.of(view.getCurrentPage(), view.getCurrentStep()));
        view.flipPage(2, 3, results::add);
        settle();
        assertEquals(List.of(2, 3), List.of(view.getCurrentPage(), view.getCurrentStep()));
        // Both flips are issued before settling: the step 4 one is refused at once, so its false
        // lands before the true of the flip to page 3.
        view.flipPage(3, 1, results::add);
        view.flipPage(2, 4, results::add);
        settle();
        // Page 3 has one step and is the last page, so there is nowhere to go.
        view.nextStep(results::add);
        settle();
        // the step past the page's three is refused at once, before the flip to page 3 ends
        assertEquals(List.of(false, true, true, true, false, true, false), results);
        assertEquals(3, view.getCurrentPage());
    }

    @Test
    public void animationsPlayStopAndKeepToThePageWithoutScrollRight() throws Exception {
        assertEquals(0, loadExample());
        List<Object> heard = new ArrayList<>();
        // The animation listener records the played JSON; the step listener records the click
        // before the change.
        view.setAnimationListener(heard::add);
        view.setStepChangeListener(new IZegoDocsViewCurrentStepChangeListener() {
            @Override
            public void onChanged() {
                heard.add("changed");
            }

            @Override
            public void onStepChangeForClick() {
                heard.add("click");
            }
        });
        // Playing the animation takes the page from step 1 to step 2, and stopPlay(1) brings it
        // back to step 1.
        view.playAnimation("{\"id\":\"title\"}");
        settle();
        assertEquals(List.of("{\"id\":\"title\"}", "click", "changed"), heard);
        assertEquals(2, view.getCurrentStep());
        view.stopPlay(1);
        settle();
        assertEquals(1, view.getCurrentStep());

        HashMap<String, Integer> auth = new HashMap<>();
        auth.put("scale", 1);
        auth.put("scroll", 0);
        // With scroll set to 0, a step may not cross into another page: the flip to step 2 of page
        // 1 succeeds and the next step, which would reach page 2, answers false.
        view.setOperationAuth(auth);
        List<Object> results = new ArrayList<>();
        view.flipPage(1, 2, results::add);
        settle();
        view.nextStep(results::add);
        settle();
        assertEquals(List.of(true, false), results);
        assertEquals(1, view.getCurrentPage());
    }
}
