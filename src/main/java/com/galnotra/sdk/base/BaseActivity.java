package com.galnotra.sdk.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galnotra.sdk.LilithSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's screens: shown in the orientation the game set, and closed together by finishAll. */
public class BaseActivity extends FragmentActivity {
    private static final List<BaseActivity> LIVE = new CopyOnWriteArrayList<>();

    /** The orientation the game set for the SDK's screens, unspecified when it set none. */
    public static int getOrientation() {
        int orientation = LilithSDK.getOrientation();
        return orientation == -1 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : orientation;
    }

    public static void finishAll() {
        for (BaseActivity activity : LIVE) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LIVE.add(this);
        setRequestedOrientation(getOrientation());
    }

    @Override
    protected void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }
}
