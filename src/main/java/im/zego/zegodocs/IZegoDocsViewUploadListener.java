package im.zego.zegodocs;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 *
 * Upload file listener
 */
public interface IZegoDocsViewUploadListener {

    /**
     * @param state         The value from {@link ZegoDocsViewConstants}
     * @param errorCode     The value from {@link ZegoDocsViewConstants}
     * @param extendMessage information
     */
    void onUpload(int state, int errorCode, @NonNull HashMap<String, Object> extendMessage);
}
