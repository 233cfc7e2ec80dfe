/*
 * Runs callbacks on the main thread by posting a reflective Method.invoke to a Handler bound to
 * the main Looper. onCallback returns at once and the call happens later. Any exception the call
 * throws is not passed back to the caller; its message and stack trace lines are written to the
 * error log instead.
 */
package im.zego.zegodocs.sdk;

import android.os.Handler;
import android.os.Looper;

import im.zego.zegodocs.sdk.util.DocsLogger;
import im.zego.zegodocs.sdk.util.StackTraceUtil;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * This class is used for wrapping callback methods.
 * Wrapped methods will be invoked in main thread.
 */
final class ZegoCallbackWrapper {

    private static final String TAG = ZegoCallbackWrapper.class.getSimpleName();
    /**
     * Shared by every call, so posted callbacks run one after another in the order they were
     * posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void onCallback(final Method method, final Object invoker, final Object... args) {
        mainHandler.post(() -> {
            try {
                // An exception thrown inside the callback itself arrives wrapped in
                // InvocationTargetException, so e.getMessage() can be null in the first log line.
                method.invoke(invoker, args);
            } catch (Exception e) {
                DocsLogger.error("KEY_ERROR", "onCallback()", 27, "", "[TAG_DOCSSDK] Message: " + e.getMessage());
                DocsLogger.error("KEY_ERROR", "onCallback()", 28, "", "[TAG_DOCSSDK] StackTrace:");
                try {
                    final String[] lines = StackTraceUtil.getStackTraceLines(e);
                    for (final String line : lines) {
                        DocsLogger.error("KEY_ERROR", "onCallback()", 31, "", "[TAG_DOCSSDK] " + line);
                    }
                } catch (IOException ignored) {
                }
            }
        });
    }
}
