package org.cocos2dx.lib;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the Cocos2d-x engine's Java side (the engine itself is not rebuilt): one GL thread
 * for the process, whose queue runs in order, so work queued before the game activity exists
 * still runs. No native library is loaded.
 */
public class Cocos2dxHelper {
    private static Handler sGLHandler;

    private static synchronized Handler glHandler() {
        if (sGLHandler == null) {
            HandlerThread thread = new HandlerThread("GLThread");
            thread.start();
            sGLHandler = new Handler(thread.getLooper());
        }
        return sGLHandler;
    }

    public static void runOnGLThread(Runnable r) {
        glHandler().post(r);
    }

    /**
     * The flag is the engine's own; the stand-in queues the work in order either way.
     */
    public static void runOnGLInnerThread(Runnable r, boolean flag) {
        glHandler().post(r);
    }
}
