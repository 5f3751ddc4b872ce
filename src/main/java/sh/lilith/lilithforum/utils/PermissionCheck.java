package sh.lilith.lilithforum.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

/**
 * Runtime permissions for the forum screen. Granted ones answer at once; otherwise the system asks
 * and the screen hands the answer to onRequestPermissionsResult, which calls the waiting callback.
 */
public class PermissionCheck {
    private static final PermissionCheck INSTANCE = new PermissionCheck();

    /** The notch height and orientation last seen by the forum screen. */
    public static int notchInfo;
    public static int orientation;

    public interface Callback {
        void onResult(int requestCode, int[] grantResults);
    }

    private final SparseArray<Callback> pending = new SparseArray<>();

    public static PermissionCheck getInstance() {
        return INSTANCE;
    }

    public void requestPermissions(Activity activity, int requestCode, String[] permissions, Callback callback) {
        boolean granted = true;
        for (String p : permissions) {
            granted &= activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted || Build.VERSION.SDK_INT < 23) {
            int[] results = new int[permissions.length];
            callback.onResult(requestCode, results);
            return;
        }
        pending.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    /** An empty answer (the request was cancelled) counts as denied. */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = pending.get(requestCode);
        if (callback != null) {
            pending.remove(requestCode);
            callback.onResult(requestCode, grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults);
        }
    }
}
