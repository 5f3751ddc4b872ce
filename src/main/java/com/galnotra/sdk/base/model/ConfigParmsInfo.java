/*
 * A mutable holder whose getters and setters do no checks. Fields start as empty strings, false
 * and an empty list, so a reader that runs before the config arrives gets no null from them.
 */
package com.galnotra.sdk.base.model;

import java.util.ArrayList;
import java.util.List;

/** The app's ids and server addresses, filled from the parkway config (SDKRuntime.initConfigInfo). */
public class ConfigParmsInfo {
    /**
     * LLHCrypto uses this value as the HMAC key and returns code -1 while it is empty.
     */
    private String appId = "";
    private String gameId = "";
    private String packName = "";
    private String parkwayEnv = "";
    /**
     * initConfigInfo sets this together with parkwayEnv: true for any environment that
     * ParkwayEnvType.isProd rejects.
     */
    private boolean sdkDebug;
    /**
     * The getter returns this list itself and the setter keeps the caller's list, so changing
     * either list changes the config.
     */
    private List<String> sdkHostList = new ArrayList<>();
    /**
     * HeimdallrCaptchaManager builds the captcha page address by appending /heimdallr/captcha to
     * this value.
     */
    private String h5HostUrl = "";
    private String accountCenterHost = "";
    private String plutoMallUrl = "";
    private String webCashierUrl = "";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getParkwayEnv() {
        return parkwayEnv;
    }

    public void setParkwayEnv(String parkwayEnv) {
        this.parkwayEnv = parkwayEnv;
    }

    public boolean isSDKDebug() {
        return sdkDebug;
    }

    /**
     * Kotlin reads isSDKDebug and this setter as one property, which is how SDKRuntime assigns
     * config.isSDKDebug.
     */
    public void setSDKDebug(boolean sdkDebug) {
        this.sdkDebug = sdkDebug;
    }

    public List<String> getSdkHostList() {
        return sdkHostList;
    }

    public void setSdkHostList(List<String> sdkHostList) {
        this.sdkHostList = sdkHostList;
    }

    public String getH5HostUrl() {
        return h5HostUrl;
    }

    public void setH5HostUrl(String h5HostUrl) {
        this.h5HostUrl = h5HostUrl;
    }

    public String getAccountCenterHost() {
        return accountCenterHost;
    }

    public void setAccountCenterHost(String accountCenterHost) {
        this.accountCenterHost = accountCenterHost;
    }

    public String getPlutoMallUrl() {
        return plutoMallUrl;
    }

    public void setPlutoMallUrl(String plutoMallUrl) {
        this.plutoMallUrl = plutoMallUrl;
    }

    public String getWebCashierUrl() {
        return webCashierUrl;
    }

    public void setWebCashierUrl(String webCashierUrl) {
        this.webCashierUrl = webCashierUrl;
    }
}
