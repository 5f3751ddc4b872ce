/*
 * The terms confirmation the game opens (showTerms): the player accepts the terms of service and
 * the privacy policy, or refuses. The choice goes to the consumer once.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.function.Consumer;

final class ProtocolConfirmDialog {
    private ProtocolConfirmDialog() {
    }

    static void show(Activity activity, Consumer<Boolean> onChoice) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.lilith_sdk_protocol_title)
                .setMessage(R.string.lilith_sdk_protocol_message)
                .setCancelable(false)
                .setPositiveButton(R.string.lilith_sdk_protocol_agree, (d, w) -> onChoice.accept(true))
                .setNegativeButton(R.string.lilith_sdk_protocol_refuse, (d, w) -> onChoice.accept(false))
                .show());
    }
}
