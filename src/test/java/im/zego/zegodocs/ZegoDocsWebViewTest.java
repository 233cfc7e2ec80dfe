/*
 * Tests ZegoDocsWebView against a small scripted HTML page that plays a dynamic slide deck. The
 * view's 1-based page and step numbers map to the page's 0-based ones, and the page reports its
 * position back through the android JavaScript interface. Customized config values set on the
 * manager reach the page's config object. The timing tests silence the page and advance the main
 * looper clock to reach the flip timeout and the load timeout. Each test builds its view through
 * dynamicView, and tearDown uninits the manager.
 */
package im.zego.zegodocs;

import static im.zego.zegodocs.ZegoDocsViewTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import im.zego.zegodocs.layout.SubFileLayout;
import im.zego.zegodocs.layout.ZegoDocsWebView;
import im.zego.zegodocs.sdk.ZegoSize;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoDocsWebViewTest {

    /** A dynamic PPT page: three pages of two steps, 0-based numbers, page and step reported apart. */
    static final String DYNAMIC_PAGE = "<html><body><script>\n"
            + "var page = 0, step = 0, silent = false, config = {};\n"
            + "function report(local) { if (silent) return;\n"
            + "  android.syncCurrentPage(String(page), !!local); android.syncCurrentStep(String(step), !!local); }\n"
            + "function initPlatform(p) { report(false); }\n"
            + "function pageCount() { return 3; }\n"
            + "function getAllPageStepCount() { return JSON.stringify({0: 2, 1: 2, 2: 2}); }\n"
            + "function transitionState() { return 'idle'; }\n"
            + "function gotoPage(p, local) { page = p; step = 0; report(local); }\n"
            + "function nextStep(local) { step++; report(local); }\n"
            + "function previousStep(local) { step--; report(local); }\n"
            + "function setCustomizedConfig(key, value) { config[key] = value; }\n"
            + "</script></body></html>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ZegoDocsViewManager.getInstance().uninit();
    }

    /** A web view showing the dynamic page; answers what its load listener heard. */
    ZegoDocsWebView dynamicView(String page, List<Object> heard) throws Exception {
        // The page is written to a temporary index.html and loaded by its file URI.
        File index = tmp.newFile("index.html");
        Files.write(index.toPath(), page.getBytes());
        ZegoDocsWebView webView = new ZegoDocsWebView(RuntimeEnvironment.getApplication());
        SubFileLayout layout = new SubFileLayout("dynamic", 512, SubFileLayoutTest.subFile(960, 540, 960, 540, 960, 540));
        // The layout is sized for a 320 × 480 viewport and its display info is rebuilt from 0
        // before it is handed to the view and the load starts.
        layout.calculateBasicInfo(new ZegoSize(320, 480));
        layout.rebuildItemDisplayInfos(0);
        webView.setLayoutSubFile(layout);
        // heard receives the load's answer, and settle gives the page 1.2 s to load.
        webView.startLoad(new String[]{Uri.fromFile(index).toString()}, true, heard::add);
        settle();
        return webView;
    }

    static String evaluate(ZegoDocsWebView webView, String js) {
        // A one-element array captures the callback's value; evaluateJavascript returns a
        // JSON-encoded result, so a number reads as "1" and a string as "\"2\"".
        String[] result = new String[1];
        webView.evaluateJavascript(js, value -> result[0] = value);
        settle();
        return result[0];
    }

    @Test
    public void dynamicPageTakesZeroBasedNumbers() throws Exception {
        List<Object> heard = new ArrayList<>();
        ZegoDocsWebView webView = dynamicView(DYNAMIC_PAGE, heard);
        assertEquals(List.of(0), heard);
        // Page 2, step 2 arrives in the script as page 1, step 1, and the view reads the report
        // back as 2 and 2.
        webView.gotoPageWithStep(2, 2, heard::add);
        settle();
        assertEquals("1", evaluate(webView, "page"));
        assertEquals("1", evaluate(webView, "step"));
        assertEquals(2, webView.getCurrentPage());
        assertEquals(2, webView.getCurrentStep());
        // A next step past the last of the two steps moves on to page 3, and both moves answer
        // true.
        webView.nextStep(heard::add);
        settle();
        assertEquals(3, webView.getCurrentPage());
        assertEquals(List.of(0, true, true), heard);
    }

    @Test
    public void stepModeTwoKeepsStepsOnThePage() throws Exception {
        // Set before the view is built, the step mode reaches the page's config as the string "2".
        ZegoDocsViewManager.getInstance().setCustomizedConfig("pptStepMode", "2");
        List<Object> heard = new ArrayList<>();
        ZegoDocsWebView webView = dynamicView(DYNAMIC_PAGE, heard);
        assertEquals("\"2\"", evaluate(webView, "config.pptStepMode"));
        webView.nextStep(heard::add);
        settle();
        // The second next step, taken at the last step of page 1, stays on page 1 at step 2 but
        // still answers true.
        webView.nextStep(heard::add);
        settle();
        assertEquals(List.of(0, true, true), heard);
        assertEquals(1, webView.getCurrentPage());
        assertEquals(2, webView.getCurrentStep());
    }

    @Test
    public void flipThatThePageNeverConfirmsTimesOut() throws Exception {
        List<Object> heard = new ArrayList<>();
        ZegoDocsWebView webView = dynamicView(DYNAMIC_PAGE, heard);
        // Once the page is silenced, the flip gets no confirmation; its listener stays quiet at 14
        // s and hears false by 15 s.
        evaluate(webView, "silent = true");
        webView.gotoPageWithStep(3, 1, heard::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(List.of(0), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(0, false), heard);
    }

    @Test
    public void loadTimeoutAndRetriesComeFromCustomizedConfig() throws Exception {
        ZegoDocsViewManager manager = ZegoDocsViewManager.getInstance();
        // A load timeout of 5 s and one retry, read from the customized config; unloadVideoSrc
        // reaches the page as the string "true".
        manager.setCustomizedConfig("pptLoadTimeout", "5");
        manager.setCustomizedConfig("pptMaxRetryTimes", "1");
        manager.setCustomizedConfig("unloadVideoSrc", "true");
        List<Object> heard = new ArrayList<>();
        ZegoDocsWebView webView = dynamicView(DYNAMIC_PAGE, heard);
        // the same view then loads a document that never answers; its tries are its own URL's
        File silent = tmp.newFile("silent.html");
        Files.write(silent.toPath(), DYNAMIC_PAGE.replace("silent = false", "silent = true").getBytes());
        // The same view loads the silent page, so its retry loads this URL.
        webView.startLoad(new String[]{Uri.fromFile(silent).toString()}, true, heard::add);
        settle();
        assertEquals("\"true\"", evaluate(webView, "config.unloadVideoSrc"));
        // two tries of 5 s each; 2.4 s have passed while the page loaded and answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // 2.4 + 7 = 9.4 s is still under the 10 s of two tries, while 10.4 s is past it, so the
        // load answers 2000004.
        assertEquals(List.of(0), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(0, 2000004), heard);
    }
}
