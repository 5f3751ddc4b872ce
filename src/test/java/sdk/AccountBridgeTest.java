/*
 * Checks account work the game starts through numbered messages or callApp queries, and the
 * answers it gets back. Each test starts the app through GameApp, either before or after the terms
 * are accepted. It then reads answers with awaitGame, which waits up to the given milliseconds for
 * a named game message and returns its string slots; the null checks here show it gives null when
 * none comes. Slot 1 holds the result, and in login answers slot 2 is the player's uid and slot 4
 * the token. Sent codes, expired tokens and waiting pages are set or read through the endpoint
 * classes between steps.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.account.ThirdPartyAuth;
import com.galnotra.sdk.base.web.WebViewParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.game.NativeGame;
import stubs.server.AccountEndpoints;
import stubs.server.CommonEndpoints;
import stubs.server.SdkEndpoints;
import testsupport.GameApp;

/** Account jobs the game starts through the bridge (their refusals: account's GameAccountTest). */
@RunWith(RobolectricTestRunner.class)
public class AccountBridgeTest {
    @Test
    public void acceptedTermsStartTheSdkAndLogTheRememberedPlayerIn() throws Exception {
        GameApp.start();
        assertEquals("False", GameApp.callApp("getGlobalPrivacyAgree", ""));

        GameApp.agreeToTerms();

        assertEquals("success", GameApp.awaitGame("onGlobalProtocolResult", 10_000)[1]);
        assertEquals("True", GameApp.callApp("getGlobalPrivacyAgree", ""));
        String[] login = GameApp.awaitGame("login", 10_000);
        assertEquals("success", login[1]);
        // The login token must not appear in any log line under the hgame tag.
        assertTrue(ShadowLog.getLogsForTag("hgame").stream().noneMatch(item -> item.msg.contains(login[4])));
        assertTrue(new JSONObject(GameApp.callApp("getAvailableLoginTypes", "")).getBoolean("1"));
        // Clearing the recorded messages makes the next awaitGame see only the second login, whose
        // uid must equal the first, so the player stays remembered.
        NativeGame.clear();
        GameApp.sendMessage(1);
        assertEquals(login[2], GameApp.awaitGame("login", 10_000)[2]);
    }

    @Test
    public void refusingTheTermsOnAFirstStartLeavesTheGame() {
        GameApp app = GameApp.start();

        // Message 5 shows the terms dialog, and its negative button is the refusal.
        GameApp.sendMessage(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameApp.idle();

        assertTrue(app.activity.isFinishing());
        assertNull(GameApp.awaitGame("onGlobalProtocolResult", 500));
    }

    @Test
    public void termsAcceptedBeforeTheConfigurationLoadsCountOnceItDoes() {
        // With the configuration endpoint down, start-up shows an androidx retry dialog. The terms
        // dialog is a platform AlertDialog, so the two are told apart by class.
        CommonEndpoints.setParkwayDown(true);
        try {
            GameApp.start();
            long end = System.currentTimeMillis() + 10_000;
            // Polls for up to 10 s; each awaitGame for the name none serves only as a wait of at
            // most 20 ms while the app reaches the retry dialog.
            while (!(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog) && System.currentTimeMillis() < end) {
                GameApp.awaitGame("none", 20);
            }
            androidx.appcompat.app.AlertDialog retry = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            GameApp.sendMessage(5);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Bringing the endpoint back before pressing retry lets the second configuration load
            // succeed. After that, the acceptance given while the configuration was missing must
            // still yield the protocol result and a login.
            CommonEndpoints.setParkwayDown(false);
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertEquals("success", GameApp.awaitGame("onGlobalProtocolResult", 10_000)[1]);
            assertEquals("success", GameApp.awaitGame("login", 10_000)[1]);
        } finally {
            // Resets the endpoint even when an assertion fails, so the outage does not outlast
            // this test.
            CommonEndpoints.setParkwayDown(false);
        }
    }

    @Test
    public void codesAndBindsOfEmailPhoneAndThirdParty() throws Exception {
        GameApp.startAgreed();
        GameApp.awaitGame("login", 10_000);
        // Message 39 asks for an email code for the address, and its answer's slot 1 is empty on
        // success.
        GameApp.sendMessage(39, "player@example.com", "0");
        assertEquals("", GameApp.awaitGame("sendEmailCode", 10_000)[1]);
        // The code is read back from AccountEndpoints, so the bind uses whatever code the request
        // produced.
        GameApp.sendMessage(43, new JSONObject().put("email", "player@example.com")
                .put("code", AccountEndpoints.lastCode("player@example.com")).toString());
        assertEquals("{}", GameApp.awaitGame("bindEmail", 10_000)[1]);
        assertEquals(1, new JSONObject(GameApp.callApp("getAccountInfo", "")).getInt("isLinkedEmail"));

        GameApp.sendMessage(38, "+81 90-1234-5678", "0");
        assertEquals("", GameApp.awaitGame("sendPhoneCode", 10_000)[1]);

        // The code is looked up under the digits-only number: "+81 90-1234-5678" becomes
        // "+819012345678", so spaces and dashes are dropped before the number reaches the
        // endpoint.
        GameApp.sendMessage(42, new JSONObject().put("phoneNumber", "+81 90-1234-5678")
                .put("code", AccountEndpoints.lastCode("+819012345678")).toString());
        assertEquals("{}", GameApp.awaitGame("bindPhone", 10_000)[1]);

        // Login type 4 is refused with ERR_UNSUPPORTED, and no authorizeThirdAbroad message may
        // reach the game, so the refusal comes before any authorization starts.
        GameApp.sendMessage(44, "{\"loginTypeValue\":4,\"authTypeValue\":0}");
        JSONObject refused = new JSONObject(GameApp.awaitGame("bindAuthorization", 10_000)[1]);
        assertEquals(ThirdPartyAuth.ERR_UNSUPPORTED, refused.getInt("errCode"));
        assertTrue(NativeGame.messages().stream().noneMatch(m -> m[0].equals("authorizeThirdAbroad")));
    }

    @Test
    public void loginOrRegisterWithTheGamesSessionAndRefreshedTokensReachTheGame() throws Exception {
        GameApp.startAgreed();
        String[] login = GameApp.awaitGame("login", 10_000);
        // The uid and token from the login answer go back as the game's session; appUid must be a
        // JSON number, hence parseLong.
        GameApp.sendMessage(41, new JSONObject().put("appUid", Long.parseLong(login[2])).put("appToken", login[4]).toString());
        assertEquals(Long.parseLong(login[2]), new JSONObject(GameApp.awaitGame("loginOrRegister", 10_000)[1]).getLong("appUid"));

        // Once tokens expire, message 1 is expected to answer with a switch message. That message
        // carries the same uid in slot 2 and a new token in slot 3, which must differ from slot 4
        // of the login answer.
        AccountEndpoints.expireTokens();
        GameApp.sendMessage(1);

        String[] refreshed = GameApp.awaitGame("switch", 10_000);
        assertEquals(login[2], refreshed[2]);
        assertTrue(!login[4].equals(refreshed[3]));
    }

    @Test
    public void aWaitingPupAuthPageOpensForThePlayerAfterTheFirstLogin() {
        GameApp app = GameApp.start();
        long end = System.currentTimeMillis() + 10_000;
        // Waits until the SDK reports a non-empty app id, since the waiting page is registered
        // under that id.
        while (LilithSDK.getInstance().getAppId().isEmpty() && System.currentTimeMillis() < end) {
            GameApp.idle();
        }
        SdkEndpoints.addPupAuthPage(LilithSDK.getInstance().getAppId(), "pup-7");

        GameApp.agreeToTerms();

        String uid = GameApp.awaitGame("login", 10_000)[2];
        String url = null;
        // Keeps polling for a started activity for up to 10 s past the first deadline. Its
        // extra_params carry the WebView URL, which must hold the page id and the logged-in uid.
        while (url == null && System.currentTimeMillis() < end + 10_000) {
            GameApp.idle();
            Intent page = shadowOf(app.activity).getNextStartedActivity();
            url = page == null ? null : ((WebViewParams) page.getSerializableExtra("extra_params")).getUrl();
        }
        assertTrue(url, url.contains("pup_id=pup-7") && url.contains("app_uid=" + uid));
    }
}
