/*
 * Stand-in for the Cocos2d-x engine's game view (org.cocos2dx.lib.Cocos2dxGLSurfaceView). It draws
 * nothing; queueEvent runs the given runnables in order on a GL thread of its own, as the engine's
 * view does, and getInstance() is the live view.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static Cocos2dxGLSurfaceView sInstance;

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });
    private boolean multipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable r) {
        glThread.execute(r);
    }

    public boolean isMultipleTouchEnabled() {
        return multipleTouchEnabled;
    }

    public String setMultipleTouchEnabled(boolean enabled) {
        multipleTouchEnabled = enabled;
        Log.i("Cocos2dxGLSurfaceView", "multiple touch " + enabled);
        return "";
    }
}
