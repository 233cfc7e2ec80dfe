package im.zego.zegodocs;

/**
 *
 *  Cancel caching file listener
 */
public interface IZegoDocsViewCancelCacheListener {
    /**
     * Reports the result of cancelCacheFile for the given task ID.
     */
    void onCancelCache(int errorCode);
}
