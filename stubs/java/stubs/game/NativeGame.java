/*
 * Stand-in for the native game: the Java half of libgame.so (stubs/native/game.c). It loads the
 * library, records every message that the library receives through IJavaInterface.msgCallback, and
 * makes the game's calls into Java (IJavaInterface.invoke / sendMessage) on the GL thread, as the
 * game makes them.
 */
package stubs.game;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import sh.galvadex.hgame.IJavaInterface;

public final class NativeGame {
    private static final List<String[]> messages = new ArrayList<>();

    private NativeGame() {
    }

    /** Loads libgame.so from java.library.path; a copy when another class loader holds it already. */
    public static void load(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            if (!String.valueOf(e.getMessage()).contains("another classloader")) {
                throw e;
            }
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File lib = new File(dir, System.mapLibraryName(name));
                if (lib.isFile()) {
                    try {
                        File copy = File.createTempFile("game", ".so");
                        copy.deleteOnExit();
                        Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        System.load(copy.getAbsolutePath());
                        return;
                    } catch (java.io.IOException io) {
                        throw new IllegalStateException(io);
                    }
                }
            }
            throw e;
        }
    }

    /** Called by libgame.so for each message. */
    public static void record(String type, String m1, String m2, String m3, String m4) {
        synchronized (messages) {
            messages.add(new String[]{type, m1, m2, m3, m4});
            messages.notifyAll();
        }
    }

    public static List<String[]> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /** Waits up to timeoutMs for the first message of this type; null when none came. */
    public static String[] await(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (messages) {
            while (true) {
                for (String[] m : messages) {
                    if (m[0].equals(type)) {
                        return m;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                messages.wait(left);
            }
        }
    }

    /** The game's call IJavaInterface.invoke(action, json); returns its answer. */
    public static String invoke(String action, String json) {
        return onGlThread(() -> IJavaInterface.invoke(action, json));
    }

    /** The game's call IJavaInterface.sendMessage(code, msg1..msgN) (N up to 4). */
    public static void sendMessage(int code, String... msgs) {
        onGlThread(() -> {
            switch (msgs.length) {
                case 0: IJavaInterface.sendMessage(code); break;
                case 1: IJavaInterface.sendMessage(code, msgs[0]); break;
                case 2: IJavaInterface.sendMessage(code, msgs[0], msgs[1]); break;
                case 3: IJavaInterface.sendMessage(code, msgs[0], msgs[1], msgs[2]); break;
                default: IJavaInterface.sendMessage(code, msgs[0], msgs[1], msgs[2], msgs[3]); break;
            }
            return null;
        });
    }

    private static <T> T onGlThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
