/*
 * Hosts the Cocos2d-x game as the main activity and forwards lifecycle, key, permission and
 * activity-result callbacks to the Platform singleton. Startup runs in a fixed order: resource
 * lookup and theme, then audio and Platform setup, then engine init, then SDK configuration, with
 * sdkonCreate and gotoInit as the HgameInterface entry points for the SDK stage. A debounced
 * resize check builds a size-and-density string for the window and compares it with a baseline. It
 * asks Platform to reload the game once the window has settled at a new size while the renderer's
 * dynamic resize mode is off. On matching foldables it also locks or frees orientation from two
 * system settings, observed between onStart and onStop.
 */
package sh.galvadex.hgame;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.fmod.FMOD;

import sdk.ICrashReporter;
import sdk.SDKManager;

import sh.lilith.lilithforum.LilithForum;
import sh.lilith.lilithpsp.LilithPSP;
import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.AutoR;
import sh.galvadex.hgame.tools.HgameInterface;

public class AppActivity extends Cocos2dxActivity implements HgameInterface {

    /**
     * Kept in a field so the confirm handler can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Non-null only between onStart and onStop on devices that pass the manufacturer check. onStop
     * uses it to unregister.
     */
    private ContentObserver foldOrientationObserver;

    static {
        // Loaded in a static block so the library is attempted before FMOD.init runs in onCreate.
        // A load failure is only printed, not rethrown.
        try {
            System.loadLibrary("fmod");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Fold-state values from the global setting. HONOR_FOLD_UNKNOWN is also the default when the
     * setting is absent, and it leaves orientation untouched.
     */
    private static final int HONOR_FOLD_UNKNOWN = 0;
    private static final int HONOR_FOLD_EXPANDED = 1;
    private static final String HONOR_FOLD_STATE = "hn_fold_screen_state";
    /**
     * Set once a reload has been requested. Every later resize check then returns at once, so each
     * activity instance requests at most one reload.
     */
    private boolean resizeRestartRequested;
    /**
     * Baseline window-state string, captured in onCreate. While dynamic mode is on it is kept
     * equal to the latest state. A legacy reload is considered only when the window differs from
     * it, or after a dynamic-mode change.
     */
    private String resizeWindowState;

    /**
     * Runs 500 ms after a candidate state was recorded. It reloads only if every precondition
     * still holds and the window still reads exactly the candidate, meaning the size stayed put
     * for the whole delay. Otherwise it re-runs the check, which may start a fresh wait for the
     * new size.
     */
    private final Runnable resizeRestart = new Runnable() {
        @Override
        public void run() {
            String current = readResizeWindowState();
            // Worked example: baseline 1080x2400@440, window now 2200x2480@440 and unchanged for
            // 500 ms, dynamic mode off, activity resumed and focused. All conditions pass and the
            // reload is requested.
            if (!resizeDestroyed && !resizeRestartRequested &&
                    resizeResumed && hasWindowFocus() &&
                    !Cocos2dxRenderer.isDynamicScreenResizeEnabled() &&
                    current != null && current.equals(resizeCandidate) &&
                    (resizeDynamicWindowChanged || !current.equals(resizeWindowState))) {
                resizeRestartRequested = true;
                Log.i("AppActivity", "Restart legacy scripts after stable window resize");
                Platform.getInstance().releadGame();
                return;
            }

            checkLegacyScreenResize();
        }
    };

    /**
     * Builds a key such as 1080x2400@440 from width, height and densityDpi, so any change in size
     * or density yields a different string. Below API 30 the sides are the configuration's dp
     * values. From API 30 they are replaced by the current window bounds, which are in pixels.
     * Returns null when either side is 0 or less.
     */
    private String readResizeWindowState() {
        Configuration configuration = getResources().getConfiguration();
        int widthDp = configuration.screenWidthDp;
        int heightDp = configuration.screenHeightDp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds =
                    getWindowManager().getCurrentWindowMetrics().getBounds();
            widthDp = bounds.width();
            heightDp = bounds.height();
        }
        if (widthDp <= 0 || heightDp <= 0) {
            return null;
        }
        return widthDp + "x" + heightDp + "@" + configuration.densityDpi;
    }

    /**
     * Clearing the candidate as well as the posted runnable means the next check treats any size
     * as new and starts a full 500 ms wait.
     */
    private void cancelResizeRestart() {
        getWindow().getDecorView().removeCallbacks(resizeRestart);
        resizeCandidate = null;
    }

    /**
     * Called on focus, layout, configuration, resume and renderer-mode changes. Each call either
     * cancels a pending reload, keeps the one already waiting for the same size, or restarts the
     * wait for a new size.
     */
    private void checkLegacyScreenResize() {
        if (resizeDestroyed || resizeRestartRequested) {
            return;
        }
        String current = readResizeWindowState();
        if (current == null) {
            cancelResizeRestart();
            return;
        }
        boolean dynamicMode = Cocos2dxRenderer.isDynamicScreenResizeEnabled();
        // Fallback baseline in case the read in onCreate returned null.
        if (resizeWindowState == null) {
            resizeWindowState = current;
        }
        // While the renderer resizes itself, size changes are absorbed into the baseline and
        // remembered only through resizeDynamicWindowChanged. That flag later forces a reload once
        // dynamic mode is off, even if the size equals the baseline.
        if (dynamicMode) {
            if (!current.equals(resizeWindowState)) {
                resizeDynamicWindowChanged = true;
            }
            resizeWindowState = current;
        }
        // Nothing may be pending in dynamic mode, when nothing changed, or while the activity is
        // paused or unfocused.
        if (dynamicMode || (!resizeDynamicWindowChanged && current.equals(resizeWindowState)) ||
                !resizeResumed || !hasWindowFocus()) {
            cancelResizeRestart();
            return;
        }
        // The same size is already waiting, so the existing timer is kept instead of being
        // restarted on every layout pass.
        if (current.equals(resizeCandidate)) {
            return;
        }
        cancelResizeRestart();
        resizeCandidate = current;
        // Posted on the decor view, so it runs on the UI thread and cancelResizeRestart can remove
        // it.
        getWindow().getDecorView().postDelayed(resizeRestart, 500);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can satisfy the hasWindowFocus precondition, so the check runs again.
        checkLegacyScreenResize();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("AppActivity", "onCreate instance=" + System.identityHashCode(this));
        // When the static restart flag is set, it is cleared, the game is reloaded, and the method
        // returns before any other setup.
        if(AppActivity.mNeedRestart){
            AppActivity.mNeedRestart = false;
            Platform.getInstance().releadGame();
            return ;
        }

        // AutoR must be initialised before it can resolve the theme's resource id.
        AutoR.init(getApplicationContext());
        setTheme(AutoR.getResId("style", "AppTheme"));

        super.setEnableVirtualButton(false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FMOD.init(this);

        Platform.getInstance().initActivity(this);

        String dir = Platform.getInstance().getAbsolutePath(this);

        Platform.savedInstanceState = savedInstanceState;
        Platform.getInstance().onFrontCreate();
        // The baseline is read before super.onCreate builds the engine views, so later checks
        // compare against the launch window.
        resizeWindowState = readResizeWindowState();
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate and uses the path Platform returned earlier.
        Cocos2dxHelper.init(this, dir);

        // Repeated in gotoInit if this pass sets neither notch flag.
        NotchScreenHandler.initNotchScreenParam(getContext(),getWindow());

        Cocos2dxLocalStorage.init("jsb.sqlite","data");
        Cocos2dxHelper.nativeSetGameResDir();
        // Both resize listeners are registered here and removed again in onDestroy.
        getWindow().getDecorView().addOnLayoutChangeListener(resizeLayoutListener);
        Cocos2dxRenderer.setScreenResizeListener(resizeModeListener);
        Platform.getInstance().initSDKConfig(savedInstanceState,this);
    }

    /**
     * Starts the crash reporter and Platform before the remaining SDK modules, and passes
     * hgameVersionCheckSuc on to the last init call.
     */
    @Override
    public void gotoInit(Bundle savedInstanceState,boolean hgameVersionCheckSuc)
    {
        Log.d("AppActivity", "gotoInit");

        ICrashReporter.init();
        ICrashReporter.setUserData("K#isTeamServer", Platform.isTeamServer()+"");
        Platform.getInstance().onCreate(savedInstanceState);

                // Retried only when the first notch pass in onCreate set neither flag.
                if(NotchScreenHandler.isSystemNotchAreaShowing == false &&
                        NotchScreenHandler.isNotchScreen == false){
                    NotchScreenHandler.initNotchScreenParam(getContext(),getWindow());
                }

                SDKManager.init(getContext());

                LilithForum.init(AppActivity.this);

                 LilithPSP.init(AppActivity.this,hgameVersionCheckSuc);
    }

    @Override
    public void sdkonCreate(Bundle savedInstanceState){
        List<String> sdkPlatformList = new ArrayList<>();
        sdkPlatformList.add("lilith_official");
        sdkPlatformList.add("lilith_yingyongbao");
        sdkPlatformList.add("yingyongbao");
        sdkPlatformList.add("huawei1");
        sdkPlatformList.add("oppo");
        sdkPlatformList.add("vivo");
        sdkPlatformList.add("bilibili");
        sdkPlatformList.add("xiaomi");
        sdkPlatformList.add("uc");
        sdkPlatformList.add("huaweioversea");
        int matchIndex = sdkPlatformList.indexOf(Platform.mPlatformName);
        Log.d("AppActivity","Platform.mPlatformName:"+Platform.mPlatformName + ", matchIndex:"+ matchIndex);

        if(matchIndex > -1){
            Platform.getInstance().showPrivacy(savedInstanceState,this,this);
        }else {
            Log.d("AppActivity", "Platform.mPlatformName1111:" + Platform.mPlatformName);
            Platform.getInstance().lilithSDKInit();
            gotoInit(savedInstanceState,true);
            List<String> interfasceList = new ArrayList<>();
            interfasceList.add("yingyongbao");
            interfasceList.add("huawei1");
            interfasceList.add("oppo");
            interfasceList.add("vivo");
            interfasceList.add("bilibili");
            interfasceList.add("xiaomi");
            interfasceList.add("uc");
            // On the direct path, reportOnCreate is skipped for names in this second list.
            int index = interfasceList.indexOf(Platform.mPlatformName);
            if(index > -1 ){
                return;
            }else {
                Platform.getInstance().reportOnCreate();
            }
        }
    }


    //Android TV devices are not supported
    public void checkAndroidTV() {
        // Runs on every onResume. Any exception is swallowed and the game continues.
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                //code to run when TV
                Log.d("AppActivity", "Running on a TV Device");
                showDeviceUnSupportDialog();
            } else {
                //code to run when not TV
                Log.d("AppActivity", "Running on a non-TV Device");
            }
        }catch (Exception e){

        }

    }

    /**
     * Decor-view layout changes, including window resizes, feed the debounced resize check.
     */
    private final View.OnLayoutChangeListener resizeLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            checkLegacyScreenResize();
        }
    };

    /**
     * Window state currently waiting out the 500 ms delay, or null when no reload is pending.
     */
    private String resizeCandidate;
    /**
     * Set in onDestroy so that callbacks already queued do nothing.
     */
    private boolean resizeDestroyed;
    /**
     * Records that the window changed while dynamic mode was on.
     */
    private boolean resizeDynamicWindowChanged;
    /**
     * True between onResume and onPause.
     */
    private boolean resizeResumed;

    private final Cocos2dxRenderer.ScreenResizeListener resizeModeListener =
            new Cocos2dxRenderer.ScreenResizeListener() {
                @Override
                public void onScreenResizeModeChanged(final int generation) {
                    // The work is posted to the UI thread. There it is dropped if the activity was
                    // destroyed or a newer resize generation has been issued in the meantime.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!resizeDestroyed &&
                                    generation == Cocos2dxRenderer.getScreenResizeGeneration()) {
                                checkLegacyScreenResize();
                                // Requests a fresh insets pass after the mode change.
                                getWindow().getDecorView().requestApplyInsets();
                            }
                        }
                    });
                }
            };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("AppActivity",
                "onConfigurationChanged instance=" + System.identityHashCode(this)
                        + ", sizeDp=" + newConfig.screenWidthDp + "x" +
                        newConfig.screenHeightDp + ", densityDpi=" + newConfig.densityDpi);
        // A configuration change handled in place can carry a new size, so the resize check and an
        // insets refresh follow.
        checkLegacyScreenResize();
        getWindow().getDecorView().requestApplyInsets();
    }

    public void showDeviceUnSupportDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Device not support");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppActivity.this.dialog.dismiss();
                // Confirm dismisses the dialog and leaves through Platform.exitGame.
                Platform.getInstance().exitGame();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        Log.d("AppActivity",
                "onDestroy instance=" + System.identityHashCode(this) +
                        ", changingConfigurations=" + isChangingConfigurations());
        // Marking the activity destroyed and detaching the callback and listeners first stops
        // queued resize or insets work from acting on it. Dynamic resize is then switched off
        // through the renderer's static setter.
        resizeDestroyed = true;
        cancelResizeRestart();
        getWindow().getDecorView().removeOnLayoutChangeListener(resizeLayoutListener);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
        Cocos2dxRenderer.removeScreenResizeListener(resizeModeListener);
        Cocos2dxRenderer.setDynamicScreenResizeEnabled(false);
        FMOD.close();
        super.onDestroy();
        Platform.getInstance().onDestroy();
        // After teardown, Platform is asked to reload the game.
        Platform.getInstance().releadGame();
    }

    @Override
    protected void onResume() {
        Log.d("AppActivity", "onResume");
        super.onResume();
        Platform.getInstance().onResume();
        // Set before the check so a reload can be scheduled right away.
        resizeResumed = true;
        checkLegacyScreenResize();
        checkAndroidTV();
    }

    @Override
    protected void onPause() {
        Log.d("AppActivity", "onPause");
        // Cleared, and the pending reload cancelled, before super.onPause, so no reload fires
        // while paused.
        resizeResumed = false;
        cancelResizeRestart();
        super.onPause();
        Platform.getInstance().onPause();

    }

    /**
     * Worked example: fold state 1 with auto-rotate 1 gives SCREEN_ORIENTATION_FULL_USER. Any
     * other nonzero state, or auto-rotate off, forces portrait. State 0 or a missing setting
     * leaves orientation unchanged. The orientation is only set when it differs from the current
     * request.
     */
    private void updateHonorFoldOrientation() {
        ContentResolver resolver = getContentResolver();
        int foldState = Settings.Global.getInt(resolver, HONOR_FOLD_STATE, HONOR_FOLD_UNKNOWN);
        if (foldState == HONOR_FOLD_UNKNOWN) {
            return;
        }
        boolean autoRotate = Settings.System.getInt(
                resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        int orientation = foldState == HONOR_FOLD_EXPANDED && autoRotate ?
                ActivityInfo.SCREEN_ORIENTATION_FULL_USER :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    protected void onStart() {
        Log.d("AppActivity", "onStart");
        super.onStart();
        if ("HONOR".equalsIgnoreCase(Build.MANUFACTURER)) {
            ContentResolver resolver = getContentResolver();
            // The handler uses the main looper, so onChange and the orientation change it makes
            // run on the UI thread.
            foldOrientationObserver = new ContentObserver(new Handler(getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    updateHonorFoldOrientation();
                }
            };
            // One observer watches both settings, because either one changes the outcome.
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(HONOR_FOLD_STATE), false,
                    foldOrientationObserver);
            resolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, foldOrientationObserver);
            // Applied once right away, because observers fire only on later changes.
            updateHonorFoldOrientation();
        }
        Platform.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        Log.d("AppActivity", "onStop");
        // Unregistered here to pair with the registration in onStart.
        if (foldOrientationObserver != null) {
            getContentResolver().unregisterContentObserver(foldOrientationObserver);
            foldOrientationObserver = null;
        }
        super.onStop();
        Platform.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        Log.d("AppActivity", "onRestart");
        super.onRestart();
        Platform.getInstance().onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Platform.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Platform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        Log.d("AppActivity", "onBackPressed");
        // When JavaInterface.isLowSystem returns false, the back press is consumed and only
        // refocuses the GL view. When it returns true, default back handling runs.
        boolean isSkip = JavaInterface.isLowSystem();
        if (!isSkip) {
            if (!getGLSurfaceView().hasFocus()) {
                getGLSurfaceView().requestFocus();
            }
            return;
        }
        Log.d("AppActivity", "super onBackPressed");
        super.onBackPressed();
    }

    public boolean dispatchKeyEvent(KeyEvent event){
        Log.d("AppActivity","dispatchKeyEvent keyCode:" + event.getKeyCode());
        // On back key-down, onBackPressed runs before normal dispatch. Both branches then dispatch
        // the event as usual.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                onBackPressed();
            }
            return super.dispatchKeyEvent(event);
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Platform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("AppActivity","onKeyUp keyCode:" + keyCode);
        // Back key-up is consumed here and never reaches Platform.onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("AppActivity","onBackPressed keyCode:" + keyCode);
            onBackPressed();
            return true;
        }
        Platform.getInstance().onKeyUp(keyCode,event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        Log.d("AppActivity","onKeyDown keyCode:" + keyCode);

        // Volume keys are reported to native code. The method then returns false without calling
        // super or Platform.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.d("AppActivity","KEYCODE_VOLUME_DOWN keyCode:" + keyCode);
            JavaInterface.nativeMsgCallback("volume_change","down");
            return false;
        }

        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("AppActivity","KEYCODE_VOLUME_UP keyCode:" + keyCode);
            JavaInterface.nativeMsgCallback("volume_change","up");
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
