/*
 * Listener set through ZegoDocsView.setDocsViewListener; it reports error codes and whether the
 * view is scrolling.
 */
package im.zego.zegodocs;

/**
 *
 * DocsView scroll listener
 */
public interface IZegoDocsViewListener {
    void onError(int errorCode);

    void onScroll(boolean isOnScroll);
}
