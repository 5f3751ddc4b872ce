/*
 * Stand-in for the engine's renderer (org.cocos2dx.lib.Cocos2dxRenderer) as far as the game shell
 * uses it: the dynamic screen-resize mode that the game switches, its generation counter and the
 * listeners told of each change.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxRenderer {
    public interface ScreenResizeListener {
        void onScreenResizeModeChanged(int generation);
    }

    private static final List<ScreenResizeListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean dynamicScreenResize;
    private static volatile int generation;

    public static boolean isDynamicScreenResizeEnabled() {
        return dynamicScreenResize;
    }

    public static int getScreenResizeGeneration() {
        return generation;
    }

    public static void setScreenResizeListener(ScreenResizeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeScreenResizeListener(ScreenResizeListener listener) {
        listeners.remove(listener);
    }

    public static void setDynamicScreenResizeEnabled(boolean enabled) {
        if (dynamicScreenResize == enabled) {
            return;
        }
        dynamicScreenResize = enabled;
        int current = ++generation;
        for (ScreenResizeListener listener : listeners) {
            listener.onScreenResizeModeChanged(current);
        }
    }
}
