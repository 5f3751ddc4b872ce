package com.galnotra.sdk.base.pupauth;

public interface PupAuthNotifyCallback {
    /** A PupAuth page is waiting to be shown to the player. */
    void onReadyShow(String pupId);
}
