package im.zego.zegodocs;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;

import im.zego.zegodocs.sdk.util.DocsLogger;

/**
 *
 * ZegoDocsViewManager is used to manage the init of ZegoDocsView.That is, the entry point of this sdk.
 */
public class ZegoDocsViewManager {

    private final String TAG = "ZegoDocsViewManager";

    /**
     * Created once in the private constructor; every public method delegates to it.
     */
    ZegoDocsViewManagerImpl mZegoDocsViewManagerImpl;

    private ZegoDocsViewManager() {
        mZegoDocsViewManagerImpl = new ZegoDocsViewManagerImpl();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily on the first getInstance call, and class
     * initialisation makes this thread-safe without locking.
     */
    private static final class InstanceHolder {
        private static final ZegoDocsViewManager INSTANCE = new ZegoDocsViewManager();
    }

    public static ZegoDocsViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Init docs manager
     *
     * @param config   The init config
     * @param listener listener, notice the init status
     */
    @Deprecated
    public void init(@NonNull ZegoDocsViewConfig config, @NonNull IZegoDocsViewInitListener listener) {
        // Logs a warning on every call before delegating.
        DocsLogger.logError(TAG, "init() call warning, deprecated: Please use the [init(application, config, listener)] interface instead");
        // Passes a null Application to the implementation, which is what separates this deprecated
        // overload from the other init.
        mZegoDocsViewManagerImpl.init(null, config, listener);
    }

    /**
     * Init docs manager
     *
     * @param application application context
     * @param config The init config
     * @param listener listener, notice the init status
     */
    public void init(@NonNull Application application, @NonNull ZegoDocsViewConfig config, @NonNull IZegoDocsViewInitListener listener) {
        // Call this before any other manager or view method; the result arrives through the
        // listener.
        mZegoDocsViewManagerImpl.init(application, config, listener);
    }


    /**
     * Uninit docs view manager, release the resources
     */
    public void uninit() {
        // Releases the resources set up by init.
        mZegoDocsViewManagerImpl.uninit();
    }

    /**
     * Get current sdk version
     *
     * @return return the docs sdk version
     */
    public String getVersion() {
        return mZegoDocsViewManagerImpl.getVersion();
    }

    /**
     * Calculate cache folder size
     *
     * @return return the size of cache folder
     */
    public long calculateCacheSize() {
        // Returns the current size of the cache folder.
        return mZegoDocsViewManagerImpl.calculateCacheSize();
    }

    /**
     * Clear cache folder
     */
    public void clearCacheFolder() {
        mZegoDocsViewManagerImpl.clearCacheFolder();
    }

    /**
     * get customized config
     *
     * @param key config key
     * @return string value corresponding to the key
     */
    public String getCustomizedConfig(String key) {
        return mZegoDocsViewManagerImpl.getCustomizedConfig(key);
    }

    /**
     * set customized config
     *
     * @param key   config key
     * @param value accord to the key, string val
     * @return true: set success, otherwise set failed
     */
    public boolean setCustomizedConfig(String key, String value) {
        // Returns false if the value was not stored.
        return mZegoDocsViewManagerImpl.setCustomizedConfig(key, value);
    }

    /**
     * Upload a file
     *
     * @param uri               The uri of the file
     * @param renderType        Render type
     * @param listener          Upload listener
     * @return taskID
     */
    public int uploadFile(@NonNull Uri uri, int renderType, @NonNull IZegoDocsViewUploadListener listener) {
        // The returned task ID is the handle to pass to cancelUploadFile.
        return mZegoDocsViewManagerImpl.uploadFile(uri, renderType, listener);
    }

    /**
     * Upload a file
     *
     * @param filePath          The file path
     * @param renderType        Render type
     * @param listener          Upload listener
     * @return taskID
     */
    public int uploadFile(@NonNull String filePath, int renderType, @NonNull IZegoDocsViewUploadListener listener) {
        return mZegoDocsViewManagerImpl.uploadFile(filePath, renderType, listener);
    }

    /**
     * Upload a custom H5 file
     *
     * @param uri               The uri of the file
     * @param config            H5 configuration information
     * @param listener          Upload listener
     * @return taskID
     */
    public int uploadH5File(@NonNull Uri uri, @NonNull ZegoDocsViewCustomH5Config config, @NonNull IZegoDocsViewUploadListener listener) {
        // The config supplies page size, page count and thumbnails for the H5 file.
        return mZegoDocsViewManagerImpl.uploadH5File(uri, config, listener);
    }


    /**
     * Upload a custom H5 file
     * @param filePath The file path
     * @param config  H5 configuration information
     * @param listener          Upload listener
     * @return taskID
     */
    public int uploadH5File(@NonNull String filePath, @NonNull ZegoDocsViewCustomH5Config config, @NonNull IZegoDocsViewUploadListener listener) {
        return mZegoDocsViewManagerImpl.uploadH5File(filePath, config, listener);
    }

    /**
     * Cancel upload task
     *
     * @param taskID   The upload task ID
     * @param listener callback listener
     */
    public void cancelUploadFile(int taskID, IZegoDocsViewCancelUploadListener listener) {
        mZegoDocsViewManagerImpl.cancelUploadFile(taskID, listener);
    }

    /**
     * Cache a file
     *
     * @param fileID   The file to cache
     * @param listener Cache file listener
     * @return task id
     */
    public int cacheFile(@NonNull String fileID, @NonNull IZegoDocsViewCacheListener listener) {
        // The returned task ID is the handle to pass to cancelCacheFile.
        return mZegoDocsViewManagerImpl.cacheFile(fileID, listener);
    }

    /**
     * Cancel cache task
     *
     * @param taskID   The cache task ID
     * @param listener caller listener
     */
    public void cancelCacheFile(int taskID, IZegoDocsViewCancelCacheListener listener) {
        mZegoDocsViewManagerImpl.cancelCacheFile(taskID, listener);
    }

    /**
     * Query if the file is cached
     *
     * @param fileID   The file
     * @param listener Query cached listener
     */
    public void queryFileCached(@NonNull String fileID, @NonNull IZegoDocsViewQueryCachedListener listener) {
        mZegoDocsViewManagerImpl.queryFileCached(fileID, listener);
    }

    /**
     * Renew the token
     *
     * @param token Renewed token
     */
    public void renewToken(@NonNull String token) {
        // Usually called in response to IZegoDocsViewSetTokenListener.onTokenWillExpire.
        mZegoDocsViewManagerImpl.renewToken(token);
    }

    /**
     * Set a token about to expire callback listener
     *
     * @param listener token about to expire notification monitoring
     */
    public void setTokenListener(@NonNull IZegoDocsViewSetTokenListener listener) {
        mZegoDocsViewManagerImpl.setTokenListener(listener);
    }

    /**
     * Set the max scale factor of the DocsView
     *
     * @param maxFactor float
     */
    public void setDocsViewMaxScaleFactor(Float maxFactor) {
        // Takes a boxed Float, so a null value can be passed through to the implementation.
        mZegoDocsViewManagerImpl.setDocsViewMaxScaleFactor(maxFactor);
    }

    /**
     * Get the max scale factor of the DocsView
     *
     * @return float
     */
    public Float getDocsViewMaxScaleFactor() {
        return mZegoDocsViewManagerImpl.getDocsViewMaxScaleFactor();
    }
}
