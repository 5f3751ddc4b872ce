package sh.lilith.lilithforum.utils;

import android.app.Activity;

/** The forum screen's notch check: the customer-service module's NotchUtils does it. */
public class NotchUtils {
    public static void checkNotch(Activity activity, sh.lilith.lilithpsp.utils.NotchUtils.OnNotchResultListener listener) {
        sh.lilith.lilithpsp.utils.NotchUtils.doHandleNotch(activity, listener);
    }
}
