/*
 * Drives ZegoDocsView inside a Robolectric activity: it loads uploaded PDFs, images, spreadsheets
 * and slides, and checks the reported file facts, page layout, flipping, scrolling, scaling,
 * reload and unload, listeners, and the file caching of the manager. setUp inits the manager and
 * shows a view as the activity's content. The helpers upload a file to get its ID, load it, and
 * then settle the main looper so that posted layout and image work has run. A page rendered at
 * some rate is detected as a file named by page and rate under the cache folder, and the bitmaps
 * on show are gathered from the view tree.
 */
package im.zego.zegodocs;

import static im.zego.zegodocs.TestDocs.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoDocsViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ZegoDocsViewManager manager = ZegoDocsViewManager.getInstance();
    /**
     * Init fills in the cache folder of this shared config, and pageImage reads it.
     */
    private final ZegoDocsViewConfig config = ZegoDocsViewManagerTest.signConfig();
    private Activity activity;
    private ZegoDocsView view;

    @Before
    public void setUp() {
        // piece images decode on the main thread, so that a settled looper has shown them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view = initAndShow(config);
        // The activity comes from the view's context, so tests can build more views in the same
        // activity.
        activity = (Activity) view.getContext();
    }

    /** Inits the manager and shows a ZegoDocsView as an Activity's content, as an app does. */
    static ZegoDocsView initAndShow(ZegoDocsViewConfig config) {
        List<Integer> codes = new ArrayList<>();
        ZegoDocsViewManager.getInstance().init(RuntimeEnvironment.getApplication(), config, codes::add);
        idle();
        // Exactly one answer, 0; a failed init stops the test here.
        assertEquals(List.of(0), codes);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZegoDocsView view = new ZegoDocsView(activity);
        activity.setContentView(view);
        // Once the view is the activity's content it gets laid out, and settling lets that layout
        // finish before the view is returned.
        settle();
        return view;
    }

    @After
    public void tearDown() {
        view.unloadFile();
        manager.uninit();
    }

    static void settle() {
        // Twelve steps of 100 ms advance the main looper clock by 1.2 s in all.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String upload(File file) {
        TestDocs.Events events = new TestDocs.Events();
        // Uses the same render type 3 as the manager tests, and returns the UPLOAD_FILEID of the
        // last event.
        ZegoDocsViewManager.getInstance().uploadFile(file.getPath(), 3, events);
        idle();
        return (String) events.lastValue(ZegoDocsViewConstants.UPLOAD_FILEID);
    }

    String threePagePdf() throws Exception {
        return upload(TestDocs.pdf(tmp.newFile("three.pdf"), 600, 800, 600, 800, 600, 800));
    }

    static int load(ZegoDocsView view, String fileId) {
        List<Integer> codes = new ArrayList<>();
        view.loadFile(fileId, "", codes::add);
        settle();
        // Returns the first code heard; this throws if the listener never answered.
        return codes.get(0);
    }

    /**
     * A list of Object, so the Boolean answers of flips and the Integer codes of loads share one
     * list in the order they arrive.
     */
    static List<Object> results() {
        return new ArrayList<>();
    }

    /** The bitmaps the page views show, in layout order. */
    static List<Bitmap> shownPages(View v) {
        // Depth-first, each parent before its children; only ImageViews whose drawable is a
        // BitmapDrawable count.
        List<Bitmap> bitmaps = new ArrayList<>();
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            bitmaps.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                bitmaps.addAll(shownPages(((ViewGroup) v).getChildAt(i)));
            }
        }
        return bitmaps;
    }

    File pageImage(String fileId, int page, int rateTimes10) {
        // rateTimes10 is the render rate times ten, so page 1 at rate 0.6 is
        // <cache>/<fileId>/page-1-6.png.
        return new File(config.getCacheFolder(), fileId + "/page-" + page + "-" + rateTimes10 + ".png");
    }

    static void drag(View target, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // The finger stays at x 100; ten moves 10 ms apart each cover a tenth of the way, so 300
        // to 100 passes 280, 260 and so on down to 100, and it lifts at 200 ms.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    @Test
    public void loadDescribesFileAndShowsPages() throws Exception {
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        assertEquals(fileId, view.getFileID());
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypePDF, view.getFileType());
        assertEquals("three.pdf", view.getFileName());
        assertEquals(3, view.getPageCount());
        Size visible = view.getVisibleSize();
        // After layout the visible size equals the view's own size.
        assertEquals(new Size(view.getWidth(), view.getHeight()), visible);
        // Three pages are stacked, each scaled to the visible width: at 320 px wide the height is
        // 3*320*800/600 = 1280; multiplying before dividing keeps this exact in integer
        // arithmetic.
        assertEquals(new Size(visible.getWidth(), 3 * visible.getWidth() * 800 / 600), view.getContentSize());
        assertEquals(visible.getWidth() / (float) visible.getHeight(), view.getAspectRadio(), 0.001f);
        assertEquals(3, view.getThumbnailUrlList().size());
        // The third thumbnail URL is a file URI whose path exists on disk.
        assertTrue(new File(Uri.parse(view.getThumbnailUrlList().get(2)).getPath()).isFile());
        assertFalse(shownPages(view).isEmpty());
        view.setAssociatedWhiteboardID(42L);
        assertEquals(42L, view.getAssociatedWhiteboardID());

        List<Object> codes = results();
        view.loadFile("", "", codes::add);
        view.loadFile("no-such-file", "", codes::add);
        settle();
        // An empty ID answers 2000002 and an unknown ID 2030010, in the order they were asked.
        assertEquals(List.of(2000002, 2030010), codes);

        String image = upload(TestDocs.png(tmp.newFile("photo.png"), 300, 200));
        codes.clear();
        // a load that the next one replaces before its answer shows nothing
        view.loadFile(fileId, "", codes::add);
        view.loadFile(image, "", codes::add);
        settle();
        // The replaced load answers 2000002, the same code as an empty ID, and the image load that
        // replaced it answers 0.
        assertEquals(List.of(2000002, 0), codes);
        assertEquals("photo.png", view.getFileName());
    }

    @Test
    public void imageLargerThanTextureIsCutIntoPieces() throws Exception {
        String fileId = upload(TestDocs.png(tmp.newFile("wide.png"), 5000, 800));
        assertEquals(0, load(view, fileId));
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypeIMG, view.getFileType());
        // The 5000 × 800 image is shown as two bitmaps rather than one.
        assertEquals(2, shownPages(view).size());
    }

    @Test
    public void unloadEmptiesTheView() throws Exception {
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        List<Object> results = results();
        // a reload still on its way when the file is unloaded
        view.reloadFile(results::add);
        // runOneTask runs only the first queued main looper task, so the reload has started but
        // not finished when the unload comes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        view.unloadFile();
        assertEquals(0, view.getPageCount());
        // The first child is the page container, and unload leaves it empty.
        assertEquals(0, ((ViewGroup) view.getChildAt(0)).getChildCount());
        view.flipPage(2, results::add);
        view.reloadFile(results::add);
        settle();
        // After unload the flip answers false and a reload answers 2000002; only these two answers
        // arrive for the flip and the two reloads.
        assertEquals(List.of(false, 2000002), results);

        results.clear();
        view.loadFile(fileId, "", results::add);
        view.unloadFile();
        settle();
        // A load unloaded before its answer hears 2000002 and leaves nothing shown.
        assertEquals(List.of(2000002), results);
        assertEquals(0, ((ViewGroup) view.getChildAt(0)).getChildCount());
    }

    @Test
    public void reloadKeepsThePosition() throws Exception {
        List<Object> results = results();
        // A reload before any load answers 2000002.
        view.reloadFile(results::add);
        settle();
        assertEquals(0, load(view, threePagePdf()));
        view.flipPage(2, results::add);
        view.reloadFile(results::add);
        settle();
        // The flip answers true, the reload answers 0, and page 2 stays current.
        assertEquals(List.of(2000002, true, 0), results);
        assertEquals(2, view.getCurrentPage());
    }

    @Test
    public void reloadsAskedTogetherAllAnswerNewestLast() throws Exception {
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        List<String> results = new ArrayList<>();
        // Three reloads asked back to back each answer 0, in the order they were asked.
        view.reloadFile(code -> results.add("a" + code));
        view.reloadFile(code -> results.add("b" + code));
        view.reloadFile(code -> results.add("c" + code));
        settle();
        assertEquals(List.of("a0", "b0", "c0"), results);

        // one asked while a single reload waits for its view to be shown gets its own
        ZegoDocsView hidden = new ZegoDocsView(activity);
        // hidden is built in the activity but never attached, yet its load still answers 0.
        assertEquals(0, load(hidden, fileId));
        // d is asked and the looper settles, then e is asked; neither answers while the view is
        // hidden, and once it is shown both answer, d before e.
        hidden.reloadFile(code -> results.add("d" + code));
        settle();
        hidden.reloadFile(code -> results.add("e" + code));
        settle();
        activity.setContentView(hidden);
        settle();
        assertEquals(List.of("a0", "b0", "c0", "d0", "e0"), results);
        hidden.unloadFile();
    }

    @Test
    public void flipGoesToPageWithinRange() throws Exception {
        assertEquals(0, load(view, threePagePdf()));
        List<Object> results = results();
        // The flip acts at once: the current page and the page at the top are already 2 before any
        // settle.
        view.flipPage(2, results::add);
        assertEquals(2, view.getCurrentPage());
        assertEquals(2, view.getCurrentPageAtTop());
        int pageHeight = view.getContentSize().getHeight() / 3;
        // The top of page 2 lies one page height down, for example 1280 / 3 = 426 px for a view
        // 320 px wide.
        assertEquals(pageHeight, view.getCurrentPageInfo().getRect().top, 1f);
        // A content y one pixel past the first page boundary falls on page 2, so page indices
        // start at 1.
        assertEquals(2, view.getPageIndex(pageHeight + 1));
        view.flipPage(0, results::add);
        view.flipPage(4, results::add);
        view.flipPage(3, 1, results::add);
        // Pages run from 1 to 3: 0 and 4 are refused with false, while page 3 with step 1 is
        // accepted.
        assertEquals(List.of(true, false, false, true), results);
        assertEquals(3, view.getCurrentPage());
    }

    @Test
    public void scrollFollowsPercentAndManualScrollCanBeStopped() throws Exception {
        assertEquals(0, load(view, threePagePdf()));
        List<Object> results = results();
        // The percent runs from 0 to 1 over the vertical scroll, so 0.5 lands halfway; -0.1 and
        // 1.1 are refused, and 0 is accepted.
        view.scrollTo(0.5f, results::add);
        assertEquals(0.5f, view.getVerticalPercent(), 0.01f);
        view.scrollTo(-0.1f, results::add);
        view.scrollTo(1.1f, results::add);
        view.scrollTo(0f, results::add);
        assertEquals(List.of(true, false, false, true), results);

        // Moving the finger up from 300 to 100 scrolls the content down, so the percent rises
        // above 0.
        drag(view, 300, 100);
        float dragged = view.getVerticalPercent();
        assertTrue(dragged > 0f);
        view.setManualScrollEnable(false);
        drag(view, 300, 100);
        // With manual scroll disabled, the same drag leaves the percent exactly where it was.
        assertEquals(dragged, view.getVerticalPercent(), 0f);
    }

    @Test
    public void scaleMagnifiesWithinMaxFactorAndAsksPagesAgain() throws Exception {
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        // 320 px shown of a 600 pt page: rate 0.53, asked rounded up to an even tenth
        assertTrue(pageImage(fileId, 1, 6).isFile());
        // A max factor of 2 clamps the asked 5: 0.53 × 2 ≈ 1.07 is asked as 1.2, so page-1-12; the
        // default max of 3 would have given 0.53 × 3 = 1.6, so page-1-16, which must not exist.
        manager.setDocsViewMaxScaleFactor(2f);
        view.scaleDocsView(5f, 0f, 0f);
        settle();
        assertTrue(pageImage(fileId, 1, 12).isFile());
        assertFalse(pageImage(fileId, 1, 16).isFile());
    }

    @Test
    public void pinchScalesOnlyWhileScaleIsEnabled() throws Exception {
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        view.setScaleEnable(false);
        assertFalse(view.isScaleEnable());
        // A pinch from a span of 50 to 100 doubles the scale, 0.53 × 2 ≈ 1.07, asked as page-1-12;
        // with scale disabled no such file appears.
        pinch(view, 50, 100);
        assertFalse(pageImage(fileId, 1, 12).isFile());
        view.setScaleEnable(true);
        pinch(view, 50, 100);
        assertTrue(pageImage(fileId, 1, 12).isFile());
    }

    static void pinch(View target, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1, and the first keeps the default id 0.
        props[1].id = 1;
        dispatch(target, t, MotionEvent.ACTION_DOWN, 1, props, fromSpan);
        // Pointer index 1 is shifted into the action bits, so ACTION_POINTER_DOWN names the second
        // finger.
        dispatch(target, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, fromSpan);
        for (int i = 1; i <= 10; i++) {
            dispatch(target, t + i * 10, MotionEvent.ACTION_MOVE, 2, props, fromSpan + (toSpan - fromSpan) * i / 10);
        }
        dispatch(target, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, toSpan);
        dispatch(target, t + 130, MotionEvent.ACTION_UP, 1, props, toSpan);
        settle();
    }

    private static void dispatch(View target, long time, int action, int count,
                                 MotionEvent.PointerProperties[] props, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // The two pointers sit symmetric about x 160 at y 200, so their distance is the span:
            // a span of 50 puts them at 135 and 185.
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 200;
        }
        // The down time is 10 ms before the event time; pressure and size are 1, and the other
        // fields are 0.
        target.dispatchTouchEvent(MotionEvent.obtain(time - 10, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void sheetsSwitch() throws Exception {
        assertEquals(0, load(view, upload(TestDocs.xlsx(tmp.newFile("book.xlsx"), "Sales", "Costs"))));
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypeELS, view.getFileType());
        assertEquals(List.of("Sales", "Costs"), view.getSheetNameList());
        List<Object> results = results();
        // Both switches answer at once: with two sheets, index 1 is accepted and index 2 is
        // refused with 2000001, so the valid indices are 0 and 1.
        view.switchSheet(1, results::add);
        view.switchSheet(2, results::add);
        assertEquals(List.of(0, 2000001), results);
        assertEquals(1, view.getPageCount());
        // The sheet switched to shows one page, whose thumbnail name ends in thumb-2.png.
        assertTrue(view.getThumbnailUrlList().get(0).endsWith("thumb-2.png"));
    }

    @Test
    public void slideNotes() throws Exception {
        assertEquals(0, load(view, upload(TestDocs.pptx(tmp.newFile("talk.pptx"), "first words", "second words"))));
        assertEquals(ZegoDocsViewConstants.ZegoDocsViewFileTypePPT, view.getFileType());
        // Notes are addressed by a 1-based page number.
        assertEquals("first words", view.getPPTNotes(1));
        assertEquals("second words", view.getPPTNotes(2));
        assertFalse(shownPages(view).isEmpty());
    }

    @Test
    public void listenersHearScrollErrorsSizeAndCompletion() throws Exception {
        List<Object> heard = results();
        view.setDocsViewListener(new IZegoDocsViewListener() {
            @Override
            public void onError(int errorCode) {
                heard.add("error " + errorCode);
            }

            @Override
            public void onScroll(boolean isOnScroll) {
                heard.add("scroll " + isOnScroll);
            }
        });
        view.setVisibleSizeChangedListener((oldSize, newSize) -> heard.add(oldSize + "->" + newSize));
        view.setScrollCompleteListener(success -> heard.add("complete " + success));
        String fileId = threePagePdf();
        assertEquals(0, load(view, fileId));
        Size visible = view.getVisibleSize();
        // The visible-size listener hears the change from 0x0 to the laid-out size.
        assertTrue(heard.contains("0x0->" + visible));
        heard.clear();
        // Even with a null listener, the flip drives scroll true, then scroll false, then complete
        // true, all before it returns.
        view.flipPage(2, null);
        assertEquals(List.of("scroll true", "scroll false", "complete true"), heard);

        heard.clear();
        // With the stored data deleted and the view's cache cleared, the reload cannot find the
        // file and reports onError 2030010, the same code an unknown ID loads with.
        DocsStoreHelper.deleteStore(config, fileId);
        view.clearCache();
        view.reloadFile(null);
        settle();
        assertTrue(heard.contains("error 2030010"));
    }

    @Test
    public void estimatedSizeLaysOutAViewWithoutSize() throws Exception {
        String fileId = threePagePdf();
        ZegoDocsView detached = new ZegoDocsView(activity);
        // The detached view is never laid out, so the estimated 400 × 300 becomes its visible
        // size.
        detached.setEstimatedSize(400, 300);
        assertEquals(0, load(detached, fileId));
        assertEquals(new Size(400, 300), detached.getVisibleSize());
        detached.unloadFile();
    }

    @Test
    public void clearCacheDropsPageBitmaps() throws Exception {
        assertEquals(0, load(view, threePagePdf()));
        Bitmap first = shownPages(view).get(0);
        view.reloadFile(null);
        settle();
        // A reload without clearCache shows the same Bitmap object; after clearCache a new one is
        // decoded.
        assertSame(first, shownPages(view).get(0));
        view.clearCache();
        view.reloadFile(null);
        settle();
        assertNotSame(first, shownPages(view).get(0));
    }

    @Test
    public void cacheFileFetchesEveryPage() throws Exception {
        String fileId = threePagePdf();
        List<Object> cached = results();
        // An uploaded file is not yet cached, so the first query answers false.
        manager.queryFileCached(fileId, (code, isCached) -> cached.add(isCached));
        TestDocs.Events events = new TestDocs.Events();
        int task = manager.cacheFile(fileId, events);
        assertTrue(task > 0);
        idle();
        assertArrayEquals(new int[]{1, 0}, events.codes.get(0));
        // The third message carries CACHE_PERCENT 1, and the final pair is {2, 0}.
        assertEquals(1f, events.messages.get(2).get(ZegoDocsViewConstants.CACHE_PERCENT));
        assertArrayEquals(new int[]{2, 0}, events.last());
        manager.queryFileCached(fileId, (code, isCached) -> cached.add(isCached));
        idle();
        assertEquals(List.of(false, true), cached);

        String other = upload(TestDocs.pdf(tmp.newFile("other.pdf"), 600, 800, 600, 800));
        TestDocs.Events stopped = new TestDocs.Events();
        int second = manager.cacheFile(other, stopped);
        // The cancel comes before idle(), so that cache run never starts: the cancel answers 0,
        // stopped hears nothing, and the query of that file still answers false.
        manager.cancelCacheFile(second, cached::add);
        manager.queryFileCached(other, (code, isCached) -> cached.add(isCached));
        manager.cacheFile("unknown-file", events);
        idle();
        assertEquals(List.of(false, true, 0, false), cached);
        assertTrue(stopped.codes.isEmpty());
        // Caching an unknown ID ends with {2, 2030010}.
        assertArrayEquals(new int[]{2, 2030010}, events.last());
    }
}
