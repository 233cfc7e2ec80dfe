package im.zego.zegodocs;

/**
 *
 * Query file cached state listener
 */
public interface IZegoDocsViewQueryCachedListener {
    /**
     * Check errorCode against ZegoDocsViewSuccess before relying on isCached.
     */
    void onQueryCached(int errorCode, boolean isCached);
}
