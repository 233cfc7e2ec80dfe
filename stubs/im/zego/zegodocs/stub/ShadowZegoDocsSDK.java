/*
 * STAND-IN for the vendor's native core, libZegoDocsView.so, and the cloud service behind it,
 * which can't be had here. It is a Robolectric shadow of the native_* methods of
 * im.zego.zegodocs.sdk.ZegoDocsSDK, so that ZegoDocsSDK, the manager and the views run unchanged
 * above it. Sign-in is a plain stand-in that accepts any app sign or token. Uploads, conversion,
 * page images and the cache do the real work on files: what the service would hold lives under
 * the data folder, pages the client fetches under the cache folder. Callbacks come later, through
 * ZegoCallbackWrapper.onCallback on the main looper, request number first, then the error code.
 */
package im.zego.zegodocs.stub;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import im.zego.zegodocs.IZegoDocsViewSetTokenListener;
import im.zego.zegodocs.ZegoDocsViewCustomH5Config;
import im.zego.zegodocs.sdk.ZegoDocsReflection;
import im.zego.zegodocs.sdk.ZegoDocsSDK;
import im.zego.zegodocs.sdk.ZegoSize;
import im.zego.zegodocs.sdk.callback.IZegoDocsCancelCacheCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsCancelUploadCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsConvertStatusCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsDownloadCacheCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsDownloadingCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsErrorNotifyCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsGetPageImageCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsInitCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsLoadCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsQueryCacheExistCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsUploadingCallback;
import im.zego.zegodocs.sdk.model.ZegoDocsConvertInfo;
import im.zego.zegodocs.sdk.model.ZegoDocsPageReply;
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile;
import im.zego.zegodocs.sdk.model.ZegoProgress;

import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(ZegoDocsSDK.class)
public class ShadowZegoDocsSDK {

    static final int NOT_EXIST = -105, NOT_LOADED = -112, NOT_INITED = -116, UNSUPPORTED_TYPE = -118,
            UNSUPPORTED_RENDER = -120, ALREADY_INITED = -122, FOLDER_FAILED = -124, BAD_ZIP = -127, NO_INDEX = -129,
            UNKNOWN_FILE = 60018;
    static final int CONVERTING = 1, CONVERTED = 16, UNREADABLE = 32, ENCRYPTED = 128, EMPTY = 1024;
    static final long TOKEN_LIFETIME_MS = 3600_000L;
    static final int TOKEN_WARNING_S = 30;

    static final Handler handler = new Handler(Looper.getMainLooper());
    static int lastRequest = 0;
    static Context context;
    static boolean inited, testEnv;
    static String deviceId, userId;
    static int[] splitSize;
    static String dataFolder, cacheFolder, logFolder;
    static final Map<String, String> customizedConfig = new HashMap<>();
    static final Map<Integer, Task> tasks = new HashMap<>();
    static final Set<String> loaded = new HashSet<>();
    static IZegoDocsErrorNotifyCallback commonCallback;
    static IZegoDocsViewSetTokenListener tokenListener;
    static final Runnable tokenWarning = () -> {
        if (tokenListener != null) {
            deliver(tokenListener, "onTokenWillExpire", TOKEN_WARNING_S);
        }
    };

    /** An upload or cache task that advances one posted step at a time until done or cancelled. */
    static class Task {
        boolean done;
        Runnable onCancel;
    }

    @Resetter
    public static void reset() {
        handler.removeCallbacksAndMessages(null);
        lastRequest = 0;
        context = null;
        inited = testEnv = false;
        deviceId = userId = null;
        splitSize = null;
        dataFolder = cacheFolder = logFolder = null;
        customizedConfig.clear();
        tasks.clear();
        loaded.clear();
        commonCallback = null;
        tokenListener = null;
    }

    static int nextRequest() {
        return ++lastRequest;
    }

    /** Hands a callback to ZegoCallbackWrapper.onCallback, which runs it on the main looper. */
    static void deliver(Object callback, String name, Object... args) {
        if (callback == null) {
            return;
        }
        try {
            Method target = null;
            for (Class<?> type : callback.getClass().getInterfaces()) {
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(name)) {
                        target = method;
                    }
                }
            }
            Class<?> wrapper = Class.forName("im.zego.zegodocs.sdk.ZegoCallbackWrapper");
            Method onCallback = wrapper.getDeclaredMethod("onCallback", Method.class, Object.class, Object[].class);
            onCallback.setAccessible(true);
            onCallback.invoke(null, target, callback, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Context context() {
        if (context == null) {
            try {
                context = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    static int makeFolder(String path) {
        if (path == null || path.isEmpty()) {
            return FOLDER_FAILED;
        }
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs() ? 0 : FOLDER_FAILED;
    }

    static File storeFolder(String fileId) {
        return new File(new File(dataFolder, "store"), fileId);
    }

    // ---- platform, settings, log ----

    @Implementation
    protected boolean native_initPlatform(Context ctx) {
        if (ctx != null) {
            context = ctx;
        }
        return true;
    }

    @Implementation
    protected void native_setTestEnv(boolean testEnv) {
        ShadowZegoDocsSDK.testEnv = testEnv;
    }

    @Implementation
    protected void native_setDeviceId(String deviceId) {
        ShadowZegoDocsSDK.deviceId = deviceId;
    }

    @Implementation
    protected void native_setUserId(String userId) {
        ShadowZegoDocsSDK.userId = userId;
    }

    @Implementation
    protected void native_setSplitSize(int width, int height) {
        splitSize = new int[]{width, height};
    }

    @Implementation
    protected boolean native_setCustomizedConfig(String key, String value) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        customizedConfig.put(key, value == null ? "" : value);
        return true;
    }

    @Implementation
    protected String native_getCustomizedConfig(String key) {
        String value = customizedConfig.get(key);
        return value == null ? "" : value;
    }

    @Implementation
    protected int native_setLog(String path, int level) {
        int result = makeFolder(path);
        logFolder = result == 0 ? path : null;
        return result;
    }

    @Implementation
    protected void native_setLogHeadinfo(String log) {
        native_writeLog(0, log);
    }

    @Implementation
    protected void native_writeLog(int level, String log) {
        if (logFolder == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(logFolder, "zegodocs.log"), true)) {
            writer.write(level + " " + log + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped, as a full disk would drop it
        }
    }

    @Implementation
    protected int native_setCache(String folder) {
        int result = makeFolder(folder);
        cacheFolder = result == 0 ? folder : null;
        return result;
    }

    @Implementation
    protected long native_getDocsMaxBuffer() {
        return Runtime.getRuntime().maxMemory() / 8;
    }

    @Implementation
    protected void native_setCommonCallback(IZegoDocsErrorNotifyCallback callback) {
        commonCallback = callback;
    }

    // ---- sign-in ----

    private static int signIn(String folder, String token, IZegoDocsInitCallback callback) {
        int request = nextRequest();
        int code;
        if (inited) {
            code = ALREADY_INITED;
        } else if (makeFolder(folder) != 0) {
            code = FOLDER_FAILED;
        } else {
            code = 0;
            inited = true;
            dataFolder = folder;
            if (token != null) {
                startTokenLifetime();
            }
        }
        deliver(callback, "onInit", request, code);
        return request;
    }

    private static void startTokenLifetime() {
        handler.removeCallbacks(tokenWarning);
        handler.postDelayed(tokenWarning, TOKEN_LIFETIME_MS - TOKEN_WARNING_S * 1000L);
    }

    @Implementation
    protected int native_init(long appId, byte[] appSign, String dataFolder, IZegoDocsInitCallback callback) {
        return signIn(dataFolder, null, callback);
    }

    @Implementation
    protected int native_init2(long appId, String token, String dataFolder, IZegoDocsInitCallback callback) {
        return signIn(dataFolder, token, callback);
    }

    @Implementation
    protected int native_initWithToken(String token, String dataFolder, IZegoDocsInitCallback callback) {
        return signIn(dataFolder, token, callback);
    }

    @Implementation
    protected void native_unInit() {
        inited = false;
        loaded.clear();
        handler.removeCallbacks(tokenWarning);
        for (Task task : tasks.values()) {
            task.done = true;
        }
        tasks.clear();
    }

    /**
     * Any token is taken here without being checked. Renewing only restarts the fixed hour, so
     * onTokenWillExpire(30) comes 3,570,000 ms after sign-in or the last renewal, whatever the
     * token says.
     */
    @Implementation
    protected void native_renew_token(String token) {
        if (inited) {
            startTokenLifetime();
        }
    }

    @Implementation
    protected void native_setTokenListener(IZegoDocsViewSetTokenListener listener) {
        tokenListener = listener;
    }

    // ---- upload and conversion ----

    /** Where the bytes of an upload come from. */
    interface Source {
        InputStream open() throws IOException;
    }

    @Implementation
    protected int native_upload(String filePath, int renderType, String fileId,
                                IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        File file = new File(filePath);
        Source source = file.isFile() ? () -> new FileInputStream(file) : null;
        return upload(source, file.getName(), renderType, uploadCallback, convertCallback);
    }

    /**
     * The extension argument is ignored here; only the extension in fileName picks the document
     * type.
     */
    @Implementation
    protected int native_uploadByUri(String uri, String fileName, int renderType, String extension,
                                     IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        Source source = () -> context().getContentResolver().openInputStream(Uri.parse(uri));
        try (InputStream ignored = source.open()) {
            if (ignored == null) {
                source = null;
            }
        } catch (Exception e) {
            source = null;
        }
        return upload(source, fileName, renderType, uploadCallback, convertCallback);
    }

    private static int upload(Source source, String fileName, int renderType,
                              IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        int code = 0;
        int docType = DocsConverter.docTypeOf(fileName);
        if (!inited) {
            code = NOT_INITED;
        } else if (source == null) {
            code = NOT_EXIST;
        } else if (docType == 0) {
            code = UNSUPPORTED_TYPE;
        } else if (renderType < 1 || renderType > 3) {
            code = UNSUPPORTED_RENDER;
        }
        return accept(code, source, fileName, uploadCallback, convertCallback,
                (original, folder) -> DocsConverter.convert(original, fileName, docType, folder));
    }

    // ---- custom H5 documents ----

    @Implementation
    protected int native_uploadH5File(String srcPath, ZegoDocsViewCustomH5Config config,
                                      IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        File file = new File(srcPath);
        Source source = file.isFile() ? () -> new FileInputStream(file) : null;
        return uploadH5(source, true, file.getName(), config, uploadCallback, convertCallback);
    }

    @Implementation
    protected int native_uploadH5FileByUri(String uri, String fileName, ZegoDocsViewCustomH5Config config,
                                           IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        Source source = () -> context().getContentResolver().openInputStream(Uri.parse(uri));
        boolean zip = ZegoDocsReflection.isZipFileValid(context(), uri, "r");
        return uploadH5(source, zip, fileName, config, uploadCallback, convertCallback);
    }

    private static int uploadH5(Source source, boolean zip, String fileName, ZegoDocsViewCustomH5Config config,
                                IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        int code = !inited ? NOT_INITED : !zip ? BAD_ZIP : DocsConverter.checkH5Zip(source);
        return accept(code, source, fileName, uploadCallback, convertCallback,
                (original, folder) -> DocsConverter.convertH5(original, fileName, config, folder));
    }

    /** Turns the original stored in the folder into a document; answers the final convert status. */
    interface Conversion {
        int run(File original, File folder) throws Exception;
    }

    /** Refuses an upload with its code, or stores it as a new document and converts it. */
    private static int accept(int code, Source source, String fileName, IZegoDocsUploadingCallback uploadCallback,
                              IZegoDocsConvertStatusCallback convertCallback, Conversion conversion) {
        int request = nextRequest();
        if (code != 0) {
            deliver(uploadCallback, "onUploading", request, code, null, null);
            return request;
        }
        String fileId = UUID.randomUUID().toString().replace("-", "");
        File folder = storeFolder(fileId);
        startUpload(request, fileId, folder, new File(folder, "original-" + fileName), source, uploadCallback,
                conversion, info -> deliver(convertCallback, "onConvertStatus", request, 0, info));
        return request;
    }

    interface ConvertResult {
        void report(ZegoDocsConvertInfo info);
    }

    /**
     * Copies the source into the store in four posted steps, each with its upload progress, then
     * converts what was stored and reports the convert statuses.
     */
    private static void startUpload(int request, String fileId, File folder, File original, Source source,
                                    IZegoDocsUploadingCallback uploadCallback, Conversion conversion, ConvertResult result) {
        Task task = new Task();
        task.onCancel = () -> DocsConverter.deleteAll(folder);
        tasks.put(request, task);
        try {
            folder.mkdirs();
            InputStream in = source.open();
            OutputStream out = new FileOutputStream(original);
            int steps = 4;
            Runnable[] step = new Runnable[1];
            int[] done = {0};
            step[0] = () -> {
                if (task.done) {
                    close(in, out);
                    return;
                }
                try {
                    byte[] buffer = new byte[64 * 1024];
                    boolean last = ++done[0] == steps;
                    long limit = last ? Long.MAX_VALUE : Math.max(1, in.available() / (steps - done[0] + 1));
                    int read;
                    long copied = 0;
                    while (copied < limit && (read = in.read(buffer, 0, (int) Math.min(buffer.length, limit - copied))) > 0) {
                        out.write(buffer, 0, read);
                        copied += read;
                    }
                    deliver(uploadCallback, "onUploading", request, 0, fileId, new ZegoProgress(done[0] / (float) steps, 0));
                    if (last) {
                        close(in, out);
                        handler.post(() -> finishUpload(task, fileId, original, conversion, result));
                    } else {
                        handler.post(step[0]);
                    }
                } catch (IOException e) {
                    close(in, out);
                    task.done = true;
                    deliver(uploadCallback, "onUploading", request, NOT_EXIST, fileId, null);
                }
            };
            handler.post(step[0]);
        } catch (IOException e) {
            task.done = true;
            deliver(uploadCallback, "onUploading", request, NOT_EXIST, null, null);
        }
    }

    private static void finishUpload(Task task, String fileId, File original,
                                     Conversion conversion, ConvertResult result) {
        if (task.done) {
            return;
        }
        String name = original.getName().substring("original-".length());
        long size = original.length();
        // Both convert statuses are reported within one posted step, because conversion runs here
        // on the main looper rather than on a remote service.
        result.report(new ZegoDocsConvertInfo(CONVERTING, size, 0, name, fileId, null, 0, 0));
        int status;
        try {
            status = conversion.run(original, original.getParentFile());
        } catch (Exception e) {
            status = UNREADABLE;
        }
        task.done = true;
        if (status != CONVERTED) {
            task.onCancel.run();
        }
        result.report(new ZegoDocsConvertInfo(status, size, 0, name, status == CONVERTED ? fileId : null, null, 0, 0));
    }

    private static void close(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // nothing more to do with a stream that fails to close
            }
        }
    }

    @Implementation
    protected int native_cancelUpload(int taskId, IZegoDocsCancelUploadCallback callback) {
        int request = nextRequest();
        Task task = tasks.get(taskId);
        int code = -2;
        if (task != null && !task.done) {
            task.done = true;
            task.onCancel.run();
            code = 0;
        }
        deliver(callback, "onCancelUpload", request, code);
        return request;
    }

    // ---- loading, page images and the cache ----

    static File pageFile(String fileId, int page, float rate) {
        return new File(new File(cacheFolder, fileId), "page-" + page + "-" + Math.round(rate * 10) + ".png");
    }

    @Implementation
    protected int native_load(String fileId, String password, IZegoDocsLoadCallback callback) {
        int request = nextRequest();
        JSONObject info = inited ? DocsConverter.readInfo(storeFolder(fileId)) : null;
        if (info == null) {
            deliver(callback, "onLoad", request, inited ? UNKNOWN_FILE : NOT_INITED, 0, null, null);
            return request;
        }
        try {
            File thumbnails = new File(cacheFolder, fileId);
            thumbnails.mkdirs();
            ZegoDocsSubFile[] subFiles = DocsConverter.subFiles(storeFolder(fileId), info, thumbnails);
            loaded.add(fileId);
            deliver(callback, "onLoad", request, 0, info.getInt("docType"), info.getString("fileName"), subFiles);
        } catch (Exception e) {
            deliver(callback, "onLoad", request, UNKNOWN_FILE, 0, null, null);
        }
        return request;
    }

    @Implementation
    protected int native_unload(String fileId) {
        loaded.remove(fileId);
        return 0;
    }

    @Implementation
    protected int native_getPageImage(String fileId, int page, float rate, Object userData,
                                      IZegoDocsGetPageImageCallback callback) {
        int request = nextRequest();
        if (!inited || !loaded.contains(fileId)) {
            deliver(callback, "onGetPageImage", request, NOT_LOADED, 0, 0, null, userData);
            return request;
        }
        File store = storeFolder(fileId);
        JSONObject info = DocsConverter.readInfo(store);
        try {
            int[] size = DocsConverter.pageSize(info, page);
            File image = DocsConverter.pageImage(store, info, page, rate, pageFile(fileId, page, rate));
            ZegoSize shown = new ZegoSize(Math.round(size[0] * rate), Math.round(size[1] * rate));
            deliver(callback, "onGetPageImage", request, 0, 0, 1,
                    new ZegoDocsPageReply(page, shown, 0, 0, null, fileId, image.getPath()), userData);
        } catch (Exception e) {
            deliver(callback, "onGetPageImage", request, UNKNOWN_FILE, 0, 0, null, userData);
            deliver(commonCallback, "onError", fileId, UNKNOWN_FILE);
        }
        return request;
    }

    @Implementation
    protected int native_downloadCache(String fileId, String cacheUrl, IZegoDocsDownloadingCallback downloadCallback,
                                       IZegoDocsDownloadCacheCallback cacheCallback) {
        int request = nextRequest();
        File store = storeFolder(fileId);
        JSONObject info = inited ? DocsConverter.readInfo(store) : null;
        if (info == null) {
            deliver(cacheCallback, "onDownloadCache", request, inited ? UNKNOWN_FILE : NOT_INITED);
            return request;
        }
        Task task = new Task();
        task.onCancel = () -> { };
        tasks.put(request, task);
        int pages = DocsConverter.pageCount(info);
        int[] done = {0};
        Runnable[] step = new Runnable[1];
        step[0] = () -> {
            if (task.done) {
                return;
            }
            int page = ++done[0];
            try {
                File out = pageFile(fileId, page, 1f);
                File image = DocsConverter.pageImage(store, info, page, 1f, out);
                if (!image.equals(out)) {
                    Files.copy(image.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                task.done = true;
                deliver(cacheCallback, "onDownloadCache", request, UNKNOWN_FILE);
                return;
            }
            deliver(downloadCallback, "onDownloading", request, 0, new ZegoProgress(page / (float) pages, 0));
            if (page < pages) {
                handler.post(step[0]);
            } else {
                task.done = true;
                deliver(cacheCallback, "onDownloadCache", request, 0);
            }
        };
        handler.post(step[0]);
        return request;
    }

    @Implementation
    protected int native_cancelCache(int taskId, IZegoDocsCancelCacheCallback callback) {
        int request = nextRequest();
        Task task = tasks.get(taskId);
        int code = task != null && !task.done ? 0 : -2;
        if (task != null) {
            task.done = true;
        }
        deliver(callback, "onCancelCache", request, code);
        return request;
    }

    @Implementation
    protected int native_queryCacheExist(String fileId, String cacheUrl, IZegoDocsQueryCacheExistCallback callback) {
        int request = nextRequest();
        JSONObject info = inited ? DocsConverter.readInfo(storeFolder(fileId)) : null;
        if (info == null) {
            deliver(callback, "onQueryCacheExist", request, inited ? UNKNOWN_FILE : NOT_INITED, false);
            return request;
        }
        boolean cached = true;
        for (int page = 1; page <= DocsConverter.pageCount(info); page++) {
            cached &= pageFile(fileId, page, 1f).isFile();
        }
        deliver(callback, "onQueryCacheExist", request, 0, cached);
        return request;
    }
}
