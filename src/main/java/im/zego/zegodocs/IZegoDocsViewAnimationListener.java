/*
 * Listener registered through ZegoDocsView.setAnimationListener; it receives each animation as an
 * info string.
 */
package im.zego.zegodocs;

/**
 * Animation listener
 */
public interface IZegoDocsViewAnimationListener {
    void onPlayAnimation(String animationInfo);
}
