/*
 * Follows the app from launch to SDK start. The configuration file of the first environment id is
 * fetched, the terms gate the start, and lifecycle and key events are forwarded as data-platform
 * reports. Failure cases cover a configuration that cannot load and an application that terminates
 * while the start still waits for the terms. Crash reports are checked for the uid and user data
 * the game sets.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.lifecycle.SDKLifecycle;

import stubs.server.CommonEndpoints;
import testsupport.GameApp;

/** App start, lifecycle forwarding and SDK reports, crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theGameStartsThroughTheSdkConfigurationOfItsEnvironment() {
        GameApp app = GameApp.start();
        // Only the path is given here, so any request for the configuration file within 5 s
        // counts.
        assertNotNull("parkway config of parkway_env_ids[0]", app.awaitRequest("/park/parkway/hgame_gp_global.json", "", 5000));
        assertEquals("False", GameApp.callApp("getGlobalPrivacyAgree", ""));
        assertEquals("hgame_gp_global", GameApp.callApp("getEnvid", ""));

        GameApp.agreeToTerms();
        // The answer has five slots, and the three unused ones are empty strings.
        assertArrayEquals(new String[]{"onGlobalProtocolResult", "success", "", "", ""}, GameApp.awaitGame("onGlobalProtocolResult", 10_000));
        assertEquals("True", GameApp.callApp("getGlobalPrivacyAgree", ""));
        assertNotNull("reportOnCreate after gotoInit", app.awaitRequest("/report/dap", "\"activity_create\"", 5000));
    }

    @Test
    public void cancelOnTheConfigFailureDialogLeavesTheGame() {
        CommonEndpoints.setParkwayDown(true);
        try {
            GameApp app = GameApp.start();
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s for the androidx retry dialog, at most 20 ms per pass.
            while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
                GameApp.awaitGame("none", 20);
            }
            AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's message must be the init_fail_des string.
            assertEquals(app.activity.getString(com.galvadex.hgame.gp.R.string.init_fail_des),
                    ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
            // Cancel on the retry dialog must finish the activity, and no protocol result may
            // follow.
            retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            GameApp.idle();
            assertTrue(app.activity.isFinishing());
            assertNull(GameApp.awaitGame("onGlobalProtocolResult", 100));
        } finally {
            CommonEndpoints.setParkwayDown(false);
        }
    }

    /** The app's end (Application.onTerminate) ends the SDK: a start waiting for the terms is over. */
    @Test
    public void theAppsEndEndsTheSdkStartThatWaitsForTheTerms() {
        GameApp.start();
        GameApp.awaitConfigured();
        // Terminating the application ends the SDK while it waits for the terms. Accepting them
        // afterwards yields no protocol result, and the lifecycle stays in Created.
        RuntimeEnvironment.getApplication().onTerminate();
        GameApp.sendMessage(5);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(GameApp.awaitGame("onGlobalProtocolResult", 1000));
        assertEquals(SDKLifecycle.State.Created, SDKRuntime.getInstance().getLifecycle().getLifecycleState());
    }

    @Test
    public void lifecycleEventsReachTheSdkReports() throws Exception {
        GameApp app = GameApp.start();
        // Walks the activity through pause, stop, restart, start and resume; every step but
        // restart is then looked for as a report.
        app.controller.pause().stop().restart().start().resume();
        // A new VIEW intent is reported with its URI as data, and its query parameters become the
        // intent bundle: gift=5 is read back as "5".
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hgame://open?gift=5")));
        // Key up for the menu key is reported with the key code as a string.
        app.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        for (String event : new String[]{"activity_pause", "activity_stop", "activity_start", "activity_resume"}) {
            assertNotNull(event, app.awaitRequest("/report/dap", "\"" + event + "\"", 5000));
        }
        JSONObject intent = new JSONObject(app.awaitRequest("/report/dap", "activity_new_intent", 5000).text());
        assertEquals("hgame://open?gift=5", intent.getJSONObject("params").getString("data"));
        assertEquals("5", new JSONObject(GameApp.callApp("getIntentBundle", "")).getString("gift"));
        JSONObject key = new JSONObject(app.awaitRequest("/report/dap", "activity_key_up", 5000).text());
        assertEquals(String.valueOf(KeyEvent.KEYCODE_MENU), key.getJSONObject("params").getString("key_code"));
    }

    @Test
    public void crashReportsCarryTheGamesUidAndUserData() throws Exception {
        GameApp app = GameApp.startAgreed();
        // The uid is given as a JSON member without braces. log2bugly then returns an empty answer
        // and the message goes out as a crash report.
        GameApp.callApp("setBuglyUid", "\"uid\":\"10086\"");
        assertEquals("", GameApp.invoke("log2bugly", "{\"msg\":\"lua error at battle.lua:42\"}"));
        // With an empty path, the report is found only by the line text in its body.
        JSONObject report = new JSONObject(app.awaitRequest("", "battle.lua:42", 5000).text());
        assertEquals("10086", report.getString("user_id"));
        // The report carries the uid, a user_data entry under K#isTeamServer set to "false", and
        // the channel name.
        assertEquals("false", report.getJSONObject("user_data").getString("K#isTeamServer"));
        assertEquals("googleplay", report.getString("channel"));
    }
}
