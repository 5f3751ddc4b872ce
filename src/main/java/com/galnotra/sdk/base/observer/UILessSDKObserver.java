package com.galnotra.sdk.base.observer;

public class UILessSDKObserver extends com.galnotra.sdk.SDKObserver {
}
