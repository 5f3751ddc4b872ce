/*
 * What the SDK tells the game about the application's server side.
 */
package com.galnotra.sdk;

public class ExportApplicationInfo {
    private final String sdkServerRegion;

    public ExportApplicationInfo(String sdkServerRegion) {
        this.sdkServerRegion = sdkServerRegion;
    }

    public String getSdkServerRegion() {
        return sdkServerRegion;
    }
}
