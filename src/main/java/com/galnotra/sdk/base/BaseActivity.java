package com.galnotra.sdk.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galnotra.sdk.LilithSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's screens: shown in the orientation the game set, closed together by finishAll, and
 * handing their activity results to the SDK (SDKRuntime), as the game's activity does.
 */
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

    /** A result for a sign-in or share started on this screen goes to the SDK's observers of it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKRuntime.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        LIVE.remove(this);
        super.onDestroy();
    }
}
