package im.zego.zegodocs;

import android.util.Size;

/**
 * DocsView visible size changed listener
 */
public interface IZegoDocsViewVisibleSizeChangedListener {
    /**
     * Gives both the previous and the new visible size.
     */
    void onVisibleSizeChanged(Size oldSize, Size newSize);
}
