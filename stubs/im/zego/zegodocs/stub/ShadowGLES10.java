/*
 * STAND-IN for the device's GPU limit. Under Robolectric GLES10.glGetIntegerv reads 0, so the
 * library would cut pages into pieces of no size. This shadow answers GL_MAX_TEXTURE_SIZE with a
 * common phone limit.
 */
package im.zego.zegodocs.stub;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {

    static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Names other than GL_MAX_TEXTURE_SIZE leave params unchanged here, where GL would fill
        // them.
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
