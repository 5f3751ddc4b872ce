/*
 * The SDK without its own login and pay screens: the game drives every flow through the facade.
 */
package com.galnotra.sdk.special.uiless;

import com.galnotra.sdk.LilithSDK;

public class LilithUILess extends LilithSDK {
    @Override
    protected boolean isWithoutUI() {
        return true;
    }
}
