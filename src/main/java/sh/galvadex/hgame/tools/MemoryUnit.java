/*
 * Memory and storage sizes for the game, in bytes.
 */
package sh.galvadex.hgame.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class MemoryUnit {
    /**
     * Asks the system for a fresh MemoryInfo on every call, so getAvailMemory and getTotalMemory
     * each run their own query and two calls can see different moments.
     */
    private static ActivityManager.MemoryInfo memoryInfo(Activity activity) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getAvailMemory(Activity activity) {
        return memoryInfo(activity).availMem;
    }

    public static long getTotalMemory(Activity activity) {
        return memoryInfo(activity).totalMem;
    }

    /**
     * StatFs is built anew on each call, so this and getAvailableInternalMemorySize report the
     * data partition as it stands at call time.
     */
    public static long getTotalInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /** 0 when no shared storage is mounted. */
    public static long getTotalExternalMemorySize() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed storage gives 0 here and in
        // getFreeSpace.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    /** Free bytes on the shared storage, 0 when none is mounted. */
    public static long getFreeSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        // getFreeBytes includes blocks reserved from normal apps, unlike the getAvailableBytes
        // used for internal storage.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getFreeBytes();
    }
}
