package com.galnotra.sdk.base;

import android.content.Intent;

/**
 * Hears the lifecycle of the activities of one class (by name), through SDKRuntime: resume and
 * destroy from the Application's callbacks, activity results as the SDK is handed them.
 */
public class ActivityLifeCycleObserver {
    private final String activityClassName;

    public ActivityLifeCycleObserver(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onResume() {
    }

    protected void onDestroy() {
    }
}
