package im.zego.zegodocs;

/**
 * Scroll complete listener
 */
public interface IZegoDocsViewScrollCompleteListener {

    /**
     * scroll complete callback
     *
     * @param success true: scroll success, otherwise not success
     */
    void onScrollComplete(boolean success);
}
