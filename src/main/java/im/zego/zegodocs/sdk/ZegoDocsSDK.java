/*
 * Loads the native docs library and exposes its upload, conversion, loading, page-image, cache and
 * logging operations through one shared instance whose public methods mostly forward to native_
 * methods. The constructor loads the library, first by name and, if that fails, by copying it out
 * of the app's APK into files/libs and loading it by path. Each init variant registers
 * mErrorCallback with the native side and passes it the application context before the native init
 * call. Native errors then fan out to IZegoDocsViewListener objects, which are kept in a static
 * weak map together with the file id each one registered for.
 */
package im.zego.zegodocs.sdk;

import android.content.Context;
import android.os.Build;

import im.zego.zegodocs.IZegoDocsViewListener;
import im.zego.zegodocs.IZegoDocsViewSetTokenListener;
import im.zego.zegodocs.ZegoDocsViewCustomH5Config;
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
import im.zego.zegodocs.sdk.callback.IZegoDocsQueryFileInfoCallback;
import im.zego.zegodocs.sdk.callback.IZegoDocsUploadingCallback;
import im.zego.zegodocs.sdk.util.DocsLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 共享文档SDK类，提供SDK初始化与反初始化
 *
 */
public final class ZegoDocsSDK {

    /**
     * Created lazily on the first getInstance() call. Nothing resets it, so unInit leaves the same
     * instance and loaded library in place.
     */
    private static ZegoDocsSDK sInstance = null;
    /**
     * Static, so a later construction skips loading once a load has worked. It stays false after a
     * failed attempt, so the next construction tries again.
     */
    private static AtomicBoolean sLoaded = new AtomicBoolean();
    /**
     * Weak keys let a listener be garbage-collected without unregistering, and its entry then
     * disappears. Because the map is keyed by listener, registering the same listener for a second
     * file replaces its first file id instead of adding a second one.
     */
    private static WeakHashMap<IZegoDocsViewListener, String> mViewListeners = new WeakHashMap<>();

    /**
     * Last size sent to native_setSplitSize. It is 0x0 until setSplitSize is called with other
     * values, and getSplitSize returns 0x0 until then.
     */
    private int mSplitWidth = 0;
    private int mSplitHeight = 0;
    /**
     * 64 KB, used both as the copy buffer and as the BufferedOutputStream size when the library is
     * extracted.
     */
    private final int mBufferSize = 64 * 1024;

    private ZegoDocsSDK() {
        loadNativeLibrary();
    }

    /**
     * 获取 ZegoDocsSDK 单例对象
     */
    public static ZegoDocsSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ZegoDocsSDK();
        }
        return sInstance;
    }

    /**
     * 加载动态库
     */
    private void loadNativeLibrary() {
        if (sLoaded.get()) {
            return;
        }
        try {
            // Loads the library by its short name, which maps to libZegoDocsView.so in the app's
            // native library directory.
            System.loadLibrary(NativeLibName.LIB_NAME);
            sLoaded.set(true);
        } catch (Exception | UnsatisfiedLinkError e) {
            loadLibraryFromFiles();//加载so文件
        }
        // The flag is set only by a load that worked, so it stays clear if both paths failed.
    }

    /**
     * 加载so文件
     */
    private void loadLibraryFromFiles() {
        // Any failure, including a null context, is printed and leaves the library unloaded.
        String libPath = "";
        try {
            Context applicationContext = getApplicationContext();
            File libs = new File(applicationContext.getFilesDir(), "libs");
            File libImfSDK = new File(libs, "lib" + NativeLibName.LIB_NAME + ".so");
            // A file already at this path is loaded as it is and is never compared with the copy
            // in the APK.
            if (libImfSDK.exists()) {
                libPath = libImfSDK.getAbsolutePath();
            } else {
                // If extraction fails, no file exists at libPath, so System.load throws and the
                // catch below prints the error.
                libImfSDK.getParentFile().mkdirs();
                extractLibraryForAbi(applicationContext, "lib" + NativeLibName.LIB_NAME + ".so", libImfSDK);
                libPath = libImfSDK.getAbsolutePath();
            }
            System.load(libPath);
            sLoaded.set(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 获取应用上下文
     */
    private Context getApplicationContext() {
        Context result = null;
        try {
            // ActivityThread.currentApplication() is reached by reflection because it is not
            // public API. Any failure of the lookup leaves the result null.
            result = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 用于so文件释放,用在无法加载so库解决
     */
    private int extractLibraryForAbi(Context context, String libName, File soFile) {
        // Path of the installed APK, which extractLibFromApk reads as a zip archive.
        String apkPath = context.getPackageCodePath();
        // Only the first, most preferred ABI is tried. The return codes are: 0 extracted, -1 no
        // matching entry or the copy failed, -2 extraction threw, -3 the device reports no ABI.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis.length > 0) {
            String abi = abis[0];
            try {
                return extractLibFromApk(apkPath, libName, abi, soFile) ? 0 : -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -2;
            }
        } else {
            return -3;
        }
    }

    private boolean extractLibFromApk(String apkPath, String libName, String abi, File libFile) throws IOException {
        ZipInputStream zipIn = null;
        BufferedOutputStream bufferedOut = null;
        try {
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkPath)));
            boolean found = false;
            while (true) {
                ZipEntry entry;
                if ((entry = zipIn.getNextEntry()) == null) {
                    break;
                }
                String name = entry.getName();
                // Rejects entry names that climb out of their directory. The SecurityException is
                // caught below, so nothing is copied and false is returned.
                if (name.contains("../")) {
                    throw new SecurityException("insecurity zip file!");
                }
                if (!name.startsWith("lib/")) continue;
                // The ABI is compared right after "lib/". For example, with abi arm64-v8a the
                // entry lib/arm64-v8a/libZegoDocsView.so passes both checks and matches libName.
                if (!name.startsWith(abi, "lib/".length())) continue;
                if (name.endsWith(libName)) {
                    found = true;
                    // Breaking here leaves zipIn positioned at this entry, so the reads below
                    // return its uncompressed bytes until -1 at the end of the entry.
                    break;
                }
            }
            if (!found) {
                return false;
            }

            final byte[] buf = new byte[mBufferSize];
            File folder = libFile.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                bufferedOut = new BufferedOutputStream(new FileOutputStream(libFile), mBufferSize);
                while (true) {
                    int count = zipIn.read(buf, 0, mBufferSize);
                    if (count == -1) {
                        break;
                    }
                    bufferedOut.write(buf, 0, count);
                }
                bufferedOut.flush();
            } finally {
                if (bufferedOut != null) {
                    bufferedOut.close();
                    bufferedOut = null;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written library would be reused on every later start
            libFile.delete();
            return false;
        } finally {
            // Closing here can throw IOException, which escapes the method and becomes -2 in
            // extractLibraryForAbi.
            if (zipIn != null) {
                zipIn.close();
            }
        }
    }

    /**
     * Native entry points bound by the loaded library. Calling any of them before a successful
     * load throws UnsatisfiedLinkError.
     */
    private native boolean native_initPlatform(Context context);

    private native void native_setTestEnv(boolean bTestEnv);

    private native boolean native_setCustomizedConfig(String key, String value);

    private native String native_getCustomizedConfig(String key);

    private native void native_setDeviceId(String deviceId);

    private native int native_init(long appId, byte[] appSign, String dataFolder, IZegoDocsInitCallback callback);

    private native int native_init2(long appId, String token, String dataFolder, IZegoDocsInitCallback callback);

    private native int native_initWithToken(String token, String dataFolder, IZegoDocsInitCallback callback);

    private native void native_unInit();

    private native int native_setLog(String path, int level);

    private native void native_writeLog(int level, String log);

    private native void native_setLogHeadinfo(String log);

    private native int native_setCache(String folder);

    private native void native_setSplitSize(int width, int height);

    private native void native_setUserId(String userId);

    private native int native_upload(String filePath, int renderType, String fileId,
                                     IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback);

    private native int native_uploadByUri(String uri, String fileName, int renderType, String extension,
                                          IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback);

    private native int native_cancelUpload(int taskId, IZegoDocsCancelUploadCallback callback);

    private native int native_queryFileInfo(String fileId, IZegoDocsQueryFileInfoCallback callback);

    private native int native_load(String fileId, String password,
                                   IZegoDocsLoadCallback callback);

    private native int native_getPageImage(String fileId, int pageIndex, float scale, Object userData,
                                            IZegoDocsGetPageImageCallback callback);

    private native int native_unload(String fileID);

    private native int native_queryCacheExist(String fileId, String cacheUrl, IZegoDocsQueryCacheExistCallback callback);

    private native int native_downloadCache(String fileId, String cacheUrl,
                                            IZegoDocsDownloadingCallback downloadCallback, IZegoDocsDownloadCacheCallback cacheCallback);

    private native int native_cancelCache(int taskId, IZegoDocsCancelCacheCallback callback);

    private native long native_getDocsMaxBuffer();

    private native void native_setCommonCallback(IZegoDocsErrorNotifyCallback errorCallback);

    private native int native_uploadH5File(String srcPath, ZegoDocsViewCustomH5Config customH5Config,
                                           IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertStatusCallback);

    private native int native_uploadH5FileByUri(String uri, String fileName, ZegoDocsViewCustomH5Config customH5Config,
                                                IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertStatusCallback);

    private native void native_renew_token(String token);

    private native void native_setTokenListener(IZegoDocsViewSetTokenListener listener);

    /**
     * 设置测试环境标志
     */
    public void setTestEnv(final boolean testEnv) {
        native_setTestEnv(testEnv);
    }

    /**
     * 设置自定义配置
     */
    public boolean setCustomizedConfig(final String key, final String value) {
        return native_setCustomizedConfig(key, value);
    }

    /**
     * 获取自定义配置
     */
    public String getCustomizedConfig(final String key) {
        return native_getCustomizedConfig(key);
    }

    /**
     * 设置设备标识
     */
    public void setDeviceId(final String deviceId) {
        native_setDeviceId(deviceId);
    }

    /**
     * 初始化SDK
     */
    public int init(long appID, byte[] appSign, String dataFolder, IZegoDocsInitCallback cb) {
        // Installs the shared error handler and the application context before native init. The
        // context is null if the reflective lookup failed.
        native_setCommonCallback(mErrorCallback);
        native_initPlatform(getApplicationContext());
        return native_init(appID, appSign, dataFolder, cb);
    }

    public int initWithToken(String token, String dataFolder, IZegoDocsInitCallback cb) {
        native_setCommonCallback(mErrorCallback);
        native_initPlatform(getApplicationContext());
        return native_initWithToken(token, dataFolder, cb);
    }

    public int init2(long appID, String token, String userId, String dataFolder, IZegoDocsInitCallback cb) {
        native_setCommonCallback(mErrorCallback);
        native_initPlatform(getApplicationContext());
        // Sets the user id before native_init2. init and initWithToken take no user id.
        setUserId(userId);
        return native_init2(appID, token, dataFolder, cb);
    }

    public void renewToken(String token) {
        native_renew_token(token);
    }

    public void setTokenListener(IZegoDocsViewSetTokenListener listener) {
        native_setTokenListener(listener);
    }

    /**
     * 反初始化SDK
     */
    public void unInit() {
        // Shuts down the native side first, then clears the error handler and drops every
        // registered listener, so a later init starts with no listeners.
        native_unInit();
        native_setCommonCallback(null);
        mViewListeners.clear();
    }

    /**
     * 设置日志
     */
    public int setLog(final String directory, final int level) {
        return native_setLog(directory, level);
    }

    /**
     * 写日志
     */
    public void writeLog(final int level, final String log) {
        native_writeLog(level, log);
    }

    /**
     * 设置日志头
     */
    public void setLogHeadinfo(final String log) {
        native_setLogHeadinfo(log);
    }

    /**
     * 设置缓存目录
     */
    public int setCache(String cacheDir) {
        return native_setCache(cacheDir);
    }

    /**
     * 设置切图大小
     * 大小未变化时不调用底层接口
     */
    public void setSplitSize(int width, int height) {
        // Skips the native call when the size is unchanged, so two setSplitSize(512, 512) calls
        // reach native code once. Because the cached start is 0x0, setSplitSize(0, 0) before any
        // other size never reaches native code.
        if (width != mSplitWidth || height != mSplitHeight) {
            mSplitWidth = width;
            mSplitHeight = height;
            native_setSplitSize(width, height);
        }
    }

    /**
     * 获取当前切图大小
     */
    public ZegoSize getSplitSize() {
        // Builds a new ZegoSize on each call from the cached values; native code is not asked.
        return new ZegoSize(mSplitWidth, mSplitHeight);
    }

    /**
     * 设置SDK内userId
     */
    public void setUserId(String userId) {
        native_setUserId(userId);
    }

    /**
     * 根据文件路径上传文档
     *
     * @param uploadCallback SDK上传进度与上传状态回调
     * @param convertCallback SDK转换状态回调
     */
    public int upload(String filePath, int renderType, String customId,
                      IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        return native_upload(filePath, renderType, customId, uploadCallback, convertCallback);
    }

    /**
     * 根据Uri上传文档
     *
     * @param uploadCallback SDK上传进度与上传状态回调
     * @param convertCallback SDK转换状态回调
     */
    public int uploadByUri(String uri, String fileName, int renderType, String extension,
                           IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        return native_uploadByUri(uri, fileName, renderType, extension, uploadCallback, convertCallback);
    }

    /**
     * 根据文件路径上传H5文档
     *
     * @param uploadCallback SDK上传进度与上传状态回调
     * @param convertCallback SDK转换状态回调
     */
    public int uploadH5File(String srcPath, ZegoDocsViewCustomH5Config customH5Config,
                            IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        return native_uploadH5File(srcPath, customH5Config, uploadCallback, convertCallback);
    }

    public int uploadH5FileByUri(String uri, String fileName, ZegoDocsViewCustomH5Config customH5Config,
                                 IZegoDocsUploadingCallback uploadCallback, IZegoDocsConvertStatusCallback convertCallback) {
        return native_uploadH5FileByUri(uri, fileName, customH5Config, uploadCallback, convertCallback);
    }

    /**
     * 取消上传文档
     */
    public int cancelUpload(int taskID, IZegoDocsCancelUploadCallback callback) {
        return native_cancelUpload(taskID, callback);
    }

    /**
     * 查询文档信息
     */
    public void queryFileInfo(String fileID, IZegoDocsQueryFileInfoCallback callback) {
        // The native int result is dropped here, as in load, getPageImage, unload, queryCacheExist
        // and cancelCache, so callers get no immediate result code.
        native_queryFileInfo(fileID, callback);
    }

    /**
     * 加载文档
     */
    public void load(String fileId, String accessToken,
                     IZegoDocsLoadCallback callback) {
        native_load(fileId, accessToken, callback);
    }

    /**
     * 获取文档指定页面图片
     *
     * @param callback   SDK回调
     */
    public void getPageImage(String fileID, int pageIndex, float scale, Object userData, IZegoDocsGetPageImageCallback callback) {
        native_getPageImage(fileID, pageIndex, scale, userData, callback);
    }

    /**
     * 卸载文档
     */
    public void unload(String fileID) {
        native_unload(fileID);
    }

    /**
     * 查询文档缓存是否存在
     */
    public void queryCacheExist(String fileID, String docKey, IZegoDocsQueryCacheExistCallback callback) {
        native_queryCacheExist(fileID, docKey, callback);
    }

    /**
     * 下载文档缓存
     */
    public int downloadCache(String fileID, String docKey, IZegoDocsDownloadingCallback downloadingCallback,
                             IZegoDocsDownloadCacheCallback cacheCallback) {
        return native_downloadCache(fileID, docKey, downloadingCallback, cacheCallback);
    }

    /**
     * 取消下载文档缓存
     */
    public void cancelCache(int taskID, IZegoDocsCancelCacheCallback callback) {
        native_cancelCache(taskID, callback);
    }

    /**
     * 获取文档最大缓冲区大小
     */
    public long getDocsMaxBuffer() {
        return native_getDocsMaxBuffer();
    }

    /**
     * 注册SDK公共监听回调
     */
    public void registerListener(String fileID, IZegoDocsViewListener callback) {
        DocsLogger.debug("KEY_DOCSVIEW", "registerCommonListener()", 296, fileID,
                "[TAG_DOCSSDK]callback:" + callback);
        // The file id is stored as the value so that onError can select listeners by file.
        mViewListeners.put(callback, fileID);
    }

    /**
     * 注销公共监听回调
     */
    public void unregisterListener(String fileID, IZegoDocsViewListener callback) {
        DocsLogger.debug("KEY_DOCSVIEW", "unregisterCommonListener()", 301, fileID,
                "[TAG_DOCSSDK]callback:" + callback);
        // Removal is by listener only. fileID is used just for the log line.
        mViewListeners.remove(callback);
    }

    /**
     * Common error callback handler.
     */
    IZegoDocsErrorNotifyCallback mErrorCallback = new IZegoDocsErrorNotifyCallback() {
        @Override
        public void onError(String fileID, int error) {
            // ErrorCodeMapper translates the native error number before listeners see it. The log
            // line records both the raw and the mapped value.
            int mapError = ErrorCodeMapper.mapCode(error);
            DocsLogger.debug("KEY_ERROR", "onError()", 301, fileID,
                    "[TAG_DOCSSDK]" + String.format(Locale.getDefault(), "fileID:%s error:%d mapError:%d",
                            fileID, error, mapError));

            // Matching listeners are copied out first, so a listener that registers or unregisters
            // inside onError does not change mViewListeners while its keySet is being iterated.
            ArrayList<IZegoDocsViewListener> docsViewList = new ArrayList<>();
            for (IZegoDocsViewListener key : mViewListeners.keySet()) {
                // Every listener registered for this same file id receives the error; listeners
                // registered for other files do not.
                if (fileID.equals(mViewListeners.get(key))) {
                    docsViewList.add(key);
                }
            }
            for (IZegoDocsViewListener k : docsViewList) {
                k.onError(mapError);
            }
        }
    };
}
