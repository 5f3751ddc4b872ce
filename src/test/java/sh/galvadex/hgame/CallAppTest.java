/*
 * Checks the synchronous callApp queries and a few numbered messages that read build, channel and
 * device facts, open other screens, control the running game and follow the gravity sensor. Each
 * test starts the app, sometimes with a launch intent or a shaped system service, and compares
 * string answers. The boolean answers here are the strings True and False. Robolectric shadows let
 * the test set memory figures, ringer mode and sensors beforehand, then inspect started
 * activities, download requests and process kills afterwards.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import sdk.SDKHelper;
import testsupport.GameApp;

/** callApp build/channel/env info, device/system info, external screens, game control, gravity sensor. */
@RunWith(RobolectricTestRunner.class)
public class CallAppTest {
    @Test
    public void buildAndChannelInfoComeFromTheManifest() throws Exception {
        // The launch intent's query parameters become the intent bundle read below.
        GameApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hgame://open?from=mail&campaign=7")));
        assertEquals("release", GameApp.callApp("getAppMode", ""));
        assertEquals("1.0.0", GameApp.callApp("getCurrnetAppVersion", ""));
        assertEquals("1", GameApp.callApp("getCurrnetAppVersionCode", ""));
        assertEquals("googleplay", GameApp.callApp("getPlatformName", ""));
        assertEquals("global", GameApp.callApp("getRegionName", ""));
        assertEquals("gp", GameApp.callApp("getFlavorChannel", ""));
        assertEquals("False", GameApp.callApp("isObbMode", ""));
        assertEquals("False", GameApp.callApp("checkDebugSwitch", ""));
        // getMetaXMLValue answers the value stored under the key, here app_name. An unknown key
        // answers restart_2 in unknownCallsAndBadArgumentsAnswerRestart.
        assertEquals("Security", GameApp.callApp("getMetaXMLValue", "\"key\":\"app_name\""));
        assertEquals("[]", GameApp.callApp("getSignatures", ""));
        assertEquals("True", GameApp.callApp("isFirstLanunch", ""));

        JSONObject intent = new JSONObject(GameApp.callApp("getIntentBundle", ""));
        assertEquals("mail", intent.getString("from"));
        assertEquals("7", intent.getString("campaign"));
        // After clearing, the bundle answers as an empty JSON object, not an empty string.
        GameApp.callApp("clearIntentBundle", "");
        assertEquals("{}", GameApp.callApp("getIntentBundle", ""));
    }

    @Test
    public void unknownCallsAndBadArgumentsAnswerRestart() {
        GameApp.start();
        // Each of these failures answers restart_2: an unknown action, a body that is not JSON, a
        // missing value and a startAngle that is not a number.
        assertEquals("restart_2", GameApp.invoke("noSuchAction", "{\"msg\":\"x\"}"));
        assertEquals("restart_2", GameApp.invoke("callApp", "not json"));
        assertEquals("restart_2", GameApp.callApp("getMetaXMLValue", "\"key\":\"no_such_string\""));
        assertEquals("restart_2", GameApp.callApp("startAngle", "\"startAngle\":\"steep\""));
        // An unknown sub-action and a setBuglyUid call without uid both answer an empty string
        // rather than restart_2.
        assertEquals("", GameApp.callApp("noSuchSubAction", ""));
        assertEquals("", GameApp.callApp("setBuglyUid", ""));
    }

    @Test
    public void deviceAndSystemInfo() throws Exception {
        GameApp app = GameApp.start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB, read back as 4294967296; 1L << 30 is 1 GiB, read back as 1073741824.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode is answered as its platform constant, "1".
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("1", GameApp.callApp("getRingerMode", ""));
        // localeCompare answers the sign of the comparison. apple before banana gives -1, equal
        // strings give 0, and zoo after Apple gives 1 even across case.
        assertEquals("-1", GameApp.callApp("localeCompare", "\"str1\":\"apple\",\"str2\":\"banana\""));
        assertEquals("0", GameApp.callApp("localeCompare", "\"str1\":\"pear\",\"str2\":\"pear\""));
        assertEquals("1", GameApp.callApp("localeCompare", "\"str1\":\"zoo\",\"str2\":\"Apple\""));
        // The architecture answer ends with a semicolon.
        assertTrue(GameApp.callApp("getArch", "").endsWith(";"));
        assertEquals("Android", GameApp.callApp("getDeviceModelName", ""));
        assertEquals("4294967296", GameApp.callApp("getTotalMemory", ""));
        assertEquals("1073741824", GameApp.callApp("getAvailMemory", ""));
        assertTrue(Long.parseLong(GameApp.callApp("getTotalInternalMemorySize", "")) >= 0);
        assertFalse(GameApp.callApp("getNetWorkType", "").isEmpty());

        // Message 7 answers through the game channel with a device info JSON in slot 1.
        GameApp.sendMessage(7);
        JSONObject info = new JSONObject(GameApp.awaitGame("getDeviceInfo", 5000)[1]);
        assertEquals("com.galvadex.hgame.gp", info.getString("package_name"));
        assertEquals(Build.MODEL, info.getString("device_model"));
        assertFalse("a model, not the processor's number", info.getString("cpu_model").trim().matches("\\d+"));
    }

    @Test
    public void externalScreensOpen() {
        GameApp app = GameApp.start();
        // openUrl answers empty and starts a VIEW intent for the URL unchanged.
        assertEquals("", GameApp.callApp("openUrl", "\"url\":\"https://forum.example/post/1\""));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://forum.example/post/1", view.getDataString());

        GameApp.callApp("launchAppDetail", "\"url\":\"com.galvadex.hgame.gp\",\"market\":\"com.android.vending\"");
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("market://details?id=com.galvadex.hgame.gp", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertArrayEquals(new String[]{"launchAppDetailReview", "success", "", "", ""},
                GameApp.awaitGame("launchAppDetailReview", 2000));
    }

    @Test
    public void gameControl() {
        GameApp app = GameApp.start();
        // Disabling multi-touch must reach the GL surface view singleton.
        assertEquals("", GameApp.callApp("setMultipleTouchEnabled", "\"enable\":false"));
        assertFalse(Cocos2dxGLSurfaceView.getInstance().isMultipleTouchEnabled());

        // extra is a JSON string nested in the arguments, hence the escaped quotes. Its number
        // level 3 is read back as "3" because JSONObject.getString converts numbers.
        GameApp.callApp("setExtraData", "\"extra\":\"{\\\"chargeType\\\":\\\"Sub\\\",\\\"level\\\":3}\"");
        assertEquals("Sub", SDKHelper.getExtraData().getString("chargeType"));
        assertEquals("3", SDKHelper.getExtraData().getString("level"));

        // downloadApk must enqueue exactly one system download request.
        GameApp.callApp("downloadApk", "\"url\":\"https://cdn.example/game-2.apk\"");
        DownloadManager downloads = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // cleanWebCache answers with its own name.
        assertEquals("cleanWebCache", GameApp.callApp("cleanWebCache", ""));

        // exitApp both finishes the activity and kills the app's own process, which ShadowProcess
        // records.
        GameApp.callApp("exitApp", "");
        assertTrue(app.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void restartGameRelaunchesTheLauncher() {
        GameApp app = GameApp.start();
        // restartGame finishes the current activity and starts AppActivity again through the
        // application.
        GameApp.callApp("restartGame", "");
        assertTrue(app.activity.isFinishing());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void gravityChangesOverTheStartAngleReachTheGame() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor is registered before the app starts and before initSensorManager asks
        // for it.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        GameApp.start();
        GameApp.callApp("initSensorManager", "");
        // Sets the start angle to 2, passed as a numeric string.
        GameApp.callApp("startAngle", "\"startAngle\":\"2\"");

        // Two readings on x: 1.5 stays under the start angle of 2, and 2.5 goes over it. The
        // expected answer carries -2.5 and 0.0, the second reading with x negated.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{1.5f, 0f, 9f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{2.5f, 0f, 9f}).build());
        assertArrayEquals(new String[]{"sensor_change", "-2.5", "0.0", "", ""}, GameApp.awaitGame("sensor_change", 2000));

        // removeSensorManager must unregister the SensorUnit singleton as a listener.
        GameApp.callApp("removeSensorManager", "");
        assertFalse(shadowOf(sensors).hasListener(sh.galvadex.hgame.tools.SensorUnit.getInstance()));
    }
}
