package im.zego.zegodocs;

/**
 *
 * Load file listener
 */
public interface IZegoDocsViewLoadListener {
    /**
     *
     * @param errorCode the doc view error code
     */
    void onLoadFile(int errorCode);
}
