/*
 * Exercises how the game activity reacts to keys, window size changes, a device fold state, the
 * television UI mode and safe-area metrics, all on Robolectric's paused main looper. Size changes
 * are made by swapping resource qualifiers and pushing the new Configuration through the activity
 * controller, then advancing the looper clock past a settle delay. A reload shows up as three
 * things together: the activity finishing, the process marked killed, and a new-task, clear-task
 * launch of AppActivity recorded on the application. The After hook turns dynamic screen resizing
 * back off, because it is a static engine flag that would otherwise carry into later tests.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import testsupport.GameApp;

/** Keys, window resize, HONOR fold orientation, Android TV, notch / safe-area metrics. */
@RunWith(RobolectricTestRunner.class)
public class WindowAndKeysTest {
    @After
    public void engineOff() {
        Cocos2dxRenderer.setDynamicScreenResizeEnabled(false);
    }

    /**
     * The qualifiers are set first so the application resources report the new size. That
     * configuration is then copied into the controller, which runs the activity's
     * configuration-change path as the system would.
     */
    private static void resize(GameApp app, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        app.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    }

    /**
     * Restarts are recorded on the application shadow, not the activity's. getNextStartedActivity
     * consumes the intent it returns, so a second call gives null unless another launch happened.
     */
    private static Intent restartIntent(GameApp app) {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void volumeKeysReachTheGameAndBackOnlyRefocusesIt() {
        GameApp app = GameApp.start();
        // onKeyDown returns false for volume up, leaving the key to the system, while the game
        // still receives volume_change with "up".
        assertFalse(app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertArrayEquals(new String[]{"volume_change", "up", "", "", ""}, GameApp.awaitGame("volume_change", 2000));

        // Focus is cleared first so that regaining it shows the back key refocused the GL view,
        // and the activity keeps running.
        app.activity.getGLSurfaceView().clearFocus();
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.activity.getGLSurfaceView().hasFocus());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void aWindowSettledAtANewSizeReloadsTheGameOnce() {
        GameApp app = GameApp.start();
        // Window focus is a precondition for the reload, as the next test shows by resizing
        // without it.
        app.controller.windowFocusChanged(true);
        resize(app, "+w900dp-h500dp");
        // At 400 ms after the change the new size has not settled, and by 600 ms it has, so the
        // settle delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(app.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(app.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent relaunch = restartIntent(app);
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Tearing the activity down must not launch a second restart. The single relaunch intent
        // was already consumed above.
        app.controller.pause().stop().destroy();
        assertNull("no second restart from onDestroy", restartIntent(app));
    }

    @Test
    public void resizeWaitsForFocusAndIsAbsorbedInDynamicMode() {
        GameApp app = GameApp.start();
        resize(app, "+w900dp-h500dp");
        // Without focus, nothing reloads even a full second after the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("no focus, no reload", app.activity.isFinishing());

        // With dynamic resizing on, a focused size change is left to the engine instead of
        // triggering a reload.
        Cocos2dxRenderer.setDynamicScreenResizeEnabled(true);
        app.controller.windowFocusChanged(true);
        resize(app, "+w500dp-h900dp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the engine resizes itself", app.activity.isFinishing());

        // The change absorbed while dynamic mode was on is still pending. Once the flag is off and
        // the looper idles, 500 ms is enough for the reload to fire.
        Cocos2dxRenderer.setDynamicScreenResizeEnabled(false);
        GameApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("a size change seen in dynamic mode reloads once it is off", app.activity.isFinishing());
    }

    @Test
    public void honorFoldFollowsFoldStateAndAutoRotate() {
        // Build.MANUFACTURER is a static field, so it is overwritten by reflection before the app
        // starts. Fold state lives in a Global setting and auto-rotate in a System setting.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HONOR");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, "hn_fold_screen_state", 1);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        GameApp app = GameApp.start();
        // Fold state 1 with auto-rotate on gives full-user orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, app.activity.getRequestedOrientation());

        // notifyChange on the setting's URI is what wakes the observer. After the main looper
        // runs, fold state 2 locks the activity to portrait.
        Settings.Global.putInt(resolver, "hn_fold_screen_state", 2);
        resolver.notifyChange(Settings.Global.getUriFor("hn_fold_screen_state"), null);
        GameApp.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }

    @Test
    public void onATvTheGameRefusesAndConfirmLeaves() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The UI mode must be television before start, because the refusal dialog appears during
        // startup.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        GameApp app = GameApp.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming dismisses the dialog, finishes the activity and kills the process. Unlike a
        // reload, no relaunch intent is recorded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameApp.idle();
        assertFalse(dialog.isShowing());
        assertTrue(app.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        app.controller.pause().stop().destroy();
        assertNull("leaving is no restart", restartIntent(app));
    }

    @Test
    public void dynamicModeGivesTheGameSafeAreaMetrics() throws Exception {
        GameApp app = GameApp.start();
        // While dynamic resizing is off, getScreenMetrics answers an empty string.
        assertEquals("", GameApp.callApp("getScreenMetrics", ""));

        // Turning the flag on and idling makes the game receive screenMetricsChanged. The metrics
        // JSON then reports no notch, the notch list as the string "[]", and the resource density
        // in dpi.
        Cocos2dxRenderer.setDynamicScreenResizeEnabled(true);
        GameApp.idle();
        assertNotNull(GameApp.awaitGame("screenMetricsChanged", 2000));
        JSONObject metrics = new JSONObject(GameApp.callApp("getScreenMetrics", ""));
        assertFalse(metrics.getBoolean("is_notch_screen"));
        assertEquals("[]", metrics.getString("notch_info_str"));
        assertEquals(app.activity.getResources().getDisplayMetrics().densityDpi, metrics.getInt("density_dpi"));

        Cocos2dxRenderer.setDynamicScreenResizeEnabled(false);
        // Turning the flag off takes effect at once, with no idling needed.
        assertEquals("", GameApp.callApp("getScreenMetrics", ""));
    }
}
