package im.zego.zegodocs;

/**
 * DocsView renew token listener
 */
public interface IZegoDocsViewSetTokenListener {
    /**
     * Called with the seconds left before the token expires; answer with renewToken on the
     * manager.
     */
    void onTokenWillExpire(int second);
}
