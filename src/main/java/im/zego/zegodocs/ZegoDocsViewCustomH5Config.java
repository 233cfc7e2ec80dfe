package im.zego.zegodocs;

/**
 *
 * Configuration used to upload a custom H5 file: page size, page count and thumbnail list
 */
public class ZegoDocsViewCustomH5Config {


    /**
     * Page width and height of the custom H5 content.
     */
    public int width;

    public int height;

    /**
     * Should match the number of pages in the uploaded H5 content.
     */
    public int pageCount;

    /**
     * thumbnail file list
     */
    public String[] thumbnailList;

}
