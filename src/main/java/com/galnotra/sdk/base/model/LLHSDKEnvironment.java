package com.galnotra.sdk.base.model;

public enum LLHSDKEnvironment {
    STAGING, PRODUCTION
}
