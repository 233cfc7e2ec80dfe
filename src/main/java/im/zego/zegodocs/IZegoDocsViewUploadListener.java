package im.zego.zegodocs;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 *
 * Upload file listener
 */
public interface IZegoDocsViewUploadListener {

    /**
     * @param errorCode     The value from {@link ZegoDocsViewConstants}
     * @param state         The value from {@link ZegoDocsViewConstants}
     * @param extendMessage information
     */
    void onUpload(int errorCode, int state, @NonNull HashMap<String, Object> extendMessage);
}
