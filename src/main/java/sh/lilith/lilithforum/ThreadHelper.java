package sh.lilith.lilithforum;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The forum's threads: a background pool and the main thread. */
public class ThreadHelper {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lilith-forum");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /** Runs at once when already on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }

    public static Handler getMainHandler() {
        return MAIN;
    }
}
