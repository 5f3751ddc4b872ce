/*
 * Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity; the engine's Java
 * layer is on no registry). As the engine does, onCreate loads the native game library named by the
 * application meta-data android.app.lib_name (here through stubs.game.NativeGame) and shows the game
 * view. Only the members the game shell uses.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import stubs.game.NativeGame;

public class Cocos2dxActivity extends Activity {
    /** Set when an activity of this process was torn down without finishing: the native engine lives
     * once per process, so the next activity has to restart the game. */
    public static boolean mNeedRestart = false;

    private static Context sContext;
    private Cocos2dxGLSurfaceView mGLSurfaceView;
    private boolean mEnableVirtualButton = true;

    public static Context getContext() {
        return sContext;
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    /** false hides the navigation bar while the game has the focus. */
    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            NativeGame.load(meta.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
        mGLSurfaceView.requestFocus();
        hideVirtualButton();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideVirtualButton();
        }
    }

    private void hideVirtualButton() {
        if (!mEnableVirtualButton) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            mNeedRestart = true;
        }
    }
}
