package sh.lilith.lilithforum;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/** Lets the forum screen's content reach into a display cutout, as the game does. */
public class ActivityHelper {
    public static void setup(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
    }
}
