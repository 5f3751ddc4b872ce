/*
 * Drives the game's runtime-permission bridge under Robolectric and checks what reaches the game
 * side. Each test boots the app with GameApp.start and calls into it through named callApp actions
 * or numbered messages sent with sendMessage. It then inspects the activity shadow for the
 * permission request or settings screen that the call produced. The answer helper plays the
 * system's part in replying to a request. Results come back as five-string event arrays read with
 * awaitGame.
 */
package sh.galvadex.hgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.game.NativeGame;
import testsupport.GameApp;

/** Runtime permissions: callApp check / request / rationale / alert / app settings, codes 49 and 50. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    /**
     * A granted result is recorded on the shadow application before the callback runs, so anything
     * that reads the permission afterwards sees the grant. A denied result records nothing and
     * leaves the permission ungranted. GameApp.idle then drains queued work, so the game event
     * exists before the caller awaits it.
     */
    private static void answer(GameApp app, int requestCode, String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app.activity.getApplication()).grantPermissions(permission);
        }
        app.activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
        GameApp.idle();
    }

    @Test
    public void aRequestedPermissionAnswerReachesTheGame() {
        GameApp app = GameApp.start();
        // Before any request the permission is ungranted, and checkPermission answers with the
        // capitalised string "False".
        assertEquals("False", GameApp.callApp("checkPermission", "\"permission\":\"" + MIC + "\""));
        GameApp.callApp("requestPermission", "\"permission\":\"" + MIC + "\"");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The request must carry PermissionUtil.REQUEST_CODE and exactly one permission, and
        // answer routes the result back under that code.
        assertEquals(PermissionUtil.REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{MIC}, request.requestedPermissions);

        answer(app, request.requestCode, MIC, PackageManager.PERMISSION_GRANTED);
        // The game hears permission_request with the permission and the platform result code, here
        // 0 for PERMISSION_GRANTED, padded to five fields with empty strings.
        assertArrayEquals(new String[]{"permission_request", MIC, "0", "", ""}, GameApp.awaitGame("permission_request", 2000));
        assertEquals("True", GameApp.callApp("checkPermission", "\"permission\":\"" + MIC + "\""));
    }

    @Test
    public void privacyCheckTellsNeverAskedDeniedAndGranted() throws Exception {
        GameApp app = GameApp.start();
        // For a permission never requested, message 49 yields an empty second field. This differs
        // from the "false" seen after a denial below, so the game can tell never-asked from
        // refused.
        GameApp.sendMessage(49, MIC);
        assertArrayEquals(new String[]{"onExecuteCheckPrivacyResult", "", "", "", ""},
                GameApp.awaitGame("onExecuteCheckPrivacyResult", 2000));

        // For the microphone, message 50 raises a system request under the shared request code
        // rather than opening settings, unlike the camera case in the next test.
        GameApp.sendMessage(50, MIC);
        assertEquals(PermissionUtil.REQUEST_CODE, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        answer(app, PermissionUtil.REQUEST_CODE, MIC, PackageManager.PERMISSION_DENIED);
        // -1 is PERMISSION_DENIED as delivered by answer.
        assertArrayEquals(new String[]{"permission_request", MIC, "-1", "", ""}, GameApp.awaitGame("permission_request", 2000));
        // Clearing the recorded game events makes the next awaitGame return the fresh check
        // instead of the earlier one. This check answers in lowercase, unlike checkPermission's
        // "True" and "False".
        NativeGame.clear();
        GameApp.sendMessage(49, MIC);
        assertEquals("false", GameApp.awaitGame("onExecuteCheckPrivacyResult", 2000)[1]);

        // Granting on the shadow alone, with no request, is enough for the check to turn true.
        shadowOf(app.activity.getApplication()).grantPermissions(MIC);
        NativeGame.clear();
        GameApp.sendMessage(49, MIC);
        assertEquals("true", GameApp.awaitGame("onExecuteCheckPrivacyResult", 2000)[1]);
        NativeGame.clear();
        GameApp.sendMessage(49, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("storage needs no grant from Android 13", "true", GameApp.awaitGame("onExecuteCheckPrivacyResult", 2000)[1]);
    }

    @Test
    public void otherPrivacySettingsAndTheStorageExplanationOpenTheirScreens() {
        GameApp app = GameApp.start();
        // For the camera, message 50 opens the app-details settings screen instead of requesting,
        // with the package named in the intent data under the package: scheme.
        GameApp.sendMessage(50, Manifest.permission.CAMERA);
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galvadex.hgame.gp", settings.getDataString());

        // The positive button of the storage explanation dialog leads on to a runtime request for
        // the same permission, which is visible once idle drains the main looper.
        GameApp.callApp("showPermissionAlertDialog", "\"permission\":\"" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "\"");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameApp.idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);

        // jumpAppSetting takes no arguments and opens the same app-details screen, so the started
        // intent carries the same package URI.
        GameApp.callApp("jumpAppSetting", "");
        assertEquals("package:com.galvadex.hgame.gp", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
