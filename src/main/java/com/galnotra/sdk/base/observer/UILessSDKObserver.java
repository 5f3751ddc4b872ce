package com.galnotra.sdk.base.observer;

import com.galnotra.sdk.SDKObserver;

/** The observer form the UI-less SDK variant's games register (all callbacks of SDKObserver). */
public class UILessSDKObserver extends SDKObserver {
}
