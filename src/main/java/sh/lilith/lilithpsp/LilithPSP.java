package sh.lilith.lilithpsp;

import android.app.Activity;

import sh.lilith.lilithpsp.common.LilithPSPInternal;

/** The game's entry to the customer-service module; the SDK reaches the rest through PspServiceImpl. */
public class LilithPSP {

    /** Pages open from this activity; the red-point poll starts once the game's version check passed. */
    public static void init(Activity activity, boolean hgameVersionCheckSuc) {
        LilithPSPInternal.getInstance().attach(activity);
        if (hgameVersionCheckSuc) {
            startRedPointTimer();
        }
    }

    /** Polls the unread state now and every 5 minutes (once a PSP app id is known). */
    public static void startRedPointTimer() {
        LilithPSPInternal.getInstance().startRedPointTimer();
    }
}
