/*
 * The game-facing form of the SDK's remote callback: one result with success flag, code and data.
 */
package com.galnotra.sdk;

import android.os.Bundle;

public abstract class SDKRemoteCallback implements com.galnotra.sdk.base.service.SDKRemoteCallback {
    public abstract void onCallback(boolean success, int code, Bundle data);

    @Override
    public void onResult(boolean success, int code, Bundle data) {
        onCallback(success, code, data);
    }
}
