/*
 * Exercises the docs view manager under Robolectric: init and uninit with sign or token configs,
 * the folder checks and error codes of init, cache sizing, customized config, the bounds of the
 * scale factor, the token expiry warning, and uploads from paths and content URIs with their
 * progress, result and cancellation events. Most tests call init first and read listener codes
 * only after idle() has let the queued work run. Upload events are gathered in TestDocs.Events,
 * and each test compares the last pair of numbers there with the expected outcome. tearDown calls
 * uninit, so the init of each test is not a repeated call that logs a warning.
 */
package im.zego.zegodocs;

import static im.zego.zegodocs.TestDocs.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZegoDocsViewManagerTest {

    /**
     * JUnit gives each test fresh folders for logs, caches and source documents, and deletes them
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ZegoDocsViewManager manager = ZegoDocsViewManager.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        manager.uninit();
    }

    /**
     * A nonzero app ID with a non-empty app sign; tests start from it and blank one field to reach
     * a failure path, and ZegoDocsViewTest reuses it.
     */
    static ZegoDocsViewConfig signConfig() {
        ZegoDocsViewConfig config = new ZegoDocsViewConfig();
        config.setAppID(1234567L);
        config.setAppSign("0123456789abcdef");
        return config;
    }

    /** Inits with the config and answers the last code the listener heard. */
    int init(ZegoDocsViewConfig config) {
        List<Integer> codes = new ArrayList<>();
        manager.init(app, config, codes::add);
        idle();
        // get(size - 1) throws IndexOutOfBoundsException when the listener was never called, so a
        // missing answer fails the test instead of passing unnoticed.
        return codes.get(codes.size() - 1);
    }

    /**
     * The log has the fixed name zegodocs.log inside the configured log folder; when the test set
     * no log folder, this relies on init having written its default folder into the config.
     */
    static File log(ZegoDocsViewConfig config) throws IOException {
        return new File(config.getLogFolder(), "zegodocs.log");
    }

    @Test
    public void initWithSignOrTokenSucceedsAndMakesDefaultFolders() throws IOException {
        ZegoDocsViewConfig config = signConfig();
        assertEquals(0, init(config));
        // With no folders in the config, init fills them in under the app's external files
        // directory, for example <externalFilesDir>/zegodocs/cache, and creates them.
        String base = app.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(base + "/zegodocs/cache", config.getCacheFolder());
        assertTrue(new File(config.getCacheFolder()).isDirectory());
        assertTrue(new File(config.getDataFolder()).isDirectory());
        // init again: success, with a warning in the log
        assertEquals(0, init(config));
        String log = new String(Files.readAllBytes(log(config).toPath()));
        assertTrue(log.contains("Please avoid call init() repeated"));
        // The version must be digits separated by dots with at least one dot, such as 2.1.0, and
        // the log records it after "SDK Version: ".
        assertTrue(manager.getVersion().matches("\\d+(\\.\\d+)+"));
        assertTrue(log.contains("SDK Version: " + manager.getVersion()));
        // Uninit first, so that the token init below is a first call and not a repeat.
        manager.uninit();

        // A token config has an app ID, a token and a user ID, but no app sign.
        ZegoDocsViewConfig token = new ZegoDocsViewConfig();
        token.setAppID(1234567L);
        token.setToken("token");
        token.setUserID("user");
        assertEquals(0, init(token));
    }

    @Test
    public void deprecatedInitTakesEveryFolderFromConfig() throws IOException {
        // The deprecated init takes no Application, so every folder must come from the config;
        // only the log folder exists beforehand, and the cache folder is created by init.
        ZegoDocsViewConfig config = signConfig();
        config.setLogFolder(tmp.newFolder("log").getPath());
        config.setCacheFolder(tmp.getRoot() + "/cache");
        config.setDataFolder(tmp.getRoot() + "/data");
        List<Integer> codes = new ArrayList<>();
        manager.init(config, codes::add);
        idle();
        // List.of(0) checks that the listener answered exactly once.
        assertEquals(List.of(0), codes);
        assertTrue(new File(tmp.getRoot(), "cache").isDirectory());
    }

    @Test
    public void invalidInitGivesItsCode() throws IOException {
        // A null config and a zero app ID fail with the same code, 2000002, while an empty sign
        // gives a different one.
        assertEquals(2000002, init(null));
        ZegoDocsViewConfig noApp = signConfig();
        noApp.setAppID(0);
        assertEquals(2000002, init(noApp));
        ZegoDocsViewConfig noSign = signConfig();
        noSign.setAppSign("");
        assertEquals(2030020, init(noSign));

        // A regular file sits where a directory is needed, so no folder can be made below it;
        // breaking only one folder per config shows that the log, cache and data folders each fail
        // with their own code.
        String blocked = tmp.newFile("plain-file").getPath() + "/folder";
        ZegoDocsViewConfig badLog = signConfig();
        badLog.setLogFolder(blocked);
        assertEquals(2030011, init(badLog));
        ZegoDocsViewConfig badCache = signConfig();
        badCache.setCacheFolder(blocked);
        assertEquals(2030012, init(badCache));
        ZegoDocsViewConfig badData = signConfig();
        badData.setDataFolder(blocked);
        assertEquals(2030013, init(badData));
    }

    @Test
    public void uninitReleasesUntilNextInit() throws IOException {
        assertEquals(0, init(signConfig()));
        manager.uninit();
        File pdf = TestDocs.pdf(tmp.newFile("a.pdf"), 600, 800);
        TestDocs.Events events = new TestDocs.Events();
        manager.uploadFile(pdf.getPath(), 3, events);
        idle();
        // After uninit the upload answers {1, 2030003} instead of doing work.
        assertArrayEquals(new int[]{1, 2030003}, events.last());

        assertEquals(0, init(signConfig()));
        // The same Events object is reused, so last() now reads the final pair of this second
        // upload, {2, 0}.
        manager.uploadFile(pdf.getPath(), 3, events);
        idle();
        assertArrayEquals(new int[]{2, 0}, events.last());
    }

    @Test
    public void cacheFolderSizeAndClear() throws IOException {
        ZegoDocsViewConfig config = signConfig();
        assertEquals(0, init(config));
        // The fresh cache folder holds nothing else, so calculateCacheSize gives exactly the 1500
        // bytes written here.
        try (FileOutputStream out = new FileOutputStream(new File(config.getCacheFolder(), "page.png"))) {
            out.write(new byte[1500]);
        }
        assertEquals(1500, manager.calculateCacheSize());
        // Clearing removes the contents but keeps the folder itself.
        manager.clearCacheFolder();
        assertEquals(0, manager.calculateCacheSize());
        assertTrue(new File(config.getCacheFolder()).isDirectory());
    }

    @Test
    public void customizedConfigStoresValues() {
        // This test never calls init, so customized config works without it; a key that was never
        // set reads back as "", and an empty key is refused with false.
        assertTrue(manager.setCustomizedConfig("pptStepMode", "2"));
        assertEquals("2", manager.getCustomizedConfig("pptStepMode"));
        assertEquals("", manager.getCustomizedConfig("never-set"));
        assertFalse(manager.setCustomizedConfig("", "x"));
    }

    @Test
    public void uploadReportsProgressThenFileId() throws IOException {
        assertEquals(0, init(signConfig()));
        File pdf = TestDocs.pdf(tmp.newFile("three.pdf"), 600, 800, 600, 800, 600, 800);
        TestDocs.Events events = new TestDocs.Events();
        // The returned task number is positive and comes back as REQUEST_SEQ in the final event,
        // which ties the events to this call.
        int task = manager.uploadFile(pdf.getPath(), ZegoDocsViewConstants.ZegoDocsViewRenderTypeVectorAndIMG, events);
        assertTrue(task > 0);
        idle();
        assertArrayEquals(new int[]{1, 0}, events.codes.get(0));
        // For this three-page PDF the fourth message carries UPLOAD_PERCENT 1.0, and the last pair
        // is {2, 0} with a non-empty UPLOAD_FILEID.
        assertEquals(1.0f, events.messages.get(3).get(ZegoDocsViewConstants.UPLOAD_PERCENT));
        assertArrayEquals(new int[]{2, 0}, events.last());
        assertEquals(task, events.lastValue(ZegoDocsViewConstants.REQUEST_SEQ));
        assertFalse(((String) events.lastValue(ZegoDocsViewConstants.UPLOAD_FILEID)).isEmpty());
    }

    /** A document picker's provider: a name and the bytes of one file. */
    public static class PickerProvider extends ContentProvider {
        /**
         * Static, because Robolectric constructs the provider from its class; a test sets it
         * before the manager queries the provider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void uploadByContentUri() throws IOException {
        assertEquals(0, init(signConfig()));
        PickerProvider.file = TestDocs.png(tmp.newFile("photo.png"), 300, 200);
        // Registers the provider under the authority "picker", which is the host of the content
        // URI below.
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        TestDocs.Events events = new TestDocs.Events();
        manager.uploadFile(Uri.parse("content://picker/document/1"), 3, events);
        idle();
        assertArrayEquals(new int[]{2, 0}, events.last());
    }

    @Test
    public void uploadErrorsCarryTheirCodes() throws IOException {
        assertEquals(0, init(signConfig()));
        File pdf = TestDocs.pdf(tmp.newFile("a.pdf"), 600, 800);
        File encrypted = tmp.newFile("locked.pdf");
        // PDFBox reloads the valid PDF and saves it protected by owner and user passwords, giving
        // a file that reads as encrypted.
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            doc.protect(new org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy("owner", "user",
                    new org.apache.pdfbox.pdmodel.encryption.AccessPermission()));
            doc.save(encrypted);
        }
        File garbage = tmp.newFile("broken.pdf");
        Files.write(garbage.toPath(), "not a pdf".getBytes());
        // Each row holds a path, a render type, and the expected first and second numbers of the
        // last event; the cases are an empty path, a missing file, a .txt file, a PDF with the
        // custom H5 render type, a zero-byte PDF, the encrypted PDF, and a .pdf file holding plain
        // text.
        Object[][] cases = {
                {"", 3, 1, 2000002},
                {tmp.getRoot() + "/missing.pdf", 3, 1, 2010001},
                {tmp.newFile("notes.txt").getPath(), 3, 1, 2030006},
                {pdf.getPath(), ZegoDocsViewConstants.ZegoDocsViewRenderTypeCustomH5, 1, 2010003},
                {tmp.newFile("empty.pdf").getPath(), 3, 2, 2020006},
                {encrypted.getPath(), 3, 2, 2020001},
                {garbage.getPath(), 3, 2, 2020004},
        };
        for (Object[] c : cases) {
            TestDocs.Events events = new TestDocs.Events();
            manager.uploadFile((String) c[0], (Integer) c[1], events);
            idle();
            // The path is the assertion message, so a failure names its case.
            assertArrayEquals((String) c[0], new int[]{(Integer) c[2], (Integer) c[3]}, events.last());
        }
    }

    @Test
    public void cancelledUploadBringsNoFileId() throws IOException {
        assertEquals(0, init(signConfig()));
        File pdf = TestDocs.pdf(tmp.newFile("a.pdf"), 600, 800);
        TestDocs.Events events = new TestDocs.Events();
        int task = manager.uploadFile(pdf.getPath(), 3, events);
        List<Integer> cancel = new ArrayList<>();
        // The cancel comes before idle(), so before the upload has run; the cancel listener hears
        // 0, and every upload event keeps the first number 1, never reaching the {2, …} pair that
        // carries the file ID.
        manager.cancelUploadFile(task, cancel::add);
        idle();
        assertEquals(List.of(0), cancel);
        for (int[] code : events.codes) {
            assertEquals(1, code[0]);
        }
    }

    @Test
    public void tokenListenerHearsExpiryAndRenewalStartsNewHour() {
        List<Integer> warnings = new ArrayList<>();
        // The listener is set before init, so it covers the first token.
        manager.setTokenListener(warnings::add);
        ZegoDocsViewConfig config = signConfig();
        config.setAppSign("");
        config.setToken("token");
        assertEquals(0, init(config));
        // Trace: the renewal comes at 3000 s, and the single warning of 30 arrives 3569 + 1 = 3570
        // s later, 30 s short of an hour counted from the renewal; an hour counted from init would
        // have ended during the 3569 s wait, before the check for an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3000));
        manager.renewToken("renewed");
        manager.renewToken("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3569));
        assertEquals(List.of(), warnings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(30), warnings);
        // The empty renewal only leaves "renewToken() call failed" in the log.
        assertTrue(new String(readLog(config)).contains("renewToken() call failed"));
    }

    /**
     * Turns IOException into AssertionError, so this can be called inside a test that declares no
     * checked exceptions.
     */
    private static byte[] readLog(ZegoDocsViewConfig config) {
        try {
            return Files.readAllBytes(log(config).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void maxScaleFactorStaysWithinOneToTen() {
        // The default is 3, and values are clamped to the range 1 to 10: 0.5 reads back as 1 and
        // 12 as 10.
        assertEquals(3f, manager.getDocsViewMaxScaleFactor(), 0f);
        manager.setDocsViewMaxScaleFactor(0.5f);
        assertEquals(1f, manager.getDocsViewMaxScaleFactor(), 0f);
        manager.setDocsViewMaxScaleFactor(12f);
        assertEquals(10f, manager.getDocsViewMaxScaleFactor(), 0f);
    }
}
