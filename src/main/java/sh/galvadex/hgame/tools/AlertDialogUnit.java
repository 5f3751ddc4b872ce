/*
 * The dialog shown when the SDK configuration failed at start: retry runs the configuration again,
 * cancel leaves the game.
 */
package sh.galvadex.hgame.tools;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.galvadex.hgame.gp.R;

import sh.galvadex.hgame.platform.Platform;

public class AlertDialogUnit {
    public static void createDialog(final Activity activity, final Bundle bundle, final HgameInterface hgameInterface) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tips)
                .setMessage(R.string.init_fail_des)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, which) -> Platform.getInstance().initSDKConfig(bundle, hgameInterface))
                .setNegativeButton(R.string.cancel, (dialog, which) -> Platform.getInstance().exitGame())
                .show();
    }
}
