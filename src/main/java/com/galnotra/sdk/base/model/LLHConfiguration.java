package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.PublisherType;

/** What the game hands the SDK at start: env id, environment, publisher, area and the parkway timeouts (ms). */
public class LLHConfiguration {
    private String envId;
    private LLHSDKEnvironment llHSDKEnvironment = LLHSDKEnvironment.PRODUCTION;
    private PublisherType publisherType;
    private AreaCodeType areaCodeType;
    private long timeoutWithCache = 3000;
    private long timeoutWithoutCache = 10000;

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public LLHSDKEnvironment getLlHSDKEnvironment() {
        return llHSDKEnvironment;
    }

    public void setLlHSDKEnvironment(LLHSDKEnvironment environment) {
        this.llHSDKEnvironment = environment;
    }

    public PublisherType getPublisherType() {
        return publisherType;
    }

    public void setPublisherType(PublisherType publisherType) {
        this.publisherType = publisherType;
    }

    public AreaCodeType getAreaCodeType() {
        return areaCodeType;
    }

    public void setAreaCodeType(AreaCodeType areaCodeType) {
        this.areaCodeType = areaCodeType;
    }

    public long getTimeoutWithCache() {
        return timeoutWithCache;
    }

    public long getTimeoutWithoutCache() {
        return timeoutWithoutCache;
    }

    @Override
    public String toString() {
        return "LLHConfiguration{envId=" + envId + ", env=" + llHSDKEnvironment + ", publisher=" + publisherType
                + ", area=" + areaCodeType + "}";
    }
}
