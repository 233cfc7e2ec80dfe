package im.zego.zegodocs;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * Cache file listener
 */
public interface IZegoDocsViewCacheListener {

    /**
     * @param state         The value from {@link ZegoDocsViewConstants}
     * @param errorCode     The value from {@link ZegoDocsViewConstants}
     * @param extendMessage Extra information field
     */
    void onCache(int state, int errorCode, @NonNull HashMap<String, Object> extendMessage);
}
